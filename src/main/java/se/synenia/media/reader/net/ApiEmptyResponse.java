/*
 * Holds the outcome of a call that returns no data. A null error means success, so failure(null)
 * also reports success.
 */
package se.synenia.media.reader.net;

public class ApiEmptyResponse {
    private Exception error;

    private ApiEmptyResponse(Exception error) {
        this.error = error;
    }

    public static ApiEmptyResponse failure(Exception error) {
        return new ApiEmptyResponse(error);
    }

    public static ApiEmptyResponse success() {
        return new ApiEmptyResponse(null);
    }

    public Exception getError() {
        return error;
    }

    public boolean indicatesSuccess() {
        return  (error == null);
    }

}
