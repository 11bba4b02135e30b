package se.synenia.media.reader.imageloader;

import java.io.InputStream;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * The loader keeps no state, so a new instance is returned for every build and the MultiModelLoaderFactory argument is
 * not needed.
 */
public class MediaLoaderFactory implements ModelLoaderFactory<IssueMediaThumbnail, InputStream> {
    @Override
    public ModelLoader<IssueMediaThumbnail, InputStream> build(MultiModelLoaderFactory unused) {
        return new MediaLoader();
    }

    public void teardown() {
        // Nothing to destroy
    }
}
