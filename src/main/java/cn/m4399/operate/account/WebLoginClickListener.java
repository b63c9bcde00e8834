/*
 * Click handler for a quick-login link: it opens the stored url as the web login page, then
 * finishes the clicked view's activity when its context is one.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

class WebLoginClickListener implements View.OnClickListener {
    final OnekeyLoginCallback callback;
    final String url;

    WebLoginClickListener(OnekeyLoginCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        callback.loginManager.openLoginWeb(callback.activity, url);

        // Finish this activity out.
        if (v.getContext() instanceof Activity) {
            ((Activity) v.getContext()).finish();
        }
    }
}
