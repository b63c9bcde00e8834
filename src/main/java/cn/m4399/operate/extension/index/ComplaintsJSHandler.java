/*
 * Receives the page's success call on a WebView thread and re-posts it to the main thread for the
 * listener.
 */
package cn.m4399.operate.extension.index;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

/**
 * JS bridge "CommitComplaintsSuccess": the complaint page calls it once a complaint is submitted.
 */
@Keep
public class ComplaintsJSHandler {

    public interface Listener {
        void onCommitSuccess();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onCommitSuccess() {
        // JavaScript interface methods run off the UI thread, so the call is posted to the main
        // looper before the listener can touch views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs; if none is set by then, the event is
                // dropped.
                if (listener != null) {
                    listener.onCommitSuccess();
                }
            }
        });
    }
}
