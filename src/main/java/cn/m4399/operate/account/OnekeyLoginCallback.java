/*
 * Carries the state of one quick-login attempt between LoginManager, QuickLoginManager and the
 * later callbacks. When the quick-login switch check succeeds, it fetches the quick-login accounts
 * through OnekeyResultCallback. Otherwise it falls back to validating and opening the web login
 * page with the same dialog and requester.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class OnekeyLoginCallback implements ResultCallback<Void> {
    final LoginManager loginManager;
    final QuickLoginManager quickLogin;
    final Activity activity;
    final Dialog dialog;
    final OauthModel model;
    final OauthRequester requester;

    OnekeyLoginCallback(LoginManager loginManager, QuickLoginManager quickLogin,
            Activity activity, Dialog dialog, OauthModel model, OauthRequester requester) {
        this.loginManager = loginManager;
        this.quickLogin = quickLogin;
        this.activity = activity;
        this.dialog = dialog;
        this.model = model;
        this.requester = requester;
    }

    /**
     * Each listener opens the given url as a web login page; it is used for the two links on the
     * quick-login screen.
     */
    View.OnClickListener createClickListener(String url) {
        return new WebLoginClickListener(this, url);
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            quickLogin.fetchOnekeyAccounts(new OnekeyResultCallback(this));
        } else {
            loginManager.validateAndOpenWeb(activity, dialog,
                    model.webMainUrl, model.webBackupUrl, requester);
        }
    }
}
