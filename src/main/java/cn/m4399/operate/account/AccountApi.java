/*
 * Static entry points for the account flows. Login and bind first fetch an agreement through
 * LoginManager and hand the result to callback objects, which show the agreement dialog before
 * logging in or switching accounts. For a logged-in session, it also reacts to server status codes
 * by closing HTML pages, calling setDebugEnabled(false), and showing a toast or an exit dialog. It
 * checks a server id before storing it on the session's user model, and exposes logout and the
 * current user from OperateSession.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.User;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONArray;

public class AccountApi {
    /**
     * Type codes that this file only passes on to LoginManager and the agreement callbacks; none
     * of them is interpreted here.
     */
    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_BIND = 10;
    public static final int TYPE_SWITCH = 20;
    public static final int TYPE_REBIND = 21;
    public static final int TYPE_UNBIND = 22;
    public static final int TYPE_VERIFY = 23;
    public static final int TYPE_RESET = 24;

    /**
     * Used with String.matches, which must match the whole string, so "12a" fails.
     */
    private static final String NUMERIC_PATTERN = "[0-9]+";

    public static void logout() {
        OperateSession.getInstance().logout();
    }

    /**
     * The activity, type and callback travel inside AgreementLoginCallback. Whether the agreement
     * dialog appears depends on whether fetchLabelIndex reports success.
     */
    public static void authorizeWithAgreement(Activity activity,
                                              int type,
                                              ResultCallback<UserModel> callback) {
        LoginManager.getInstance()
                .fetchLabelIndex(new AgreementLoginCallback(activity, type, callback));
    }

    /**
     * Same as authorizeWithAgreement, except that AgreementBindCallback continues with
     * switchAccount instead of login.
     */
    public static void bindWithAgreement(Activity activity,
                                         int type,
                                         ResultCallback<UserModel> callback) {
        LoginManager.getInstance()
                .fetchLabelIndex(new AgreementBindCallback(activity, type, callback));
    }

    public static void authorizeModel(Activity activity,
                                      UserModel model,
                                      int type,
                                      ResultCallback<UserModel> callback) {
        LoginManager.getInstance().loginWithModel(activity, model, type, callback);
    }

    /**
     * The flag goes unchanged to SessionHelper.logout; handleRestrictedCode calls this with false.
     */
    public static void setDebugEnabled(boolean debugEnabled) {
        SessionHelper.logout(debugEnabled);
    }

    /**
     * Acts only while logged in and only for codes 606 to 609; any other code, or no session, does
     * nothing. The broadcast, session call and toast are posted to the UI thread, whatever thread
     * calls this.
     */
    public static void handleRestrictedCode(final Activity activity, int code, final String message) {
        if (OperateSession.getInstance().isLoggedIn() && (code == 606
                || code == 607
                || code == 608
                || code == 609)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HtmlDialogHelper.sendCloseHtmlBroadcast(activity);
                    setDebugEnabled(false);
                    ActivityUtils.showToast(message);
                }
            });
        }
    }

    public static void handleServerError(final Activity activity,
                                         int code,
                                         final String message,
                                         JSONArray buttons) {
        // Nothing happens unless a session is logged in.
        if (OperateSession.getInstance().isLoggedIn()) {
            // Code 104 first runs the 606 path with an empty toast message. It then shows a
            // confirm dialog titled with the server message; its only button takes its name from
            // the first entry of buttons and exits the app.
            if (code == 104) {
                handleRestrictedCode(activity, 606, "");

                //noinspection ConstantConditions
                AbsDialog dialog = new ConfirmDialog(activity,
                        new AbsDialog.Params()
                                .setTitle2(message)
                                .setPositiveButton(
                                        buttons.optJSONObject(0)
                                                .optString("name"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AppUtils.exitApp(activity);
                                            }
                                        }));
                dialog.show();
            } else {
                // Other codes go to handleRestrictedCode, which ignores anything outside 606 to
                // 609.
                handleRestrictedCode(activity, code, message);
            }
        }
    }

    public static void setServerAddress(String server) {
        // Accepts 1 to 10 digits other than the exact string "0". For example, "12" is stored and
        // "00" passes, while "0", "12a" and the 11-digit "12345678901" show the error toast and
        // leave the model unchanged.
        if (!"0".equals(server) && server.matches(NUMERIC_PATTERN) && server.length() <= 10) {
            OperateSession.getInstance().getUserModel().setServer(server);
        } else {
            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_api_account_server_error"));
        }
    }

    /**
     * Built by calling toUser on the session's user model on each call.
     */
    public static User getCurrentUser() {
        return OperateSession.getInstance().getUserModel().toUser();
    }
}
