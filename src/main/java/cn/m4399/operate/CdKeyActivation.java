/*
 * Shows a CD-key dialog when the config's activation switch is on, or reports success at once when
 * it is off. The dialog's left button logs a stat and opens the key source picked by the config's
 * open type. The right button posts the trimmed key with the device info. Only a response that
 * succeeds with code 200 closes the dialog and reaches the listener; any other answer writes its
 * message into the error text and leaves the dialog up for another try.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.EditText;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * The CD-key activation of the game (config dujia.activate): a popup that stays until the server
 * accepts a key. The listener hears only of an accepted key, or that activation is switched off.
 */
public class CdKeyActivation {
    private static final String ACTIVATE_URL = "https://m.api.example/openapiv2/dujia-activate.html";

    public interface ActivationListener {
        void onActivated(int code, @NonNull String message);
    }

    public static void start(Activity activity, ActivationListener listener) {
        ConfigModel.DuJiaConfig config = OperateSession.getInstance().getConfig().dujia;
        // With activation off the listener still gets AlResult.SUCCESS, with the off message, so
        // the caller goes on without a dialog.
        if (!config.activateSwitched) {
            listener.onActivated(AlResult.SUCCESS, ResourceUtils.findString("m4399_ope_dujia_activation_off"));
            return;
        }
        new ActivationDialog(activity, config, listener).show();
    }

    /**
     * Falls back to the named string resource when the config leaves the text null or empty; for
     * example, an empty popup title shows the default activation title.
     */
    private static String textOr(String text, String name) {
        return TextUtils.isEmpty(text) ? ResourceUtils.findString(name) : text;
    }

    /**
     * Opens where the config's "get a key" button points (btn_4399game.open_type).
     */
    private static void openKeySource(Activity activity, ConfigModel.DuJiaConfig config) {
        GameBoxLauncher launcher = new GameBoxLauncher();
        // Any open type not matched below, including an unset one, opens activateGetCdkUrl as a
        // web page.
        switch (config.activateGetCdkOpenType) {
            case ConfigModel.DuJiaConfig.BTN_OPEN_TYPE_1:
                launcher.withForum();
                break;
            case ConfigModel.DuJiaConfig.BTN_OPEN_TYPE_2:
                // Tid and forum id must be numeric strings; a non-numeric or null value makes
                // Integer.parseInt throw NumberFormatException before anything opens.
                launcher.withForumPost(Integer.parseInt(config.activateGetCdkTid),
                        Integer.parseInt(config.activateGetCdkForumsId), null);
                break;
            case ConfigModel.DuJiaConfig.BTN_OPEN_TYPE_4:
                launcher.withGiftDetail(config.activateGetCdkGiftId).withHtmlUrl(config.activateGetCdkGiftUrl);
                break;
            case ConfigModel.DuJiaConfig.BTN_OPEN_TYPE_5:
                launcher.withActivityDetail(config.activateGetCdkActivityId, config.activateGetCdkActivityUrl)
                        .withHtmlUrl(config.activateGetCdkActivityUrl);
                break;
            default:
                launcher.withHtmlUrl(config.activateGetCdkUrl);
                break;
        }
        // Every branch ends here, using the button text as the title and showing on the UI thread.
        launcher.withTitle(config.activateGetCdkBtnText).showOnUiThread(activity);
    }

    private static class ActivationDialog extends ActionDialog {
        final ConfigModel.DuJiaConfig config;
        final ActivationListener listener;

        ActivationDialog(final Activity activity, final ConfigModel.DuJiaConfig config, ActivationListener listener) {
            // The positive button is given no listener here; initView binds its click to activate
            // through the view id, so the entered key is read only when it is tapped.
            super(activity, new AbsDialog.Params()
                    .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_dujia_activation_dialog"))
                    .setTitle2(textOr(config.activatePopupTitle, "m4399_ope_dujia_activation_title"))
                    .setNegativeButton(textOr(config.activateGetCdkBtnText, "m4399_ope_dujia_activation_get_key"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DujiaStats.reportEvent(DujiaStats.CDKEY_YXH);
                                    openKeySource(activity, config);
                                }
                            })
                    .setPositiveButton(textOr(config.activateBtnOkText, "m4399_ope_dujia_activation_action"), null));
            this.config = config;
            this.listener = listener;
        }

        @Override
        protected void initView() {
            setText(ResourceUtils.getIdByName("m4399_ope_id_tv_cdkey_label"),
                    textOr(config.activateCodeLabel, "m4399_ope_dujia_activation_label"));
            setText(ResourceUtils.getIdByName("m4399_ope_id_tv_cdkey_tips"), config.activateTips);
            setButtonListener(ResourceUtils.getIdByName("m4399_id_tv_positive"), BUTTON_POSITIVE,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The key is trimmed; an empty field is still posted, and the server's
                            // answer decides.
                            activate(((EditText) findViewById(ResourceUtils.getIdByName("m4399_ope_id_edt_cdkey")))
                                    .getText().toString().trim());
                        }
                    });
        }

        private void activate(String key) {
            DujiaStats.reportEvent(DujiaStats.CDKEY_JH);
            NetworkRequest.post()
                    .setUrl(ACTIVATE_URL)
                    .addBodyParam("device", OperateSession.getInstance().getDeviceInfo())
                    .addBodyParam("cdkey", key)
                    .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                        @Override
                        public void onResult(AlResult<ExchangeResponse> result) {
                            Logger.debugFormat("CD-key activation: %s", result);
                            // Only the server's code 200 activates; any other answer keeps the game locked.
                            if (result.success() && result.code() == 200) {
                                dismiss();
                                // The listener gets AlResult.SUCCESS as the code, not the server's
                                // 200, together with the server's message.
                                listener.onActivated(AlResult.SUCCESS, result.message());
                            } else {
                                // A failed request or another server code shows its message and
                                // keeps the dialog open, so the user can correct the key.
                                setText(ResourceUtils.getIdByName("m4399_ope_id_tv_cdkey_error"), result.message());
                            }
                        }
                    });
        }
    }
}
