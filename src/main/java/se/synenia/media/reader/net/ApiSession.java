package se.synenia.media.reader.net;

import java.io.FileNotFoundException;

import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.thread.EventBus;

import unnamed.DefaultLogger;
import unnamed.JsonRpcException;
import unnamed.JsonRpcRequest;
import unnamed.JsonRpcResponse;
import unnamed.JsonRpcSession;
import unnamed.Logger;

public class ApiSession {

    private static final String TAG = "ApiSession";

    private Logger logger = new DefaultLogger();
    private final JsonRpcSession jsonrpc2Session;

    public ApiSession(JsonRpcSession session) {
        jsonrpc2Session = session;
    }

    /**
     * Logs each request and reply, and reports an unreachable server on the event bus before
     * rethrowing the same exception.
     */
    public JsonRpcResponse send(JsonRpcRequest request) throws JsonRpcException {
        // Requests without params are logged as an empty JSON object.
        String params = "{}";
        if (request.getParams() != null) {
            params = request.getParams().toString();
        }
         logger.debug(TAG, request.getMethod() + " -> " + params);

        JsonRpcResponse response;
        try {
            response = jsonrpc2Session.send(request);
        } catch (JsonRpcException e){
            // A FileNotFoundException cause is the only case treated as an unreachable server;
            // every other JsonRpcException is rethrown without an event.
            if (e.getCause() instanceof FileNotFoundException){
               EventBus.getDefault().post(NoInternetConnectionEvent.unreachableServer());
            }
            throw e;
        }

        // A successful reply with a null result falls through to the error branch, which then logs
        // a null error.
        if (response.isSuccess() && response.getResult() != null) {
            logger.debug(TAG, request.getMethod() + " <- " + response.getResult().toString());
        } else {
            logger.debug(TAG, request.getMethod() + " <- " + response.getError());
        }

        return response;
    }

}
