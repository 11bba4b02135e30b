/*
 * Builds Retrofit clients for two API interfaces from one setup: a Jackson converter that ignores
 * unknown keys and reads Joda types, RxJava 3 call adapters, and an OkHttp interceptor that adds
 * the headers and a Bearer token. The cached client also retries once after a 401, with a freshly
 * fetched token.
 */
package unnamed;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;
import se.synenia.prenlyapi.api.PrenlyCachedRestApi;
import se.synenia.prenlyapi.api.PrenlyRestApi;

/**
 * Builds the REST clients of the native reader API on baseUrl: each request carries the headers
 * that the supplier gives and a Bearer token.
 */
public class RestApiBuilder {

    private final String baseUrl;

    public RestApiBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The client that authenticates with the user token.
     */
    public PrenlyRestApi createRestApi(Callable<Map<String, String>> headers, Callable<String> userToken) {
        // Both callables run on each request, so a changed token is used without rebuilding the
        // client.
        return build(chain -> chain.proceed(authorize(chain.request(), headers, userToken)), PrenlyRestApi.class);
    }

    /**
     * The client that authenticates with the context token; when the server refuses it, a new
     * token is fetched and the request is sent once more.
     */
    public PrenlyCachedRestApi createCachedRestApi(Callable<Map<String, String>> headers, CacheTokenManager.TokenFetcher tokenFetcher) {
        return build(chain -> {
            // The first attempt uses the stored context token, which is empty when none is stored.
            Response response = chain.proceed(authorize(chain.request(), headers, tokenFetcher::getCacheToken));
            if (response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                return response;
            }
            // Blocks the OkHttp thread while a new token is fetched; on null, the original 401
            // response goes back to the caller.
            String token = tokenFetcher.requestCacheToken();
            if (token == null) {
                return response;
            }
            // Closes the refused response before the retry so that its connection is released.
            response.close();
            // There is only one retry: a second 401 is returned as it is.
            return chain.proceed(authorize(chain.request(), headers, () -> token));
        }, PrenlyCachedRestApi.class);
    }

    private static Request authorize(Request request, Callable<Map<String, String>> headers, Callable<String> token) throws IOException {
        Request.Builder builder = request.newBuilder();
        try {
            for (Map.Entry<String, String> header : headers.call().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            String value = token.call();
            // A null token still sends the Authorization header, with nothing after "Bearer ".
            return builder.header("Authorization", "Bearer " + (value == null ? "" : value)).build();
        } catch (Exception e) {
            // Any failure of the callables, including a checked exception, becomes an IOException,
            // which the call reports as a failed request.
            throw new IOException("Request headers not available", e);
        }
    }

    private <T> T build(Interceptor interceptor, Class<T> api) {
        // Each client gets its own mapper, and unknown properties are ignored even for classes
        // without JsonIgnoreProperties.
        ObjectMapper mapper = new ObjectMapper()
                .registerModule(new JodaModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient.Builder().addInterceptor(interceptor).build())
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(api);
    }
}
