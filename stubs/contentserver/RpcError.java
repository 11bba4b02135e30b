/*
 * Part of the stand-in for the content server (see ContentServer): a JSON-RPC error with the code the
 * app reacts to (net.JSONRPC2ServerErrorCodes).
 */
package contentserver;

final class RpcError extends Exception {
    static final int UNKNOWN = -32000;
    static final int VALIDATION_FAILED = -32001;
    static final int ACCESS_DENIED = -32002;
    static final int TRIAL_PERIOD_EXPIRED = -32005;
    static final int SUBSCRIPTION_REQUIRED = -32006;
    static final int SHARING_RESOURCE_NOT_ALLOWED = -32007;
    static final int NO_QUOTA_LEFT_FOR_SHARING_RESOURCE = -32008;
    static final int API_TOKEN_NOT_VALID = -32009;
    static final int MAX_USER_TOKENS_REACHED = -32010;
    static final int PURCHASE_PRODUCT_NOT_FOUND = -32011;
    static final int PURCHASE_TOKEN_NOT_VALID = -32012;
    static final int PURCHASE_COULD_NOT_BE_VALIDATED = -32013;
    static final int PURCHASE_RESOURCE_ID_NOT_VALID = -32014;
    static final int PARSE_ERROR = -32700;
    static final int INVALID_REQUEST = -32600;
    static final int METHOD_NOT_FOUND = -32601;
    static final int INVALID_PARAMS = -32602;

    final int code;

    RpcError(int code, String message) {
        super(message);
        this.code = code;
    }

    static RpcError invalidParams(String message) {
        return new RpcError(INVALID_PARAMS, message);
    }
}
