/*
 * Picks and shows the verification UI that matches a parsed VerifyModel. Each type maps to its own
 * dialog. An alert reports failure at once and then shows a confirm dialog whose button may exit
 * the app. Any other type falls back to the SMS form, built with the caller's type string.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class VerifyDialogLauncher {

    /**
     * Built on the session's current activity rather than the one passed to show. The button's
     * func decides the action: "kill_process" stops the anti-cheat component and exits the app,
     * "exit_popup" only closes the dialog, and any other value does nothing here.
     */
    private Dialog buildConfirmDialog(final VerifyModel model) {
        Activity activity = OperateSession.getInstance().getActivity();
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Params()
                .setTitle2(model.content)
                .setPositiveButton(model.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ("kill_process".equals(model.buttonFunc)) {
                            dialog.dismiss();
                            OperateSession.getInstance().getAntiCheat().stop();
                            AppUtils.exitApp(OperateSession.getInstance().getActivity());
                        } else if ("exit_popup".equals(model.buttonFunc)) {
                            dialog.dismiss();
                        }
                    }
                }));

        return dialog;
    }

    public void show(Activity activity,
                     final VerifyModel model,
                     String type,
                     ResultCallback<ChainedMap<String, String>> callback) {
        Dialog window;
        switch (model.type) {
            case VerifyModel.TYPE_CAPTCHA:
                window = new CaptchaVerifyDialog(activity, model.url, callback);
                break;
            case VerifyModel.TYPE_SMS:
                window = new ClickVerifyDialog(activity, model.url, callback);
                break;
            case VerifyModel.TYPE_CONFIRM:
                window = new SmVerifyDialog(activity, model.url, model.abId, callback);
                break;
            case VerifyModel.TYPE_ALERT:
                // The caller learns of the failure, code 104 with the server message, before the
                // alert is shown.
                callback.onResult(new AlResult<ChainedMap<String, String>>(104, false, model.message));
                window = buildConfirmDialog(model);
                break;
            default:
                window = new SmsVerifyDialog(activity, type, callback);
        }
        // Exceptions from show are printed and swallowed, so in that case the launcher itself
        // sends no callback for the non-alert types.
        try {
            window.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
