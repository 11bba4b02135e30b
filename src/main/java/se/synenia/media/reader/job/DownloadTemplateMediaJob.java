/*
 * Downloads template zips for one issue, unpacks each into the title's template storage and marks
 * its TemplateInfo as current in the database. Each item is a TemplateMediaInfo, whose checksum
 * also keys a map back to its TemplateInfo. When the base run finishes, the progress record is
 * marked as having template data for the issue and onTemplatesFetched runs on the main thread. A
 * throwable reaching shouldReRunOnThrowable instead posts onFailed and stops reruns.
 */
package se.synenia.media.reader.job;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import se.synenia.media.reader.database.TemplateInfoDataSource;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.model.Media;
import se.synenia.media.reader.model.MediaInfo;
import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.model.TemplateMedia;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ByteArray;
import se.synenia.media.reader.utils.StorageUtils;

public abstract class DownloadTemplateMediaJob extends DownloadMediaJob {

    private static final String TAG = DownloadTemplateMediaJob.class.getSimpleName();

    private final Issue mIssue;
    private final IssueIdentifier mIssueIdentifier;
    private final IssueProgressRecord mProgressRecord;
    /**
     * Checksums of all items, used by contains and toString.
     */
    private final HashSet<String> mChecksumSet;

    public DownloadTemplateMediaJob(Issue issue,
                                    IssueIdentifier issueIdentifier,
                                    IssueProgressRecord progressRecord,
                                    List<TemplateMediaInfo> list,
                                    boolean backgroundCall) {
        // The title comes from the issue, and width 0 means no width parameter is sent.
        super(issue.getTitleId(), 0, toMediaInfoList(list), backgroundCall);
        mIssue = issue;
        mIssueIdentifier = issueIdentifier;
        mProgressRecord = progressRecord;
        mChecksumSet = new HashSet<>();
        mInfoMap = new HashMap<>();
        for (TemplateMediaInfo info : list) {
            mChecksumSet.add(info.mediaChecksum);
            mInfoMap.put(info.mediaChecksum, info);
        }
    }

    /**
     * Matches only when both the issue and the checksum match.
     */
    public final boolean contains(IssueIdentifier issueIdentifier, String mediaChecksum) {
        return mIssueIdentifier.equals(issueIdentifier) && mChecksumSet.contains(mediaChecksum);
    }

    /**
     * The path is keyed on the title and the template checksum, and deviceToken is ignored.
     */
    @Override
    public String getMediaPath(MediaInfo mediaInfo, String deviceToken) {
        TemplateInfo templateInfo = ((TemplateMediaInfo) mediaInfo).mTemplateInfo;
        String templateChecksum = templateInfo.getChecksum();
        return StorageUtils.getTemplateZipPath(mIssue.getTitleId(), templateChecksum);
    }

    @Override
    public boolean mediaExists(MediaInfo mediaInfo, String deviceToken) {
        TemplateInfo templateInfo = ((TemplateMediaInfo) mediaInfo).mTemplateInfo;
        String templateChecksum = templateInfo.getChecksum();
        return StorageUtils.isTemplateDownloaded(mIssue.getTitleId(), templateChecksum) && !templateInfo.hasNewVersion();
    }

    @Override
    public boolean shouldReRunOnThrowable(final Throwable throwable) {
        Dispatch.async.main(this::onFailed);
        return false;
    }

    @Override
    public boolean mediaIsASingleFile(MediaInfo mediaInfo, String deviceToken) {
        return false;
    }

    @Override
    public Media newMedia(MediaInfo mediaInfo, long mediaSize) {
        Media media = new TemplateMedia(((TemplateMediaInfo) mediaInfo).mTemplateInfo);
        media.setSize(mediaSize);
        return media;
    }

    @Override
    public boolean mediaDownloaded(Media media) {
        return true;
    }

    /**
     * The whole zip is buffered and then unzipped. The TemplateInfo is cleared of its new-version
     * flag and saved only after unzipping succeeds. An exception propagates to the retry loop,
     * leaving the flag set. An empty body returns 0, which takes the failure path.
     */
    @Override
    public long doReadBinaryData(InputStream inputStream, MediaInfo mediaInfo) throws IOException {
        ByteArray array = new ByteArray();
        int size;
        long totalSize = 0;
        byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
        while ((size = inputStream.read(buffer)) != -1) {
            array.add(buffer, size);
            totalSize += size;
        }
        if (totalSize <= 0) {
            return 0;
        }

        String templateChecksum = ((TemplateMediaInfo) mediaInfo).mTemplateInfo.getChecksum();
        StorageUtils.unzipTemplate(mIssue.getTitleId(), templateChecksum, new ByteArrayInputStream(array.getBytes()), true);
        // The map is keyed by the item checksum, which the TemplateMediaInfo constructor takes
        // from the TemplateInfo.
        TemplateInfo info = mInfoMap.get(mediaInfo.mediaChecksum).mTemplateInfo;
        info.setHasNewVersion(false);
        TemplateInfoDataSource.updateTemplateInfo(info);

        return totalSize;
    }

    @Override
    public void mediaCompleted(List<MediaResult> completedMediaList) {
        // Called even when some or all downloads failed.
        mProgressRecord.setTemplateDataFetched(mIssueIdentifier);
        Dispatch.async.main(this::onTemplatesFetched);
    }

    @Override
    public void mediaFailed(String mediaChecksum) {
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(DownloadTemplateMediaJob.class.getSimpleName());
        result.append(" ");
        result.append(mIssueIdentifier.toString());
        result.append("\r\n");

        for (String checksum : mChecksumSet) {
            result.append("    ");
            result.append(checksum);
            result.append("\r\n");
        }

        return result.toString();
    }

    /**
     * Copies into a List<MediaInfo>, because Java generics do not accept a List<TemplateMediaInfo>
     * in its place.
     */
    private static List<MediaInfo> toMediaInfoList(List<TemplateMediaInfo> list) {
        List<MediaInfo> result = new ArrayList<>();
        for (TemplateMediaInfo e : list) {
            result.add(e);
        }
        return result;
    }

    public abstract void onTemplatesFetched();

    public abstract void onFailed();

    public Issue getIssue() {
        return mIssue;
    }

    /**
     * Maps each checksum to its item; filled in the constructor.
     */
    private final HashMap<String, TemplateMediaInfo> mInfoMap;

    /**
     * Wraps a TemplateInfo, using its checksum and a fixed template zip MIME type.
     */
    public static class TemplateMediaInfo extends MediaInfo {
        public final TemplateInfo mTemplateInfo;
        public TemplateMediaInfo(TemplateInfo info) {
            super(info.getChecksum(), "application/zip+textalktemplate");
            mTemplateInfo = info;
        }
    }

}
