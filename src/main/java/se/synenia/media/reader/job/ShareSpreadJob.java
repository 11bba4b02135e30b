/*
 * Shares one spread, identified by its id, through the content API. ShareJob runs the request and
 * extracts the sharing link. This class supplies only the request and the spread-specific
 * messages, read from the context's string resources.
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

public class ShareSpreadJob extends ShareJob {

    /**
     * The only request parameter. It is fixed at construction, so a retry or a new run shares the
     * same spread.
     */
    private final int spreadId;

    public ShareSpreadJob(Context context, int spreadId, Runnable successAction, ParametrizedRunnable<String> failureAction) {
        super(context, successAction, failureAction);
        this.spreadId = spreadId;
    }

    @Override
    public String getMessageQuotaExceeded() {
        return context.getString(R.string.share_spread_quota_exceeded);
    }

    @Override
    public String getMessageSharingFailed() {
        return context.getString(R.string.share_spread_failed);
    }

    @Override
    public String getMessageSharingNotAllowed() {
        return context.getString(R.string.share_spread_not_allowed);
    }

    @Override
    public JSONRPC2Response performRequest() throws MalformedURLException, JSONRPC2Error, JSONRPC2SessionException {
        // The JSON-RPC exceptions declared here are handled by ShareJob's error-code mapping.
        return SyneniaContentApi.shareSpread(spreadId);
    }
}
