/*
 * JavaScript bridge that the customer-service page calls as window.android. WebView calls these
 * methods on a background thread. So each action method puts a code from 0 to 4 into a new Message
 * and posts it to a handler on the main looper, where views and activities can be used. The
 * handler maps the codes to: focus the question box and show the keyboard, open the complaint
 * page, close back to the game, open a URL in a full-screen page, and open the dialer. device()
 * answers at once on the bridge thread. CustomerServiceFragment also calls the package-private
 * keyboard methods directly.
 */
package cn.m4399.operate.extension.ics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import cn.m4399.operate.component.FeedbackFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.extension.index.UrlParams;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;

@Keep
public class CustomerServiceJs {

    /**
     * Codes outside 0 to 4 are ignored. Nothing runs if the activity or the input box is null.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (fragmentActivity == null || edtQuestion == null) {
                return;
            }

            if (msg.what == 0) {
                showSoftInputFromWindow();
            } else if (msg.what == 1) {
                showFeedbackFullScreenDialog();
            } else if (msg.what == 2) {
                // Back to game
                HtmlDialogHelper.sendCloseHtmlBroadcast(fragmentActivity);
                // The close broadcast goes out before finish, so receivers hear about it while the
                // activity still exists.
                fragmentActivity.finish();
            } else if (msg.what == 3) {
                HtmlFragment.newBuilder()
                        .fragment(HtmlFullScreenFragment.class)
                        .url((String) msg.obj)
                        .start(fragmentActivity, OperateActivity.class);
            } else if (msg.what == 4) {
                // msg.obj is joined as text, so a null number gives "tel:null".
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragmentActivity.startActivity(intent);
            }
        }
    };
    private Message message = null;
    private final FragmentActivity fragmentActivity;
    private final EditText edtQuestion;

    public CustomerServiceJs(FragmentActivity fragmentActivity, EditText edtQuestion) {
        this.fragmentActivity = fragmentActivity;
        this.edtQuestion = edtQuestion;
    }

    private void showFeedbackFullScreenDialog() {
        // Asks ComplaintApi for "complaintAdd", then opens FeedbackFragment with the returned
        // title and with the URL extended by an sdk_version parameter.
        ComplaintApi.request(fragmentActivity, "complaintAdd",
                new ResultCallback<ComplaintApi.ComplaintInfo>() {
                    @Override
                    public void onResult(AlResult<ComplaintApi.ComplaintInfo> result) {
                        ComplaintApi.ComplaintInfo complaintInfo = result.data();
                        HtmlFragment.newBuilder()
                                .fragment(FeedbackFragment.class)
                                .title(complaintInfo.title)
                                .url(UrlParams.appendParam(complaintInfo.url, "sdk_version=" + OperateSession.getVersion()))
                                .start(fragmentActivity, OperateActivity.class);
                    }
                });
    }

    @JavascriptInterface
    public void inputQuestion() {
        // Each call needs a fresh Message, because a Message already in the queue cannot be sent a
        // second time.
        Message message = new Message();
        this.message = message;
        message.what = 0;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startFeedback() {
        Message message = new Message();
        this.message = message;
        message.what = 1;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void backToGame() {
        Message message = new Message();
        this.message = message;
        message.what = 2;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startPage(String url) {
        Message message = new Message();
        this.message = message;
        message.what = 3;
        message.obj = url;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void makePhone(String phoneNum) {
        Message message = new Message();
        this.message = message;
        message.what = 4;
        message.obj = phoneNum;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public String device() {
        return OperateSession.getInstance().getDeviceInfo();
    }

    /**
     * Called by the handler for code 0. It makes the box focusable, focuses it and asks the input
     * method to show the keyboard.
     */
    void showSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }

        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        // The cursor goes to the end so that new typing continues the existing text.
        edtQuestion.setSelection(edtQuestion.length());
        InputMethodManager inputMethodManager = (InputMethodManager) edtQuestion.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(edtQuestion, 0);
        }
    }

    /**
     * Called after a send and on touches while keyboardShown is set. It closes the keyboard
     * through the box's window token and moves the cursor back to the start.
     */
    void hideSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) edtQuestion.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        edtQuestion.setSelection(0);
    }
}
