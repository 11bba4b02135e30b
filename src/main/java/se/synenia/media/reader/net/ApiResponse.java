/*
 * Pairs a result value with an optional Throwable for calls that return data. Success is judged
 * only by a null error, so success(null) is a success, and so is failure(null).
 */
package se.synenia.media.reader.net;

public class ApiResponse<T> {
    public final T data;
    public final Throwable error;

    private ApiResponse(T data, Throwable error) { this.data = data; this.error = error; }

    public static <T> ApiResponse<T> failure(Throwable error) {
        return new ApiResponse<T>(null, error);
    }

    public static <T>ApiResponse<T> success(T data) {
        return new ApiResponse<T>(data, null);
    }

    public T getData() {
        return this.data;
    }

    public Throwable getError() {
        return this.error;
    }

    public boolean indicatesSuccess() {
        return  (error == null);
    }

}
