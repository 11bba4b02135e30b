/*
 * Brings an issue's template media up to date. onRun asks the server for info on every template
 * name the issue uses. It keeps the entries that are unknown, newer than the stored record, or not
 * yet on disk, and stores those in the template info database. It then downloads their media
 * through a DownloadTemplateMediaJob run on the same thread. The progress record is marked in two
 * steps: template info fetched after the comparison, and template data fetched when there is
 * nothing to download or the download reports success. A failed download calls doFail(-1).
 */
package se.synenia.media.reader.job;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import se.synenia.media.reader.database.TemplateInfoDataSource;
import se.synenia.media.reader.issuemanager.SyneniaIssueManager;
import se.synenia.media.reader.model.Issue;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.model.TemplateInfo;
import se.synenia.media.reader.net.ApiResponse;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Fetches all associated template media that does not already exist on the disk
 * or that has a newer version.
 */
public class FetchTemplatesJob extends IssueJob {

    private static final String TAG = FetchArticlesJob.class.getSimpleName();
    private final Issue mIssue;
    private final IssueProgressRecord mProgressRecord;
    private final SuccessStrategy<Object> mSuccessStrategy;
    /**
     * Passed through unchanged to the template info request and the media download job.
     */
    private final boolean mBackgroundCall;

    public FetchTemplatesJob(Issue pIssue,
                             IssueProgressRecord pProgressRecord,
                             Runnable pStartStrategy,
                             SuccessStrategy<Object> pSuccessStrategy,
                             FailStrategy pFailStrategy,
                             boolean pBackgroundRequest) {
        super(pIssue.getIdentifier(), pStartStrategy, pFailStrategy);
        mIssue = pIssue;
        mProgressRecord = pProgressRecord;
        mSuccessStrategy = pSuccessStrategy;
        mBackgroundCall = pBackgroundRequest;
    }

    /**
     * Copies the set into a list for the request. Returns null when the response does not indicate
     * success; exceptions thrown by the request propagate to updateTemplates, which catches them.
     */
    private List<TemplateInfo> downloadTemplateInfo(Set<String> templateNamesCollection) {
        SyneniaIssueManager issueManager = SyneniaIssueManager.getInstance();

        ArrayList<String> templateNamesList = new ArrayList<>(templateNamesCollection);
        ApiResponse<List<TemplateInfo>> response = issueManager.requestTemplateInfo(mIssueIdentifier, templateNamesList, mBackgroundCall);

        if (response.indicatesSuccess()) {
            return response.getData();
        } else {
            return null;
        }
    }

    /**
     * Matching relies on TemplateInfo.equals through contains and indexOf. For example, a template
     * the server reports with a later lastModified than the stored one is flagged hasNewVersion
     * and kept. One with the same or an earlier time is dropped only if its checksum is already
     * downloaded, and one not stored at all is kept. A null server list gives an empty result,
     * which onRun treats as nothing to do.
     */
    private List<TemplateInfo> getUpdatedInfoList(List<TemplateInfo> oldTemplateInfoList,
                                                  List<TemplateInfo> newTemplateInfoList) {
        if (newTemplateInfoList == null) {
            return new ArrayList<>();
        }

        List<TemplateInfo> updatedTemplateInfoList = new ArrayList<>();
        for (TemplateInfo newTemplateInfo : newTemplateInfoList) {
            if (oldTemplateInfoList.contains(newTemplateInfo)) {
                // indexOf returns the first equal entry, so if the stored list holds duplicates
                // only that first one is compared.
                int indexOfOldTemplateInfo = oldTemplateInfoList.indexOf(newTemplateInfo);
                TemplateInfo oldTemplateInfo = oldTemplateInfoList.get(indexOfOldTemplateInfo);
                if (oldTemplateInfo.getLastModified().isBefore(newTemplateInfo.getLastModified())) {
                    newTemplateInfo.setHasNewVersion(true);
                } else if (StorageUtils.isTemplateDownloaded(newTemplateInfo.getTitleId(), newTemplateInfo.getChecksum())) {
                    continue;
                }
            }
            updatedTemplateInfoList.add(newTemplateInfo);
        }
        return updatedTemplateInfoList;
    }

    private List<TemplateInfo> updateTemplates(Issue pIssue) {
        Set<String> templateNamesCollection = pIssue.getAllTemplateNames();
        // When offline, nothing is compared or stored, and onRun reports success without
        // downloading.
        if (!ConnectivityUtils.isConnectedToInternet())
            return new ArrayList<>();

        List<TemplateInfo> oldTemplateInfoList = TemplateInfoDataSource.getTemplateInfoList(pIssue.getTitleId());
        List<TemplateInfo> newTemplateInfoList = new ArrayList<>();
        try {
            newTemplateInfoList = downloadTemplateInfo(templateNamesCollection);
        } catch(Exception e) {
            Log.d(TAG, "Could not download template");
        }
        List<TemplateInfo> updatedTemplateInfoList = getUpdatedInfoList(oldTemplateInfoList, newTemplateInfoList);
        // Only the entries selected for download are written, including those flagged as new
        // versions.
        TemplateInfoDataSource.addTemplateInfoCollection(updatedTemplateInfoList);
        return updatedTemplateInfoList;
    }

    @Override
    public String toString() {
        return TAG + ": " + mIssueIdentifier;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public boolean onRun() throws InterruptedException {
        List<TemplateInfo> updatedTemplateList = updateTemplates(mIssue);

        // Set even when the info request failed or the device was offline.
        mProgressRecord.setTemplateInfoFetched(mIssueIdentifier);

        if (updatedTemplateList.isEmpty()) {
            mProgressRecord.setTemplateDataFetched(mIssueIdentifier);
            mSuccessStrategy.invoke(null);
            return true;
        } else {
            // The stop flag is checked only here, after the info request, and only when there is
            // something to download.
            if (mStopped) {
                throw new InterruptedException("FetchIssueJob interrupted.");
            }

            // Each updated TemplateInfo is wrapped one-to-one. The download job is then started by
            // calling run() directly on this thread rather than being dispatched.
            List<DownloadTemplateMediaJob.TemplateMediaInfo> templateMediaInfoList = new ArrayList<>(updatedTemplateList.size());
            for (TemplateInfo templateInfo : updatedTemplateList)
                templateMediaInfoList.add(new DownloadTemplateMediaJob.TemplateMediaInfo(templateInfo));
            (new DownloadTemplateMediaJob(mIssue, mIssueIdentifier, mProgressRecord, templateMediaInfoList, mBackgroundCall) {
                @Override
                public void onFailed() {
                    FetchTemplatesJob.this.doFail(-1);
                }

                @Override
                public void onTemplatesFetched() {
                    FetchTemplatesJob.this.mProgressRecord.setTemplateDataFetched(FetchTemplatesJob.this.mIssueIdentifier);
                    FetchTemplatesJob.this.mSuccessStrategy.invoke(null);
                }
            }).run();

            // Returns true whether or not the download succeeded; a failure is reported through
            // doFail instead.
            return true;
        }
    }
}
