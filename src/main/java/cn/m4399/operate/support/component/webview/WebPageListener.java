package cn.m4399.operate.support.component.webview;

/**
 * Told when the page of an AlWebView fails to load.
 */
public interface WebPageListener {
    /**
     * Called from onReceivedError with the failing URL and its description.
     */
    void onLoadError(String failedUrl, String description);
}
