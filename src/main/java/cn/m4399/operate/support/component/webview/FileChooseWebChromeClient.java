package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Chrome client that lets a page pick files: the system chooser is started from the fragment,
 * which passes its result back through onActivityResult.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FileChooseWebChromeClient extends AlWebView.ChromeClient {
    /**
     * Tells this chooser's result apart from the fragment's other activity results.
     */
    private static final int REQUEST_CHOOSE_FILE = 0x3F01;
    private final Fragment fragment;
    private ValueCallback<Uri[]> filePathCallback;

    public FileChooseWebChromeClient(Fragment fragment, AlWebView webView) {
        super(webView);
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        try {
            // Started from the fragment, so the result arrives in the fragment's onActivityResult.
            // That method must forward it to this class.
            fragment.startActivityForResult(params.createIntent(), REQUEST_CHOOSE_FILE);
        } catch (ActivityNotFoundException e) {
            // False tells the web view no chooser opened. The callback is then neither kept nor
            // called.
            return false;
        }
        // Kept only after the chooser started, so a failed start leaves no pending callback.
        filePathCallback = callback;
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CHOOSE_FILE && filePathCallback != null) {
            // A cancelled chooser gives null, which the page takes as no file.
            filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
            // Cleared so the page gets exactly one answer per chooser.
            filePathCallback = null;
        }
    }
}
