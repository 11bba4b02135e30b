/*
 * Downloads a list of media items over HTTP into local storage, and leaves it to subclasses to
 * decide where each item lives, how it becomes a Media object and how callers are told. onRun
 * first filters the list: items already on disk go straight into the shared completed list, and
 * each remaining item is fetched with up to five attempts. A successful response is streamed
 * through doReadBinaryData, which subclasses may override, and readBinaryData then calls newMedia
 * and mediaDownloaded before recording the result. mediaCompleted is called at the end of every
 * onRun with all results gathered so far, even when the run throws.
 */
package se.synenia.media.reader.job;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.model.MediaType;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.utils.Md5Util;
import se.synenia.media.reader.utils.PdfUtils;
import se.synenia.media.reader.utils.Preferences;

public abstract class DownloadMediaJob extends Job {

    private static final String TAG = DownloadMediaJob.class.getSimpleName();

    /**
     * Size in bytes of the chunk used for each read of a response body.
     */
    public static final int DOWNLOAD_BUFFER_SIZE = 8192;

    /**
     * Name of the query parameter that carries the value from generateHash.
     */
    public static final String QUERY_PARAM_HASH = "h";
    public static final String HASH_VALUE_SEPARATOR = "|";

    /**
     * When true, each request carries the background-call header.
     */
    private final boolean backgroundCall;
    /**
     * -1 means no title: the URL then gets no title segment, and hashCode maps it to 0.
     */
    private final int titleId;
    /**
     * A width parameter is added only when this is above 0, so 0 turns it off.
     */
    private final int maxWidth;
    /**
     * Comma-separated media types, sent as Accept and folded into the hash only for items whose
     * media type is non-null; set by the constructors and replaceable through setAcceptHeader.
     */
    private String acceptHeader;

    private final List<MediaInfo> mediaList;
    /**
     * Filled both by getFilteredMediaList for items found on disk and by readBinaryData for fresh
     * downloads, then handed to mediaCompleted.
     */
    private final List<MediaResult> completedMediaList = new ArrayList<>();

    /**
     * Variant without a title: titleId -1 and width 0, so the URL has neither a title segment nor
     * a width parameter.
     */
    public DownloadMediaJob(List<MediaInfo> mediaList, boolean backgroundCall) {
        this.titleId = -1;
        this.maxWidth = 0;
        this.mediaList = mediaList;
        this.backgroundCall = backgroundCall;
        setDefaultAcceptHeader();
    }

    public DownloadMediaJob(int titleId, int maxWidth, List<MediaInfo> mediaList, boolean backgroundCall) {
        this.titleId = titleId;
        this.maxWidth = maxWidth;
        this.mediaList = mediaList;
        this.backgroundCall = backgroundCall;
        setDefaultAcceptHeader();
    }

    /**
     * Uses the media host when one is set, otherwise the configured JSON-RPC base. For title 42 it
     * ends in "media/get/42/", and downloadMedia then appends the checksum as a further path
     * segment.
     */
    private String getBaseUrl() {
        String baseUrl = (SyneniaContentApi.getMediaHost() != null) ? (SyneniaContentApi.getMediaHost() + "/api/v2/media/get/") : (Config.baseJsonRpcUrl + "media/get/");

        if (titleId != -1) {
            baseUrl += titleId + "/";
        }

        return baseUrl;
    }

    /**
     * The default test is only whether anything exists at getMediaPath, file or directory;
     * subclasses can override it.
     */
    public boolean mediaExists(MediaInfo mediaInfo, String deviceToken) {
        String mediaPath = getMediaPath(mediaInfo, deviceToken);
        File file = new File(mediaPath);
        return file.exists();
    }

    /**
     * With the default true, an existing file of zero length is downloaded again; an override
     * returning false makes any existing item count as done.
     */
    public boolean mediaIsASingleFile(MediaInfo mediaInfo, String deviceToken) {
        return true;
    }

    /**
     * Returns 0 both for an empty file and for a path that is not a regular file, such as a
     * directory.
     */
    private long getMediaFileSize(MediaInfo mediaInfo, String deviceToken) {
        String mediaPath = getMediaPath(mediaInfo, deviceToken);
        File mediaFile = new File(mediaPath);
        if (mediaFile.isFile()) {
            return mediaFile.length();
        }
        return 0;
    }

    public abstract String getMediaPath(MediaInfo mediaInfo, String deviceToken);

    /**
     * Items with a null or empty checksum are dropped with a warning and are neither downloaded
     * nor reported. As a side effect, items already present are appended to completedMediaList
     * with alreadyPresent set to true.
     */
    private List<MediaInfo> getFilteredMediaList() {
        List<MediaInfo> result = new ArrayList<>();
        if (mediaList.isEmpty()) {
            Log.w(TAG, "Empty media list!", new Exception());
            return result;
        }
        for (MediaInfo mediaInfo : mediaList) {
            if (mediaInfo == null) {
                Log.w(TAG, "Ignoring media! Reason: mediaInfo == null", new Exception());
            } else if (mediaInfo.mediaChecksum == null) {
                Log.w(TAG, "Ignoring media! Reason: mediaInfo.mediaChecksum == null", new Exception());
            } else if (mediaInfo.mediaChecksum.isEmpty()) {
                Log.w(TAG, "Ignoring media! Reason: Checksum is empty.", new Exception());
            } else if (mediaExists(mediaInfo, mediaInfo.mediaChecksum)) {
                long mediaFileSize = getMediaFileSize(mediaInfo, mediaInfo.mediaChecksum);
                // Single file and non-zero length OR not a single file
                if (!mediaIsASingleFile(mediaInfo, mediaInfo.mediaChecksum) || mediaFileSize > 0) {
                    // Already downloaded, Mark as complete.
                    Media media = newMedia(mediaInfo, mediaFileSize);
                    completedMediaList.add(new MediaResult(media, true));
                } else {
                    result.add(mediaInfo);
                }
            } else {
                result.add(mediaInfo);
            }
        }
        return result;
    }

    @Override
    public boolean onRun() {
        try {
            List<MediaInfo> mediaToDownload = getFilteredMediaList();
            if (!mediaToDownload.isEmpty()) {
                String baseUrl = getBaseUrl();
                // Base64 of a fixed client string, sent as a header and also hashed into every
                // URL.
                String authHeader = Base64.encodeToString("CLIENT_ID|CLIENT_SECRET".getBytes(), Base64.NO_WRAP);
                for (MediaInfo mediaInfo : mediaToDownload) {
                    // Checked between items; the default body read also stops on this flag.
                    if (mStopped) {
                        break;
                    }
                    // Try to download image
                    boolean success = false;
                    // An item gets up to five attempts, and a thrown exception counts as a failed
                    // attempt. downloadMedia returns true for 404 and 401, so those are not
                    // retried. An item that fails all five attempts is simply skipped.
                    for (int i = 0; !success && i < 5; ++i) {
                        try {
                            success = downloadMedia(baseUrl, authHeader, mediaInfo);
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                    }
                }
            }
            // Returns true even when some items failed; false only when something outside the
            // per-item retry loop throws, such as the filtering step.
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Runs on both the normal and the exception path, so subclasses always receive
            // whatever was collected.
            mediaCompleted(completedMediaList);
        }
        return false;
    }

    /**
     * Returns true when another attempt is pointless: on 200 once the body has been stored, and on
     * 404 or 401. Any other code returns false so onRun retries. Connection errors are thrown to
     * the caller.
     */
    private boolean downloadMedia(String baseUrl, String authHeader, MediaInfo mediaInfo) throws IOException {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        builder.appendPath(mediaInfo.mediaChecksum);
        // The hash and the Accept header below depend on the same acceptHeader and the same
        // media-type test, so the two stay in step.
        builder.appendQueryParameter(QUERY_PARAM_HASH, generateHash(authHeader, mediaInfo));

        if (maxWidth > 0) {
            builder.appendQueryParameter("width", Integer.toString(maxWidth));
        }

        URL url = new URL(builder.build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Waits 2 seconds for a connection and 60 seconds for each read.
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(60 * 1000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("X-Synenia-Content-Client-Authorize", authHeader);
        connection.setRequestProperty("Authorization", "Bearer " + Preferences.getToken());
        connection.setRequestProperty("X-Synenia-Content-Device-Id", SyneniaReaderApplication.getDeviceUuidString());
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        if (backgroundCall) {
            connection.setRequestProperty("X-Prenly-Background-Call", "true");
        }
        if (mediaInfo.getMediaType() != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // The MIME type is stored before the body is read, so newMedia can use it.
            mediaInfo.setMimeType(connection.getHeaderField("Content-Type"));
            // Only gzip is unwrapped here; a body in any other encoding is passed through
            // unchanged.
            boolean isCompressed = "gzip".equals(connection.getContentEncoding());
            readBinaryData(connection.getInputStream(), mediaInfo, isCompressed);
            return true;
        } else {
            boolean result = true;
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(TAG, "Requested non existing media " + mediaInfo.mediaChecksum + ", from " + url.toString(), new Exception());
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.e(TAG, "Requested media we don't have access to", new Exception());
            } else {
                // Unknown error, retry.
                result = false;
            }
            Log.e(TAG, "Error fetching media: " + responseCode, new Exception());
            // The error body is read only for the log; a null error stream logs an empty string.
            Log.e(TAG, "Entity: " + readString(connection.getErrorStream()));
            return result;
        }
    }

    /**
     * Joins the toString of each type in the given order, separated by ", ". Called with no
     * arguments it yields an empty string. Calling it after construction changes both the Accept
     * header and the hash of later requests.
     */
    public void setAcceptHeader(MediaType... mediaTypes) {
        StringBuilder sb = new StringBuilder();
        for (MediaType mediaType : mediaTypes) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(mediaType.toString());
        }
        acceptHeader = sb.toString();
    }

    /**
     * Drains the whole stream as UTF-8; a read error gives an empty string instead of an
     * exception.
     */
    private String readString(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        String s;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            s = buffer.toString("UTF-8");
        } catch (IOException ex) {
            s = "";
        }

        return s;
    }

    /**
     * The hash input is acceptHeader (only for typed media), then "||", then the auth header; an
     * untyped item with header X hashes "||X". If MD5 is unavailable, the decimal String.hashCode
     * of that text is used instead.
     */
    private String generateHash(String authHeader, MediaInfo mediaInfo) {
        String text = "";
        if (mediaInfo.getMediaType() != null) {
            text += acceptHeader;
        }
        text += HASH_VALUE_SEPARATOR + HASH_VALUE_SEPARATOR;
        if (authHeader != null) {
            text += authHeader;
        }

        String hash;
        try {
            hash = Md5Util.getMD5EncryptedString(text);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = String.valueOf(text.hashCode());
        }
        return hash;
    }

    /**
     * PDF is listed first, and only on devices that support it.
     */
    private void setDefaultAcceptHeader() {
        if (PdfUtils.supportsPdf()) {
            setAcceptHeader(MediaType.PDF, MediaType.JPEG, MediaType.PNG);
        } else {
            setAcceptHeader(MediaType.JPEG, MediaType.PNG);
        }
    }

    public abstract Media newMedia(MediaInfo mediaInfo, long mediaSize);

    /**
     * A size of 0 from doReadBinaryData (an empty body, or a stop during the default read) reports
     * mediaFailed and records nothing. A job stopped after reading also records nothing. Only
     * media for which mediaDownloaded returns true is added to the completed list.
     */
    private void readBinaryData(InputStream inputStream, MediaInfo mediaInfo, boolean isCompressed) throws IOException {
        BufferedInputStream bin = (isCompressed) ? new BufferedInputStream(new GZIPInputStream(inputStream)) : new BufferedInputStream(inputStream);
        long mediaSize = doReadBinaryData(bin, mediaInfo);

        bin.close();

        if (mediaSize == 0) {
            mediaFailed(mediaInfo.mediaChecksum);
            return;
        }

        if (mStopped) {
            return;
        }

        Media newMedia = newMedia(mediaInfo, mediaSize);

        if (mediaDownloaded(newMedia)) {
            completedMediaList.add(new MediaResult(newMedia, false));
        }

    }

    public abstract boolean mediaDownloaded(Media media);

    /**
     * Writes to "<path>.tmp" and renames it onto the target only after a full read, so a stopped
     * download never leaves a partial file at the target path. Returns the number of bytes
     * written, or 0 when stopped.
     */
    public long doReadBinaryData(InputStream inputStream, MediaInfo mediaInfo) throws IOException {
        long totalSize = 0;
        long length;
        byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];

        String filename = getMediaPath(mediaInfo, mediaInfo.mediaChecksum);
        String filenameTemp = filename + ".tmp";
        File fileTemp = new File(filenameTemp);
        if (fileTemp.exists()) {
            fileTemp.delete();
        }
        // Creates any missing parent directories before the temporary file.
        fileTemp.getParentFile().mkdirs();
        fileTemp.createNewFile();
        OutputStream out = new FileOutputStream(fileTemp, false);
        while (!mStopped) {
            length = inputStream.read(buffer, 0, buffer.length);
            if (length == -1) {
                break;
            }
            out.write(buffer, 0, (int) length);
            totalSize += length;
        }
        out.close();

        // After a stop the temporary file is removed and 0 is returned, which readBinaryData
        // reports as a failure.
        if (mStopped) {
            fileTemp.delete();
            return 0;
        }
        File fileTarget = new File(filename);
        // The old target is removed so the renamed temporary file replaces it.
        if (fileTarget.exists()) {
            fileTarget.delete();
        }
        fileTemp.renameTo(new File(filename));
        return totalSize;
    }

    public abstract void mediaCompleted(List<MediaResult> completedMediaList);

    public abstract void mediaFailed(String mediaChecksum);

    /**
     * Lists the titleId and then each media item, one per CRLF-terminated line.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(DownloadMediaJob.class.getSimpleName());
        result.append(" title ");
        result.append(titleId);
        result.append("\r\n");

        for (MediaInfo mediaInfo : mediaList) {
            result.append("    ");
            result.append(mediaInfo.toString());
            result.append("\r\n");
        }

        return result.toString();
    }

    public final int getTitleId() {
        return titleId;
    }

    public List<MediaInfo> getMediaList() {
        return mediaList;
    }

    /**
     * Linear scan comparing each item's checksum with the argument.
     */
    public boolean contains(String checksum) {
        for (MediaInfo mediaInfo : mediaList) {
            if (mediaInfo.mediaChecksum.equals(checksum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two jobs are equal when their titleIds match and their media lists are equal element by
     * element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadMediaJob)) return false;
        DownloadMediaJob that = (DownloadMediaJob) o;
        if (titleId == -1) return that.titleId == -1 && mediaList.equals(that.mediaList);
        else return titleId == that.titleId && mediaList.equals(that.mediaList);
    }

    @Override
    public int hashCode() {
        // Maps titleId -1 to 0, then combines it with the list's hash in the usual 31-based way.
        int result = titleId != -1 ? titleId : 0;
        result = 31 * result + mediaList.hashCode();
        return result;
    }

    /**
     * alreadyPresent is true for items found on disk during filtering and false for fresh
     * downloads.
     */
    public static class MediaResult {
        public Media media;
        public boolean alreadyPresent;

        public MediaResult(Media media, boolean alreadyPresent) {
            this.media = media;
            this.alreadyPresent = alreadyPresent;
        }
    }

}
