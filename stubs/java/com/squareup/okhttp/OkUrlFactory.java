package com.squareup.okhttp;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for OkUrlFactory of okhttp-urlconnection 2.x, which retrofit 1.6.1's OkClient calls;
 * okhttp 1.6.0 opens the connection itself.
 */
public final class OkUrlFactory {
    private final OkHttpClient mClient;

    public OkUrlFactory(OkHttpClient client) {
        mClient = client;
    }

    public HttpURLConnection open(URL url) {
        return mClient.open(url);
    }
}
