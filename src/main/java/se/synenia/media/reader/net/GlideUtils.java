/*
 * Builds the media URLs and request headers that Glide uses to load issue thumbnails and other
 * media images. The base is the media host reported by SyneniaContentApi with "/api/v2/" appended,
 * or Config.baseJsonRpcUrl when no host is set. After it come media/get, the title id unless it is
 * -1, the checksum or path, and a width query parameter. The WithHeaders variants wrap the URL in
 * a GlideUrl carrying getHeaders, and return null whenever the URL cannot be built.
 */
package se.synenia.media.reader.net;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;

import java.net.MalformedURLException;
import java.net.URL;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.utils.Preferences;

public class GlideUtils {
    private static final String TAG = "GlideUtils";
    private static final String PARAM_WIDTH = "width";

    /**
     * Rebuilt on every call, so each URL carries the token stored in Preferences at that moment.
     * The client header is the Base64 form of a fixed string, and NO_WRAP keeps line breaks out of
     * the header value.
     */
    public static Headers getHeaders() {
        String string = "CONTENT_CLIENT_ID|CONTENT_CLIENT_SECRET";
        String CONTENT_CLIENT_TOKEN = Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);

        return new LazyHeaders.Builder()
                .addHeader("X-Synenia-Content-Client-Authorize", CONTENT_CLIENT_TOKEN)
                .addHeader("Authorization", "Bearer " + Preferences.getToken())
                .addHeader("X-Synenia-Content-Device-Id", SyneniaReaderApplication.getDeviceUuidString())
                .addHeader("Accept-Encoding", "gzip, deflate")
                .build();
    }

    /**
     * Snaps the width to a multiple of 100, with 0 taken as 300. For example, 201 gives 250/100 =
     * 2.5, which rounds to 3 and so gives 300; 200 gives 2.49, which rounds to 2 and so gives 200.
     */
    private static int calculateCatchableWidth(int requestedModel) {
        if (requestedModel == 0) requestedModel = 300;
        // Rounds the width up to the nearest hundred
        return (int) (Math.round((requestedModel + 49d) / 100d) * 100);
    }

    public static URL getIssueThumbnailUrl(IssueInfo issue) {
        return getIssueThumbnailUrl(issue, 300);
    }

    /**
     * Unlike getThumbnailUrl, this passes the width through without snapping it to a hundred. The
     * final segment is the checksum of the issue's thumbnail media.
     */
    public static URL getIssueThumbnailUrl(IssueInfo issue, int width) {
        Uri.Builder uriBuilder;
        String baseUrl = "";
        if (SyneniaContentApi.getMediaHost() == null) {
            baseUrl = Config.baseJsonRpcUrl;
        } else {
            baseUrl = SyneniaContentApi.getMediaHost() + "/api/v2/";
        }

        uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.appendPath("media");
        uriBuilder.appendPath("get");
        // -1 marks a missing title id. The segment is then left out, and the checksum follows
        // media/get directly.
        if (issue.getTitleId() != -1) {
            uriBuilder.appendPath(Integer.toString(issue.getTitleId()));
        }

        uriBuilder.appendPath(issue.getThumbnail().getChecksum());
        uriBuilder.appendQueryParameter(GlideUtils.PARAM_WIDTH, Integer.toString(width));

        try {
            // Returns null when the assembled string is not a valid URL, so callers must check the
            // result.
            return new URL(uriBuilder.build().toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static URL getThumbnailUrl(IssueIdentifier issueIdentifier, Media media, int requestedModel) {
        return getThumbnailUrl(issueIdentifier, media.getChecksum(), requestedModel);
    }

    public static URL getThumbnailUrl(IssueIdentifier issueIdentifier, String path, int requestedModel) {
        int width = calculateCatchableWidth(requestedModel);

        Uri.Builder uriBuilder;
        String baseUrl = "";
        if (SyneniaContentApi.getMediaHost() == null) {
            baseUrl = Config.baseJsonRpcUrl;
        } else {
            baseUrl = SyneniaContentApi.getMediaHost() + "/api/v2/";
        }

        uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.appendPath("media");
        uriBuilder.appendPath("get");
        if (issueIdentifier.getTitleId() != -1) {
            uriBuilder.appendPath(Integer.toString(issueIdentifier.getTitleId()));
        }

        // appendPath encodes its argument as a single segment, so a slash inside path is escaped
        // rather than starting a new segment.
        uriBuilder.appendPath(path);
        uriBuilder.appendQueryParameter(GlideUtils.PARAM_WIDTH, Integer.toString(width));

        try {
            return new URL(uriBuilder.build().toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static GlideUrl getIssueThumbnailUrlWithHeaders(IssueInfo issue) {
        return getIssueThumbnailUrlWithHeaders(issue, 300);
    }

    public static GlideUrl getIssueThumbnailUrlWithHeaders(IssueInfo issue, int width) {
        URL url = getIssueThumbnailUrl(issue, width);
        if (url == null) {
            return null;
        }

        return new GlideUrl(url, GlideUtils.getHeaders());
    }

    public static GlideUrl getThumbnailUrlWithHeaders(IssueIdentifier issueIdentifier, Media media, int requestedModel) {
        URL url = getThumbnailUrl(issueIdentifier, media, requestedModel);
        if (url == null) {
            return null;
        }
        return new GlideUrl(url, GlideUtils.getHeaders());
    }

    public static GlideUrl getThumbnailUrlWithHeaders(IssueIdentifier issueIdentifier, String path, int requestedModel) {
        URL url = getThumbnailUrl(issueIdentifier, path, requestedModel);
        if (url == null) {
            return null;
        }
        return new GlideUrl(url, GlideUtils.getHeaders());
    }
}
