package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.m4399.operate.ComponentInitializer;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's web view: a WebView ("m4399_native_webview") under a thin progress bar
 * ("m4399_smooth_progress_bar"). It keeps the entry page, its listener and the URL interceptors
 * that AlWebViewClient consults.
 */
public class AlWebView extends RelativeLayout {
    private final WebView webView;
    private final ProgressBar progressBar;
    private String entryUrl;
    WebPageListener listener;
    /**
     * Never null: loadEntry() and release() put in an empty array rather than null.
     */
    UrlInterceptor[] interceptors = new UrlInterceptor[0];

    public AlWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setId(ResourceUtils.getIdByName("m4399_native_webview"));
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(ResourceUtils.getIdByName("m4399_smooth_progress_bar"));
        // Added after the WebView with no layout rules, so the 2 dp bar lies over the top edge of
        // the page.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, ResourceUtils.dpToPx(2)));

        // The pages talk to the SDK through JavaScript interfaces.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Replacing either client through the setters below drops this behaviour. The interceptors
        // and listener go with AlWebViewClient, and the progress bar stops updating without
        // ChromeClient.
        webView.setWebViewClient(new AlWebViewClient(context, this));
        webView.setWebChromeClient(new ChromeClient(this));
    }

    public void loadEntry(String url, WebPageListener listener, UrlInterceptor... interceptors) {
        loadEntry(url, null, listener, interceptors);
    }

    /**
     * Loads the entry page; the listener hears of its load errors and the interceptors take over
     * the URLs it navigates to. A null interceptor array means none.
     */
    public void loadEntry(String url, Map<String, String> headers, WebPageListener listener,
                          UrlInterceptor... interceptors) {
        this.entryUrl = url;
        this.listener = listener;
        this.interceptors = interceptors == null ? new UrlInterceptor[0] : interceptors;
        Logger.debugFormat("Load entry page: %s", url);
        if (headers == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, headers);
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /**
     * Runs a whole script, "javascript:..." included.
     */
    public void evaluateJs(String script) {
        webView.loadUrl(script);
    }

    /**
     * Calls a page function; String arguments are passed quoted, others as their text.
     */
    public void callJs(String function, Object... args) {
        // For callJs("show", "a\"b", 2, null) the script is javascript:show("a\"b",2,null);
        // JSONObject.quote escapes quotes and backslashes, and null is written as the text null.
        StringBuilder script = new StringBuilder("javascript:").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            script.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        evaluateJs(script.append(");").toString());
    }

    /**
     * Whether the back key steps back in the page history: not from the entry page itself.
     */
    public boolean canGoBack(String url) {
        // Compares the given URL, not the one shown, with the entry page.
        return webView.canGoBack() && !TextUtils.equals(url, entryUrl);
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Steps back unless the page shown is the given one (or the history is empty).
     *
     * @return true when it stepped back.
     */
    public boolean tryGoBack(String url) {
        if (webView.canGoBack() && !TextUtils.equals(webView.getUrl(), url)) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void appendUserAgent(String extra) {
        WebSettings settings = webView.getSettings();
        // Each call appends again, so two calls with the same text add it twice.
        settings.setUserAgentString(settings.getUserAgentString() + " " + extra);
    }

    /**
     * Hands the files the pages download to the downloader.
     */
    public void setDownloader(final ComponentInitializer downloader) {
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Only the URL is passed on. The user agent, MIME type, content disposition and
                // length are dropped.
                downloader.startDownload(url);
            }
        });
    }

    /**
     * Readies the web view for local content (an image page loaded by the caller): a transparent
     * background and file access.
     */
    public void prepare() {
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setAllowFileAccess(true);
    }

    /**
     * Holds the entry page while interfaces and clients are added; finishSetup() loads it again so
     * that the page sees them.
     */
    public void beginSetup() {
        webView.stopLoading();
    }

    public void finishSetup() {
        // Nothing is reloaded when loadEntry() has not run.
        if (entryUrl != null) {
            webView.loadUrl(entryUrl);
        }
    }

    /**
     * Stops the page for good: no more interceptions or error reports, and the WebView is
     * destroyed.
     */
    public void release() {
        // The fields are emptied before the WebView is destroyed. After destroy(), this view
        // cannot load pages again.
        listener = null;
        interceptors = new UrlInterceptor[0];
        webView.stopLoading();
        webView.destroy();
    }

    /**
     * Shows the loading progress on the progress bar, which hides once the page is loaded.
     */
    public static class ChromeClient extends WebChromeClient {
        private final AlWebView alWebView;

        public ChromeClient(AlWebView webView) {
            this.alWebView = webView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            alWebView.progressBar.setProgress(newProgress);
            // The bar shows again whenever a new load reports progress below 100.
            alWebView.progressBar.setVisibility(newProgress < 100 ? VISIBLE : GONE);
        }
    }
}
