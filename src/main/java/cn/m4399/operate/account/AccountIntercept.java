/*
 * Shows a login intercept dialog when the session config enables it. requestIntercept posts the
 * device info, the current user's state and a fixed key to a label endpoint. InterceptModel reads
 * the title, content and first button from the reply, and InterceptDialog is built from that
 * result. When the request fails, each text falls back to a local string resource, so a dialog is
 * shown either way. The positive button starts the account authorization only while the network is
 * up, and the dialog watches LoginManager to close itself once a login update arrives.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountIntercept {
    /**
     * requestIntercept posts its form to this URL.
     */
    private static final String LABEL_INDEX_URL = "https://m.oauth-api.example/openapiv2/label-index.html";

    /**
     * Starts the account authorization from the intercept dialog.
     *
     * @param activity Activity to start from.
     */
    private static void syncAccount(Activity activity) {
        // Reached only from the intercept dialog's positive button, after its network check.
        AccountApi.authorizeWithAgreement(activity, 10, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {

            }
        });
    }

    /**
     * Shows the login intercept dialog when it is enabled in the config,
     * with the texts from {@link InterceptModel} or local defaults.
     *
     * @param activity The activity that hosts the dialog.
     */
    public static void showIntercept(final Activity activity) {
        // When showIntercept is off, neither the network call nor the dialog happens.
        if (OperateSession.getInstance().getConfig().account.showIntercept) {
            requestIntercept(new ResultCallback<InterceptModel>() {
                @Override
                public void onResult(AlResult<InterceptModel> result) {
                    // Runs for a failed result too; InterceptDialog then uses string resources for
                    // every text.
                    new InterceptDialog(activity, result).show();
                }
            });
        }
    }

    /**
     * The network layer fills this model: isSuccess gates the reply, then parse reads the fields.
     * buttonName and buttonFunc stay null when there is no buttons array or its first entry is not
     * an object.
     */
    private static class InterceptModel implements ResponseParser {
        String content;
        String title;
        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int protocolCode, JSONObject data) {
            // The protocolCode argument is ignored; only the body's code field being 200 and a
            // non-empty result field decide.
            return new JsonChecker().equalsTo(200, "code")
                    .notEmpty("result")
                    .check(data);
        }

        @Override
        public void parse(JSONObject data) {
            content = data.optString("content");
            title = data.optString("title");

            // Only the first button entry is read and any further entries are ignored. Missing
            // content or title become empty strings through optString, not null.
            JSONArray buttons = data.optJSONArray("buttons");
            JSONObject actionButton;
            if (null != buttons && null != (actionButton = buttons.optJSONObject(0))) {
                buttonName = actionButton.optString("name");
                buttonFunc = actionButton.optString("func");
            }
        }
    }

    /**
     * Registers itself as a LoginManager observer when constructed and unregisters in dismiss.
     * Every way of closing it should therefore go through dismiss.
     */
    private static class InterceptDialog extends ConfirmDialog implements Observer {

        private InterceptDialog(Activity activity, AlResult<InterceptModel> interceptResult) {
            super(activity, buildParams(activity, interceptResult), buildContent(interceptResult));
            LoginManager.getInstance().addObserver(this);
        }

        private static AbsDialog.Params buildParams(final Activity activity, AlResult<InterceptModel> interceptResult) {
            // Each text comes from the server only when the request succeeded; otherwise the
            // matching string resource is used.
            return new AbsDialog.Params().setTitle2(interceptResult.success()
                    ? interceptResult.data().title
                    : ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_account_intercept_dialog_title")))
                    .setPositiveButton(interceptResult.success()
                            ? interceptResult.data().buttonName
                            : ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_account_intercept_dialog_action")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The network is checked at click time, not when the dialog is built.
                            if (PackageUtils.isNetworkAvailable()) {
                                syncAccount(activity);
                            } else {
                                ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_network_error_no_connection"));
                            }
                        }
                    });
        }

        private static String buildContent(AlResult<InterceptModel> interceptResult) {
            return interceptResult.success() ? interceptResult.data().content
                    : ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_account_intercept_dialog_content"));
        }

        @Override
        public void dismiss() {
            // Unregistering comes before super.dismiss, so the observer is dropped even when the
            // dismiss throws. That Throwable is swallowed and never reaches the caller.
            LoginManager.getInstance().deleteObserver(this);
            try {
                super.dismiss();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Arguments that are not a UserModel are ignored. For example, an invalid UserModel
            // still closes the dialog when closeInterceptOnLogin is true, and leaves it open when
            // that flag is false.
            if (arg instanceof UserModel && (((UserModel) arg).isValid()
                    || OperateSession.getInstance().getConfig().account.closeInterceptOnLogin)) {
                dismiss();
            }
        }
    }

    /**
     * @param callback see {@link InterceptModel}.
     */
    private static void requestIntercept(ResultCallback<InterceptModel> callback) {
        // state is read from the session's current user model at call time, so it reflects whoever
        // is logged in when the request is made.
        Map<String, Object> params = new HashMap<>();
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("state", OperateSession.getInstance().getUserModel().state);
        // The same fixed key is sent with every intercept request.
        params.put("key", "sdk_login_popup");

        NetworkRequest.post()
                .setUrl(LABEL_INDEX_URL)
                .addBodyParams(params)
                .executeAsync(InterceptModel.class, callback);
    }
}
