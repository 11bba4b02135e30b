package se.synenia.media.reader.imageloader;

import java.io.InputStream;

import unnamed.lq;
import unnamed.oy;
import unnamed.wt;

/**
 * Uses one MediaDataFetcher per request, with the model itself as the cache key wrapped in oy.
 */
public class MediaLoader implements wt<IssueMediaThumbnail, InputStream> {
    @Override
    public wt.a<InputStream> buildLoadData(IssueMediaThumbnail issueMediaThumbnail,
                                           int width,
                                           int height,
                                           lq options) {
        // Width and height are ignored; the fetcher always works at a fixed width of 300 dp.
        return new wt.a<>(
                new oy(issueMediaThumbnail),
                new MediaDataFetcher(issueMediaThumbnail)
        );
    }

    @Override
    public boolean handles(IssueMediaThumbnail issueMediaThumbnail) {
        // Every IssueMediaThumbnail is accepted, whatever its media.
        return true;
    }
}
