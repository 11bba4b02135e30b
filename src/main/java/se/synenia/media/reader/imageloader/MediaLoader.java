/*
 * Glide model loader that turns an IssueMediaThumbnail into an InputStream; MediaDataFetcher does
 * all the reading, generating and downloading.
 */
package se.synenia.media.reader.imageloader;

import java.io.InputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Uses one MediaDataFetcher per request, with the model itself as the cache key wrapped in ObjectKey.
 */
public class MediaLoader implements ModelLoader<IssueMediaThumbnail, InputStream> {
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(IssueMediaThumbnail issueMediaThumbnail,
                                           int width,
                                           int height,
                                           Options options) {
        // Width and height are ignored because the fetcher always uses its own fixed thumbnail
        // width.
        return new ModelLoader.LoadData<>(
                new ObjectKey(issueMediaThumbnail),
                new MediaDataFetcher(issueMediaThumbnail)
        );
    }

    @Override
    public boolean handles(IssueMediaThumbnail issueMediaThumbnail) {
        // Every model is accepted, including one with null media; such a load ends in onLoadFailed
        // inside the fetcher.
        return true;
    }
}
