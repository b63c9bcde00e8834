package com.ishumei.mirror.network;

/**
 * Stand-in for the Ishumei anti-fraud SDK's request description, which cannot be had here: the
 * target url and the certificate to check it against.
 */
public final class HttpRequest {
    final String url;
    final String httpsCrt;
    final boolean checkCrt;

    private HttpRequest(String url, String httpsCrt, boolean checkCrt) {
        this.url = url;
        this.httpsCrt = httpsCrt;
        this.checkCrt = checkCrt;
    }

    public static HttpRequest create(String url, String httpsCrt, boolean checkCrt) {
        return new HttpRequest(url, httpsCrt, checkCrt);
    }
}
