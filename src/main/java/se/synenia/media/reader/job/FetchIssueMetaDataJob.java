/*
 * Concrete metadata job that logs failures and passes each metadata delivery, whether from disk or
 * network, to the completion function. One run can therefore call completion more than once for
 * the same identifier.
 */
package se.synenia.media.reader.job;

import android.util.Log;

import se.synenia.media.reader.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueMetaData;
import se.synenia.media.reader.utils.TwoArgFunction;

public class FetchIssueMetaDataJob extends FetchIssueMetaJob {

    private static final String TAG = "FetchIssueMetaDataJob";

    private TwoArgFunction<IssueIdentifier, IssueMetaData> completion;

    public FetchIssueMetaDataJob(IssueIdentifier issueIdentifier,
                                 Boolean onlyReadCached,
                                 TwoArgFunction<IssueIdentifier, IssueMetaData> completion) {
        super(issueIdentifier, onlyReadCached);
        this.completion = completion;
    }

    @Override
    public void onFailed(IssueIdentifier issueIdentifier,
                         Throwable error) {
        // error is null when onRun found nothing on disk and sent no request, hence the guarded
        // message.
        Log.e(TAG,
                "Failed loading metadata for issue identifier " + issueIdentifier + ": \n"
                        + (error != null ? error.getMessage() : null),
                error);
    }

    @Override
    public void onFetched(IssueIdentifier issueIdentifier,
                          IssueMetaData metaData,
                          boolean fromNetwork) {
        Log.d(TAG,
                "Received " + (fromNetwork ? "online" : "offline") + " metadata for issue identifier " + issueIdentifier + ": \n" + metaData
        );
        // The base class posts onFetched on the main queue, so completion runs there too.
        completion.apply(issueIdentifier, metaData);
    }
}
