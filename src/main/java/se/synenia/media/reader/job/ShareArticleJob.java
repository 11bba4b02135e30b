/*
 * Shares one article, identified by issue id and article id, through the content API. ShareJob
 * sends the request and extracts the link. This class supplies the request and the
 * article-specific messages, read from the context's string resources.
 */
package se.synenia.media.reader.job;

import android.content.Context;

import java.net.MalformedURLException;

import se.synenia.media.reader.R;
import se.synenia.media.reader.net.SyneniaContentApi;
import se.synenia.media.reader.utils.ParametrizedRunnable;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

public class ShareArticleJob extends ShareJob {

    /**
     * Set once in the constructor and sent unchanged on every request.
     */
    private int issueId;
    private int articleId;

    public ShareArticleJob(Context context, int issueId, int articleId, Runnable successAction, ParametrizedRunnable<String> failureAction) {
        super(context, successAction, failureAction);
        this.issueId = issueId;
        this.articleId = articleId;
    }

    @Override
    public String getMessageQuotaExceeded() {
        return context.getString(R.string.share_article_quota_exceeded);
    }

    @Override
    public String getMessageSharingFailed() {
        return context.getString(R.string.share_article_failed);
    }

    @Override
    public String getMessageSharingNotAllowed() {
        return context.getString(R.string.share_article_not_allowed);
    }

    @Override
    public JSONRPC2Response performRequest() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
        // Each call sends a new request. Exceptions thrown here pass through Job.run to
        // ShareJob.shouldReRunOnThrowable.
        return SyneniaContentApi.shareArticle(issueId, articleId);
    }
}
