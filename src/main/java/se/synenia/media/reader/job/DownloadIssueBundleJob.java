/*
 * Downloads an issue's content bundle over HTTP and unpacks it into local storage. run checks
 * access, reads the bundle token saved by the previous run, and asks the content API for a new
 * token and a bundle URL. It saves the new token, then streams the zip and routes each entry by
 * its path into issue, media, template or schema storage. Issues found under "inserts/" are
 * gathered into a shared set and marked available offline together with the root issue. Results go
 * to the Callback; on failure the fail strategy clears the offline flag and posts events.
 */
package se.synenia.media.reader.job;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTime;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TemplateInfoDataSource;
import se.synenia.media.reader.event.IssueFetchFailedEvent;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueInfo;
import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.net.response.BundleResponse;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.ByteArray;
import se.synenia.media.reader.utils.CountingInputStream;
import se.synenia.media.reader.utils.FileUtility;
import se.synenia.media.reader.utils.PdfUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

public class DownloadIssueBundleJob extends FetchIssueBase {
    public final static String TAG = DownloadIssueBundleJob.class.getSimpleName();

    /**
     * Receives the job's lifecycle notifications. restart is handed to the base class as its
     * restart action. onDownloadProgress reports bytes of the response read so far against the
     * Content-Length, which is -1 when the header is missing.
     */
    public interface Callback {
        void restart();
        void onDownloaded(IssueIdentifier[] identifiers);
        void onDownloadStarted();
        void onDownloadProgress(long progress, long goal);
        void onFail();
        void hideProgressBar();
    }

    private final Callback callback;
    private final boolean backgroundCall;
    /**
     * Shared by readEntry and inflateEntry, so one job must not read two entries at the same time.
     */
    private final byte[] buffer = new byte[64 * 1024];

    public DownloadIssueBundleJob(IssueIdentifier issueId, boolean backgroundCall, Callback callback) {
        // The method reference is evaluated here, so a null callback throws NullPointerException
        // at construction, even though the other methods check callback for null.
        super(issueId, callback::restart);
        this.backgroundCall = backgroundCall;
        this.callback = callback;
    }

    @Override
    public FailStrategy createFailStrategy() {
        // Steps run in this order: post the connection event, log, clear the offline flag, call
        // onFail, stop the job, post IssueFetchFailedEvent. Any reason other than 1, such as the
        // 42 from notifyDownloadFailed, skips only the first step.
        return (reason) -> {
            // Reason 1 is a connection error
            if (reason == 1) {
                EventBus.getDefault().post(NoInternetConnectionEvent.autoDetermineCause());
            }
            Log.e(TAG, "Failed to fetch issue bundle: " + getIssueIdentifier());
            // Only the root issue's flag is cleared; inserts gathered during the download keep
            // whatever offline state they had.
            IssueInfoCache.getWriter(getIssueIdentifier())
                    .setAvailableOffline(false)
                    .commit();
            if (callback != null) {
                callback.onFail();
            }
            stop();
            EventBus.getDefault()
                    .post(new IssueFetchFailedEvent(getIssueIdentifier()));
        };
    }

    @Override
    public void run() {
        // Without access, only the progress bar is hidden: setSuccess is not called and the fail
        // strategy does not run.
        if (!checkAccessForIssue()) {
            if (callback != null) {
                callback.hideProgressBar();
            }
            return;
        }
        boolean success = false;
        List<IssueIdentifier> downloaded = new ArrayList<>();
        try {
            Set<IssueIdentifier> inserts = new HashSet<>();
            String issuePath = StorageUtils.getIssueDir(getIssueIdentifier());
            String prevTokenPath = issuePath + "prev_bundle_token.txt";
            // The token from the last token request is sent back with the new request.
            String prevToken = FileUtility.fileGetContents(prevTokenPath, true);
            File dir = new File(issuePath);
            // A failed mkdirs is only logged; the writes that follow then fail and are caught
            // below, which leaves success false.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w(TAG, "Failed to create dir: " + issuePath);
            }
            ApiResponse<BundleResponse> response =
                    SyneniaContentApi.requestBundleToken(getIssueIdentifier(), prevToken, backgroundCall);
            BundleResponse bundleResponse = response.getData();
            if (bundleResponse != null) {
                // The new token is saved before the bundle is fetched, so it is kept even if the
                // download then fails.
                FileUtility.filePutContents(prevTokenPath, bundleResponse.getToken());
                String url = bundleResponse.getUrl();
                boolean bundleDownloaded = false;
                try {
                    notifyDownloadStarted();
                    // Catches everything downloadCompressedIssue throws, including the
                    // RuntimeException rethrown by unzipStream, and leaves bundleDownloaded false.
                    bundleDownloaded = downloadCompressedIssue(url, getIssueIdentifier(), inserts);
                } catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
                // A stop during the download discards the result even when the bundle finished;
                // files already written stay on disk.
                if (bundleDownloaded && !isStopped()) {
                    success = true;
                    downloaded.add(getIssueIdentifier());
                    downloaded.addAll(inserts);
                    // The root issue comes first, then the inserts. Each one that has an
                    // issue.json gets marked downloaded and available offline.
                    updateIssueInfo(downloaded);
                }
            } else {
                Log.w(TAG, "Failed to fetch issue bundle", response.getError());
            }
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
        if (success) {
            setSuccess(true);
            // Only notify callback for issues that remain available offline
            ArrayUtils.removeAll(downloaded, issueIdentifier -> {
                IssueInfo info = IssueInfoCache.get(issueIdentifier);
                return info == null || !info.isAvailableOffline();
            });
            notifyDownloaded(downloaded.toArray(new IssueIdentifier[0]));
        } else {
            setSuccess(false);
            notifyDownloadFailed();
        }
    }

    private boolean downloadCompressedIssue(String url, IssueIdentifier rootIssueIdentifier, Set<IssueIdentifier> inserts)
            throws IOException {

        Uri.Builder uri = Uri.parse(url).buildUpon();
        URL httpUrl = new URL(uri.build().toString());
        HttpURLConnection httpUrlConnection = (HttpURLConnection) httpUrl.openConnection();

        // The read timeout applies to each blocking read, not to the whole download, so a slow but
        // steady bundle can take longer than five minutes.
        httpUrlConnection.setConnectTimeout(2 *1000); //2s
        httpUrlConnection.setReadTimeout(5 * 60 * 1000); //5mins
        httpUrlConnection.setRequestMethod("GET");
        // NO_WRAP keeps a line break out of the Base64 header value.
        httpUrlConnection.setRequestProperty("X-Synenia-Content-Client-Authorize",
                Base64.encodeToString("CLIENT_ID_PLACEHOLDER|CLIENT_SECRET_PLACEHOLDER".getBytes(), Base64.NO_WRAP));
        httpUrlConnection.setRequestProperty("Authorization", "Bearer " + Preferences.getToken());
        httpUrlConnection.setRequestProperty("X-Synenia-Content-Device-Id", SyneniaReaderApplication.getDeviceUuidString());
        httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        // The zip+pdf type is requested only when PdfUtils.supportsPdf() reports support.
        httpUrlConnection.setRequestProperty("Accept", PdfUtils.supportsPdf() ? "application/zip+pdf" : "application/zip");
        httpUrlConnection.setRequestProperty("X-Prenly-Background-Call", backgroundCall ? "true" : "false");

        boolean success = false;
        // Calling getResponseCode sends the request and waits for the status line.
        int statusCode = httpUrlConnection.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            try {
                // Stays -1 when the server sends no Content-Length, and that value becomes the
                // goal passed to onDownloadProgress.
                int responseContentLength = -1;
                String responseContentLengthValue = httpUrlConnection.getHeaderField("Content-Length");
                if (responseContentLengthValue != null) {
                    responseContentLength = Integer.parseInt(responseContentLengthValue);
                }

                unzipStream(httpUrlConnection.getInputStream(), responseContentLength, rootIssueIdentifier, inserts);
                // Reached only when unzipStream finished, because it rethrows its read errors
                // unchecked.
                success = true;
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // Not found and unauthorized return true without unpacking anything, so run counts the
            // bundle as downloaded. Any other non-200 status returns false.
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.e(TAG, "Requested non existing media at " + url, new Exception());
                success = true;
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.e(TAG, "Requested media we don't have access to", new Exception());
                success = true;
            }
            // Logged for every non-200 status, including the two handled above.
            Log.e(TAG, "Error fetching media: " + statusCode, new Exception());
        }
        return success;
    }

    private void unzipStream(InputStream inputStream, int responseContentLength,
                             IssueIdentifier rootIssueIdentifier, Set<IssueIdentifier> inserts) {
        // Prepare for reading
        IssueIdentifier entryIssueIdentifier = new IssueIdentifier();

        // Counts the bytes consumed from the connection stream, so progress can be compared with
        // Content-Length.
        CountingInputStream rawIn = new CountingInputStream(inputStream);
        try (ZipInputStream in = new ZipInputStream(rawIn)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // Read contents
                    String path = entry.getName();
                    // Splits on either slash. For example, "inserts/A/T/media/x.jpg" gives
                    // [inserts, A, T, media, x.jpg], so idx becomes 3 and parts[3] is "media".
                    // "media/x.jpg" keeps idx at 0 and also reaches the media case.
                    String[] parts = path.split("[\\\\/]");
                    int idx = 0;

                    if (parts[idx].equals("inserts")) {
                        // Insert issue
                        String insertId = parts[1];
                        String titleId = parts[2];
                        // Entries whose insert or title segment is empty, "." or ".." are skipped,
                        // so they are never used as directory names.
                        if (!isPathSegment(insertId) || !isPathSegment(titleId)) {
                            Log.w(TAG, "Skipping zip entry: " + path);
                            in.closeEntry();
                            continue;
                        }
                        inserts.add(new IssueIdentifier(insertId, titleId));
                        entryIssueIdentifier.set(insertId, titleId);
                        idx += 3;
                    } else {
                        entryIssueIdentifier.set(rootIssueIdentifier);
                    }
                    String filename = parts[parts.length - 1];
                    // The same check applies to the file name, whatever the prefix.
                    if (!isPathSegment(filename)) {
                        Log.w(TAG, "Skipping zip entry: " + path);
                        in.closeEntry();
                        continue;
                    }
                    // This holds when nothing sits between the prefix and the file name. For
                    // example, "issue.json" gives length 1 and idx 0, and "inserts/A/T/issue.json"
                    // gives length 4 and idx 3. In deeper paths such as "media/sub/x.jpg", the
                    // middle folders are dropped and the file lands directly in the media dir.
                    if (idx >= parts.length - 1) {
                        // Top level files are written to the issue dir
                        String issueDir = StorageUtils.getIssueDir(entryIssueIdentifier);
                        inflateEntry(in, new File(issueDir, filename));
                    } else {
                        switch (parts[idx]) {
                            case "media":
                                // Media
                                String dstDir = StorageUtils.getMediaDir(entryIssueIdentifier);

                                // Make sure dir exists
                                File mediaDir = new File(dstDir);
                                if (!mediaDir.exists() && !mediaDir.mkdirs()) {
                                    Log.w(TAG, "Couldn't create directory: " + dstDir);
                                }
                                File mediaFile = new File(dstDir, filename);
                                inflateEntry(in, mediaFile);
                                break;
                            case "templates":
                                if (filename.equals("templates.json")) {
                                    onTemplatesJson(entryIssueIdentifier, in);
                                } else if (filename.startsWith("template_")) {
                                    // "template_12.zip" has its last dot at 11, so the id is
                                    // substring(9, 11) = "12". With no dot, the id runs to the end
                                    // of the name.
                                    int pos = filename.lastIndexOf('.');
                                    if (pos < 0) pos = filename.length();
                                    String id = filename.substring("template_".length(), pos);
                                    // Templates are stored per title, not per issue, so an
                                    // insert's templates go under the insert's title id.
                                    StorageUtils.unzipTemplate(entryIssueIdentifier.getTitleId(), id, in, false);
                                }
                                break;
                            case "schemas": {
                                // Schema file, just write contents to file
                                String dstDirPath = StorageUtils.getSchemasDir();

                                // Make sure dir exists
                                File schemasDir = new File(dstDirPath);
                                if (!schemasDir.exists() && !schemasDir.mkdirs()) {
                                    Log.w(TAG, "Couldn't create directory: " + dstDirPath);
                                }

                                // Drops the last five characters, so "article.json" becomes
                                // "article".
                                filename = filename.substring(0, filename.length() - 5);
                                File file = new File(dstDirPath, filename);
                                inflateEntry(in, file);
                                break;
                            }
                            default:
                                // Other directories are skipped
                                break;
                        }
                    }
                    // Also skips any unread bytes of entries that were not consumed, such as other
                    // template files or unknown folders.
                    in.closeEntry();
                    // Called after closeEntry, so the count includes the whole entry just
                    // finished.
                    callback.onDownloadProgress(rawIn.getCount(), responseContentLength);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // The zip stream has already been closed by try-with-resources before this is thrown.
            throw new RuntimeException(e);
        }
    }

    private static boolean isPathSegment(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..");
    }

    private void onTemplatesJson(IssueIdentifier issueIdentifier, ZipInputStream in) throws IOException {
        // The whole entry is read into memory before it is parsed.
        String json = new String(readEntry(in), StandardCharsets.UTF_8);
        List<TemplateInfo> infoList = TemplateInfo.listFromJson(json);
        for (TemplateInfo info : infoList) {
            // The title comes from the entry's own issue: the root issue, or the insert it sits
            // under.
            info.setTitleId(issueIdentifier.getTitleId());
        }
        TemplateInfoDataSource.addTemplateInfoCollection(infoList);
    }

    private byte[] readEntry(ZipInputStream in) throws IOException {
        ByteArray byteArray = new ByteArray();
        int read;
        // ZipInputStream.read returns -1 at the end of the current entry, not at the end of the
        // whole stream.
        while ((read = in.read(buffer)) != -1) {
            byteArray.add(buffer, read);
        }
        return byteArray.getBytes();
    }

    private void inflateEntry(ZipInputStream in, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Failed to make dirs: " + dir.getCanonicalPath());
        }
        if (!file.exists() && !file.createNewFile()) {
            Log.w(TAG, "Failed to create file: " + file.getCanonicalPath());
        }
        // Opening without append truncates an existing file, so a download again overwrites the
        // earlier contents.
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }


    private void notifyDownloadFailed() {
        // Any code other than 1 skips the connection-lost event in the fail strategy.
        getFailStrategy().invoke(42);
    }

    private void notifyDownloaded(IssueIdentifier[] identifiers) {
        if (callback != null) {
            callback.onDownloaded(identifiers);
        }
    }

    private void notifyDownloadStarted() {
        if (callback != null) {
            callback.onDownloadStarted();
        }
    }

    private void updateIssueInfo(List<IssueIdentifier> issueList) {
        for (IssueIdentifier issueId : issueList) {
            String issuePath = StorageUtils.getIssueDir(issueId);
            // Issues without an issue.json are left unchanged, so they are not marked offline
            // here.
            if (!FileUtility.filesExist(issuePath, "issue.json")) {
                continue;
            }
            IssueInfo issueInfo = IssueInfoCache.get(issueId);
            // When the cache has no entry, the info is built from the issue.json that was just
            // unpacked; a parse failure skips the issue.
            if (issueInfo == null) {
                String issueFilename = issuePath + "issue.json";
                try {
                    Issue issue = Issue.readJson(new FileInputStream(issueFilename));
                    issueInfo = new IssueInfo(issue);
                } catch (IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    continue;
                }
            }
            issueInfo.getWriter()
                    .setTitleId(issueId.getTitleId())
                    .setMediaDownloaded(true)
                    .setDownloadedDate(new DateTime())
                    .setAvailableOffline(true)
                    .commit();
        }
    }
}
