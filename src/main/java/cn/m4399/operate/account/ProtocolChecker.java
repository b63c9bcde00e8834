/*
 * Decides whether the user must accept a changed protocol before logging in. checkAgreement
 * compares the protocol saved at the last choice with the one in the login config; when they match
 * it answers OK at once. Otherwise it asks the notice endpoint and, if a notice comes back, shows
 * ProtocolDialog, whose buttons run the server-named actions. The saved protocol and the
 * need-agree flag are shared through Preferences with AgreementDialog, which writes the same keys.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProtocolChecker {
    private static final String PROTOCOL_NOTICE_URL = "https://api.sdk-host.example/openapiv2/protocol-notice.html";

    /**
     * Set to true whenever a ProtocolDialog or AgreementDialog is created, and set back to false
     * only by an ok choice.
     */
    public static final String NEED_AGREE_KEY = "key_need_agree";
    /**
     * Holds the protocol that was current at the last ok or cancel choice.
     */
    static final String AUTH_PROTOCOL_KEY = "key_auth_agreement_protocol";

    /**
     * The callback gets OK when the protocol is unchanged, when the notice request fails, or when
     * the user picks ok. Cancel gives code 1 and kill_process gives code 5.
     */
    static void checkAgreement(final Activity activity, final ResultCallback<Void> callback) {
        ResultCallback<ProtocolNotice> callback1 = new ResultCallback<ProtocolNotice>() {
            @Override
            public void onResult(AlResult<ProtocolNotice> result) {
                if (result.success()) {
                    ProtocolDialog dialog = new ProtocolDialog(activity, result.data(), callback);
                    dialog.show();
                } else {
                    // A failed notice request counts as nothing to agree to, so login continues
                    // without a dialog.
                    callback.onResult(AlResult.OK);
                }
            }
        };

        String lastProtocol = Preferences.getString(AUTH_PROTOCOL_KEY, "");
        String currentProtocol = OperateSession.getInstance().getConfig().login.protocol;
        // An empty saved value always triggers the request, even when the configured protocol is
        // empty too. A saved value that differs from the configured one also triggers it.
        if (!TextUtils.isEmpty(lastProtocol) && lastProtocol.equals(currentProtocol)) {
            callback.onResult(AlResult.OK);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("type", "1");
        // The saved protocol is sent as is, which is empty on first use.
        params.put("protocol", lastProtocol);

        NetworkRequest.post()
                .setUrl(PROTOCOL_NOTICE_URL)
                .addBodyParams(params)
                .executeAsync(ProtocolNotice.class, callback1);
    }

    /**
     * Notice dialog that cannot be cancelled. Its negative button is bound to the first parsed
     * button and its positive button to the second; label clicks in the title or content go to
     * LabelClickHandler.
     */
    private static class ProtocolDialog extends ActionDialog implements ResultCallback<String> {
        private final ProtocolNotice notice;

        private ProtocolDialog(Activity activity,
                               final ProtocolNotice notice,
                               final ResultCallback<Void> callback) {
            super(activity, new Params()
                    .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_atv_confirm_dialog"))
                    .setCancelable2(false)
                    .setNegativeButton(
                            Html.fromHtml(notice.firstName),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleAgreementChoice(notice.firstFunc, dialog, callback);
                                }
                            })
                    .setPositiveButton(
                            Html.fromHtml(notice.secondName),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleAgreementChoice(notice.secondFunc, dialog, callback);
                                }
                            })
                    .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium")));
            setOwnerActivity(activity);

            this.notice = notice;

            // Set on creation, so a dialog left without a choice keeps the flag true.
            Preferences.putBoolean2(NEED_AGREE_KEY, true);
        }

        @Override
        protected void initView() {
            AlignTextView title = (AlignTextView) findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_title"));
            AlignTextView content = (AlignTextView) findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_content"));

            title.bindContent(notice.title, ResourceUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
            content.bindContent(notice.content, ResourceUtils.getColorId("m4399_ope_color_666666"), 2.0f, 14);
            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
        }

        @Override
        public void onResult(AlResult<String> result) {
            LabelClickHandler.handle(getOwnerActivity(), ProtocolDialog.this, result.data());
        }

        /**
         * Ok stores the protocol and clears the flag. Cancel stores the protocol but keeps the
         * flag, so the next checkAgreement answers OK without a dialog. Kill_process only reports
         * code 5. An unknown action leaves the dialog open and calls no callback.
         */
        private static void handleAgreementChoice(String action,
                                                  DialogInterface dialog,
                                                  ResultCallback<Void> callback) {
            switch (action) {
                case "kill_process":
                    dialog.dismiss();
                    callback.onResult(
                            new AlResult<Void>(5,
                                    false,
                                    ResourceUtils.getStringId("m4399_ope_quit_game")));
                    break;
                case "ok":
                    dialog.dismiss();
                    Preferences.putString4(AUTH_PROTOCOL_KEY,
                            OperateSession.getInstance().getConfig().login.protocol);
                    Preferences.putBoolean2(NEED_AGREE_KEY, false);
                    callback.onResult(AlResult.OK);
                    break;
                case "cancel":
                    dialog.dismiss();
                    Preferences.putString4(AUTH_PROTOCOL_KEY,
                            OperateSession.getInstance().getConfig().login.protocol);
                    callback.onResult(new AlResult<Void>(1,
                            false,
                            ResourceUtils.getStringId("m4399_ope_account_login_disagreement")));
                    break;
            }
        }
    }

    /**
     * Parses the notice response; isSuccess accepts only code 200 with a non-empty result. Button
     * names start as empty strings, so Html.fromHtml gets a value even when buttons are missing.
     */
    private static class ProtocolNotice implements ResponseParser {
        private String secondFunc;
        private String firstFunc;
        private String content;
        private String title;

        private String secondName = "";
        private String firstName = "";

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            return new JsonChecker().equalsTo(200, "code").notEmpty("result").check(result);
        }

        @Override
        public void parse(JSONObject dataJson) {
            title = dataJson.optString("title");
            content = dataJson.optString("content");
            JSONArray buttons = dataJson.optJSONArray("buttons");

            // Two or more buttons fill the first and second slots from entries 0 and 1, and the
            // rest are ignored. A single button goes into the second slot, which the dialog binds
            // to its positive button, and the first name stays empty. No array leaves both names
            // empty and both funcs null.
            if (buttons != null) {
                if (buttons.length() > 1) {
                    JSONObject first = buttons.optJSONObject(0);
                    JSONObject second = buttons.optJSONObject(1);
                    firstName = first.optString("name");
                    firstFunc = first.optString("func");
                    secondName = second.optString("name");
                    secondFunc = second.optString("func");
                } else if (buttons.length() > 0) {
                    JSONObject first = buttons.optJSONObject(0);
                    secondName = first.optString("name");
                    secondFunc = first.optString("func");
                }
            }
        }
    }
}
