package sdk.core.common.util;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient that playlist and segment loads share.
 */
public class HttpClientProvider {

    /**
     * Built when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final HttpClientProvider instance = new HttpClientProvider();
    /**
     * One client means every load shares one OkHttp connection pool and dispatcher.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    public static HttpClientProvider getInstance() {
        return instance;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
