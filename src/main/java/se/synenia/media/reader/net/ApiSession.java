/*
 * Wraps a JSONRPC2Session so that each request and its answer are written to the debug log. When
 * the server cannot be reached, it announces this on the app EventBus before passing the session
 * exception on. Callers get the library response unchanged: server-side errors are not thrown here
 * and must be checked on the response itself.
 */
package se.synenia.media.reader.net;

import java.io.FileNotFoundException;

import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.thread.EventBus;

import unnamed.DefaultLogger;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import unnamed.Logger;

public class ApiSession {

    private static final String TAG = "ApiSession";

    private Logger logger = new DefaultLogger();
    private final JSONRPC2Session jsonrpc2Session;

    public ApiSession(JSONRPC2Session session) {
        jsonrpc2Session = session;
    }

    public JSONRPC2Response send(JSONRPC2Request request) throws JSONRPC2SessionException {
        // A request built without params logs as "{}", so the log line always has a params part.
        String params = "{}";
        if (request.getParams() != null) {
            params = request.getParams().toString();
        }
         logger.debug(TAG, request.getMethod() + " -> " + params);

        JSONRPC2Response response;
        try {
            response = jsonrpc2Session.send(request);
        } catch (JSONRPC2SessionException e){
            // A FileNotFoundException cause is the only case treated as an unreachable server;
            // every other JSONRPC2SessionException is rethrown without an event.
            if (e.getCause() instanceof FileNotFoundException){
               EventBus.getDefault().post(NoInternetConnectionEvent.unreachableServer());
            }
            throw e;
        }

        // A successful response whose result is null takes the else branch and logs getError(),
        // which then prints as null.
        if (response.indicatesSuccess() && response.getResult() != null) {
            logger.debug(TAG, request.getMethod() + " <- " + response.getResult().toString());
        } else {
            logger.debug(TAG, request.getMethod() + " <- " + response.getError());
        }

        return response;
    }

}
