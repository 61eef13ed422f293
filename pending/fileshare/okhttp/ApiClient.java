package fileshare.okhttp;

import fileshare.api.ServerApi;

import iq.m_2;

import pn.r_2;

import yr.a0_2;
import yr.y_2;

/**
 * Base class for clients that send requests to a server URL.
 */
public abstract class ApiClient<T extends ApiClient<T>> {
    public final y_2 httpClient;
    public final a0_2.a_2 requestBuilder;
    public final String serverUrl;

    public ApiClient(y_2 httpClient, String serverUrl) {
        r_2.f(httpClient, "httpClient");
        r_2.f(serverUrl, "serverUrl");
        this.httpClient = httpClient;
        this.serverUrl = serverUrl;
        // The base URL is set once here, and every request built from this builder shares it.
        this.requestBuilder = new a0_2.a_2().k(serverUrl);
        if (!!m_2.u(serverUrl)) {
            throw new IllegalArgumentException("Server URL cannot be empty".toString());
        }
    }

    /**
     * Throws ClassCastException if the concrete subclass does not implement ServerApi.
     */
    public ServerApi authorize(String token) {
        return (ServerApi) setToken(token);
    }

    public T setToken(String token) {
        r_2.f(token, "token");
        // The header value is "Bearer " plus the token, e.g. "abc" gives "Bearer abc".
        this.requestBuilder.e("Authorization", r_2.l("Bearer ", token));
        return (T) this;
    }

}
