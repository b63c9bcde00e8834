/*
 * Shows a captcha web page in a dialog and turns what the page reports into a result for the
 * caller's callback. initView exposes the dialog to the page as captchaCallback and then loads the
 * url. onResult parses the answer, closes the dialog and passes the fields on as OK. A page load
 * error closes it and reports BAD with the error's description.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebPageListener;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web captcha: the page at the url is solved by the user and hands its answer, a JSON object, to
 * {@code captchaCallback.onResult}; the answer's fields become the result.
 */
class CaptchaVerifyDialog extends BaseVerifyDialog implements WebPageListener {
    private final String url;

    CaptchaVerifyDialog(@NonNull Activity activity, String url, ResultCallback<ChainedMap<String, String>> callback) {
        super(activity, new AbsDialog.Params()
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_verify_web_dialog")), callback);
        this.url = url;
    }

    @Override
    protected void initView() {
        super.initView();
        AlWebView webView = findViewById(ResourceUtils.getIdByName("m4399_webview_parent"));
        // The object is added before the page is loaded so that the page's scripts can reach it as
        // captchaCallback.
        webView.addJsInterface(this, "captchaCallback");
        webView.loadEntry(url, this);
    }

    /**
     * @param answer the page's answer; fields that are not strings keep their JSON text
     */
    ChainedMap<String, String> toAnswer(JSONObject answer) {
        ChainedMap<String, String> value = new ChainedMap<String, String>();
        Iterator<String> keys = answer.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString gives the JSON text of values that are not strings, e.g.
            // {"ticket":"a1","ok":true} becomes ticket=a1 and ok=true.
            value.chain(key, answer.optString(key));
        }
        return value;
    }

    @Keep
    @JavascriptInterface
    public void onResult(final String answer) {
        // The page calls in on a WebView thread, not the UI thread, so dismissing the dialog and
        // calling the callback are posted to the UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChainedMap<String, String> value = toAnswer(new JSONObject(answer));
                    dismiss();
                    callback.onResult(new AlResult<>(AlResult.OK, value));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLoadError(String failedUrl, String description) {
        dismiss();
        callback.onResult(new AlResult<ChainedMap<String, String>>(AlResult.BAD.code(), false, description));
    }
}
