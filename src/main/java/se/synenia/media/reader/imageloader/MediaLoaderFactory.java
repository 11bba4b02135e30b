package se.synenia.media.reader.imageloader;

import java.io.InputStream;

import unnamed.au;
import unnamed.wt;
import unnamed.xt;

/**
 * The loader keeps no state, so a new instance is returned for every build and the au argument is
 * not needed.
 */
public class MediaLoaderFactory implements xt<IssueMediaThumbnail, InputStream> {
    @Override
    public wt<IssueMediaThumbnail, InputStream> build(au unused) {
        return new MediaLoader();
    }

    public void teardown() {
        // Nothing to destroy
    }
}
