/*
 * Keeps an HTTP client, a server URL and a request builder already pointed at that URL. setToken
 * adds a bearer header to that shared builder. The type parameter T lets setToken return the
 * concrete subclass for chaining.
 */
package fileshare.okhttp;

import fileshare.api.ServerApi;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Base class for clients that send requests to a server URL.
 */
public abstract class ApiClient<T extends ApiClient<T>> {
    public final OkHttpClient httpClient;
    public final Request.Builder requestBuilder;
    public final String serverUrl;

    public ApiClient(OkHttpClient httpClient, String serverUrl) {
        Intrinsics.checkNotNullParameter(httpClient, "httpClient");
        Intrinsics.checkNotNullParameter(serverUrl, "serverUrl");
        this.httpClient = httpClient;
        this.serverUrl = serverUrl;
        this.requestBuilder = new Request.Builder().url(serverUrl);
        // The double negation is the same as isBlank, so an empty or whitespace-only URL is
        // rejected.
        if (!!StringsKt.isBlank(serverUrl)) {
            throw new IllegalArgumentException("Server URL cannot be empty".toString());
        }
    }

    public ServerApi authorize(String token) {
        // The cast succeeds only when the concrete subclass implements ServerApi.
        return (ServerApi) setToken(token);
    }

    public T setToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        // header replaces any earlier Authorization value, so a token of "abc" gives "Bearer abc".
        this.requestBuilder.header("Authorization", Intrinsics.stringPlus("Bearer ", token));
        return (T) this;
    }

}
