package com.lanterel.app.api;

import okhttp3.OkHttpClient;

/**
 * The one place where the game server's OkHttp clients (API, sign key, WebSockets, music gateway)
 * get their shared settings before each caller adds its own timeouts.
 */
public final class ClientBuilderConfigurer {
    private ClientBuilderConfigurer() {}

    /** Connections that drop are retried by OkHttp; the builder is returned for chaining. */
    public static OkHttpClient.Builder configure(OkHttpClient.Builder builder) {
        return builder.retryOnConnectionFailure(true);
    }
}
