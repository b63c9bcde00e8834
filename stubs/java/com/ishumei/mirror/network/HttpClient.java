package com.ishumei.mirror.network;

import java.io.IOException;

/**
 * Stand-in for the Ishumei anti-fraud SDK's upload client, which cannot be had here. There is no
 * anti-fraud service to take the upload, so send always fails.
 */
public final class HttpClient {
    private HttpRequest request;

    public HttpClient setRequest(HttpRequest request) {
        this.request = request;
        return this;
    }

    public void send(byte[] body, Object headers, String key) throws IOException {
        throw new IOException("No anti-fraud service for " + (request != null ? request.url : null));
    }
}
