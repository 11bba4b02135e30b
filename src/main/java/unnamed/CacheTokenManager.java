package unnamed;

import io.reactivex.rxjava3.core.Observable;

/**
 * The context token that the cached REST API sends with each request.
 */
public class CacheTokenManager {

    /**
     * RestApiBuilder reads getCacheToken for each request and calls requestCacheToken after a 401.
     */
    public interface TokenFetcher {
        /**
         * The stored token, empty when none is stored.
         */
        String getCacheToken();

        /**
         * Fetches and stores a new token, blocking; null on failure.
         */
        String requestCacheToken();

        /**
         * Emits a valid token, fetching a new one when the stored one is no longer valid.
         */
        Observable<String> requestCacheTokenStream();
    }
}
