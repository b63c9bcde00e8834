/*
 * Holds one lazily created DefaultHttpClient, shared through the static instance field. On first
 * use, getInstance sets HTTP/1.1 parameters with pool limits, timeouts, redirects enabled and the
 * msp user agent. It then registers https on 443 with strict host name checking and http on 80
 * under a ThreadSafeClientConnManager. If that setup throws, it builds a client with the default
 * connection manager instead. Among the methods, only getInstance and the one-argument execute are
 * public; the other execute overloads wrap every failure in a new Exception. shutdown clears the
 * instance, so the next getInstance builds a fresh client.
 */
package cn.m4399.operate;

import android.os.Build;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public final class HttpClientHolder {
    /**
     * Sent as the User-Agent header by every client that getInstance builds.
     */
    public static final String USER_AGENT = "msp";

    /**
     * It is written by getInstance, shutdown and resetInstance. Null means the next getInstance
     * call builds a new client.
     */
    static HttpClientHolder instance;

    /**
     * The field is final, so replacing the client means replacing the whole holder.
     */
    final DefaultHttpClient client;

    private static HttpClientHolder peekInstance() {
        return instance;
    }

    private static void resetInstance() {
        instance = null;
    }

    private HttpClientHolder(HttpParams params) {
        client = new DefaultHttpClient(params);
    }

    private HttpClientHolder(ClientConnectionManager conMgr, HttpParams params) {
        client = new DefaultHttpClient(conMgr, params);
    }

    public static HttpClientHolder getInstance() {
        // The client is built only on first use. Later calls return the same holder until shutdown
        // or resetInstance clears the field.
        if (instance == null) {
            HttpParams params = new BasicHttpParams();
            // This is the same object, cast for the ThreadSafeClientConnManager constructor below.
            BasicHttpParams basicHttpParams = (BasicHttpParams) params;
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setStaleCheckingEnabled(params, true);
            HttpProtocolParams.setUseExpectContinue(params, false);
            // The pool allows at most 50 connections in total and 30 per route. A request waits up
            // to 1000 ms for a free pooled connection.
            ConnManagerParams.setMaxTotalConnections(params, 50);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));
            ConnManagerParams.setTimeout(params, 1000);
            // Connecting may take 20 s, and a read times out after 30 s of socket inactivity.
            // Socket buffers are 16 KiB.
            HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);
            HttpConnectionParams.setSocketBufferSize(params, 16 * 1024);
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpClientParams.setRedirecting(params, true);
            HttpClientParams.setAuthenticating(params, false);
            HttpProtocolParams.setUserAgent(params, USER_AGENT);
            try {
                SSLSocketFactory localSSLSocketFactory = SSLSocketFactory.getSocketFactory();
                SSLSocketFactory factory = localSSLSocketFactory;
                // Strict checking requires the certificate name to match the host, with a wildcard
                // covering only one label.
                localSSLSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                Scheme httpsScheme = new Scheme("https", factory, 443);
                Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(httpsScheme);
                schemeRegistry.register(httpScheme);
                ThreadSafeClientConnManager localThreadSafeClientConnManager =
                        new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
                ClientConnectionManager conMgr = localThreadSafeClientConnManager;
                instance = new HttpClientHolder(conMgr, params);
            } catch (Exception e) {
                // Any setup failure falls back to a client built from the same params with
                // DefaultHttpClient's own connection manager.
                instance = new HttpClientHolder(params);
            }
        }
        return instance;
    }

    private void closeIdleConnections() {
        ClientConnectionManager conMgr = client.getConnectionManager();
        if (conMgr != null) {
            conMgr.closeExpiredConnections();
            // Below API level 9 only expired connections are dropped. From 9 on, connections idle
            // for 30 minutes are closed too.
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                conMgr.closeIdleConnections(30, TimeUnit.MINUTES);
            }
        }
    }

    private void shutdown() {
        ClientConnectionManager conMgr = client.getConnectionManager();
        if (conMgr != null) {
            conMgr.shutdown();
            // The instance is cleared only when a connection manager exists.
            instance = null;
        }
    }

    private HttpParams getParams() {
        return client.getParams();
    }

    private ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    /**
     * Each private overload wraps any failure in a plain Exception whose cause is the original, so
     * callers must use getCause to tell an IOException from a protocol error.
     */
    private HttpResponse execute(HttpUriRequest request, HttpContext context) throws Exception {
        try {
            return client.execute(request, context);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    private HttpResponse execute(HttpHost target, HttpRequest request) throws Exception {
        try {
            return client.execute(target, request);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    private HttpResponse execute(HttpHost target, HttpRequest request, HttpContext content)
            throws Exception {
        try {
            return client.execute(target, request, content);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    private <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> response)
            throws Exception {
        try {
            return client.execute(request, response);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    private <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> response,
            HttpContext context) throws Exception {
        try {
            return client.execute(request, response, context);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    private <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> response) throws Exception {
        try {
            return client.execute(target, request, response);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    private <T> T execute(HttpHost target, HttpRequest request,
            ResponseHandler<? extends T> response, HttpContext context) throws Exception {
        try {
            return client.execute(target, request, response, context);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Unlike the private overloads, this one rethrows the original exception unchanged, so callers
     * can catch its real type.
     */
    public final HttpResponse execute(HttpUriRequest request) throws Exception {
        try {
            return client.execute(request);
        } catch (Exception e) {
            throw e;
        }
    }
}
