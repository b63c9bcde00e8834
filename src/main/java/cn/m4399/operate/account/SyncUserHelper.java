/*
 * Offers the user a dialog to sync the game account's nickname and avatar, and returns the
 * resulting UserModel through a callback. syncGameUser posts the session state and the device
 * value for the user's uid to the sync endpoint. SyncUserDialog shows the texts from the
 * OauthModel's SyncUiModel. Its positive button runs the sync, while the close icon first asks for
 * confirmation and, once confirmed, returns the existing user model as a success without syncing.
 * showSyncDialog creates the dialog and shows it.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 同步头像昵称相关功能。
 */
class SyncUserHelper {
    private static final String SYNC_USER_URL = "https://m.examplesdkapi.example/openapiv2/oauth-syncGameUser.html";

    /**
     * The callback is handed straight to the request, so it receives the response parsed as a
     * UserModel.
     */
    static void syncGameUser(UserModel userModel, ResultCallback<UserModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("state", userModel.state);
        params.put("device", OperateSession.getInstance().getDeviceValue(userModel.uid));
        NetworkRequest.post().setUrl(SYNC_USER_URL)
                .addBodyParams(params).executeAsync(UserModel.class, callback);
    }

    // 同步用户昵称和头像弹框
    static class SyncUserDialog extends ActionDialog {
        /**
         * Source of the dialog texts and of the user model that is either synced or returned
         * unchanged.
         */
        private final OauthModel model;
        /**
         * Receives either the sync result or, after a confirmed close, the unsynced user model.
         */
        private final ResultCallback<UserModel> callback;

        SyncUserDialog(final Activity activity,
                       final OauthModel model,
                       final ResultCallback<UserModel> callback) {
            // The button label is HTML rendered with Html.fromHtml. The dialog stays open until
            // the sync request answers, and it is dismissed just before the result is passed on,
            // whether the sync succeeded or not.
            super(activity, new AbsDialog.Params().setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_sync_user_dialog"))
                    .setPositiveButton(Html.fromHtml(model.syncUiModel.buttonName),
                            new OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface di, int which) {
                                    syncGameUser(model.userModel,
                                            new ResultCallback<UserModel>() {
                                                @Override
                                                public void onResult(AlResult<UserModel> result) {
                                                    di.dismiss();
                                                    callback.onResult(result);
                                                }
                                            });
                                }
                            }));
            // Touches outside the dialog do not close it, which leaves the sync button and the
            // confirmed close as the ways out.
            setCanceledOnTouchOutside(false);
            this.model = model;
            this.callback = callback;
            // Set so that confirmSync can attach its ConfirmDialog to the same activity.
            setOwnerActivity(activity);
        }

        /**
         * The positive slot carries the cancel label and closes only the confirmation, keeping the
         * sync dialog open. The negative slot carries the confirm label and closes both dialogs.
         */
        private void confirmSync() {
            new ConfirmDialog(getOwnerActivity(), new AbsDialog.Params()
                    .setPositiveButton(ResourceUtils.getStringId("m4399_action_cancel"),
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(ResourceUtils.getStringId("m4399_ope_confirm"),
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    di.dismiss();
                                    dismiss(); // 确定后, 此框也关闭
                                    // Return the model without sync user information.
                                    callback.onResult(new AlResult<>(AlResult.OK, model.userModel));
                                }
                            })
                    .setTitleRes(ResourceUtils.getStringId("m4399_ope_account_sync_user_tip"))).show();
        }

        @Override
        protected void initView() {
            // Title and content are drawn with AlignTextView, each with its own colour and the
            // numeric spacing and size values passed here. Account and nickname are HTML rendered
            // by Html.fromHtml.
            OauthModel.SyncUiModel uiModel = model.syncUiModel;

            AlignTextView title = (AlignTextView) findViewById(
                    ResourceUtils.getIdByName("m4399_ope_id_atv_title"));
            title.bindContent(uiModel.title, ResourceUtils.getColorId("m4399_ope_color_333333"), 6f, 16);

            AlignTextView content = (AlignTextView) findViewById(
                    ResourceUtils.getIdByName("m4399_ope_id_atv_content"));
            content.bindContent(uiModel.content, ResourceUtils.getColorId("m4399_ope_color_666666"), 3f, 14);

            setText(ResourceUtils.getIdByName("m4399_ope_id_tv_account"), Html.fromHtml(uiModel.account));
            setText(ResourceUtils.getIdByName("m4399_ope_id_tv_nick"), Html.fromHtml(uiModel.nickname));

            // The close icon does not close the dialog directly; it opens the confirmation built
            // by confirmSync.
            setOnClick(ResourceUtils.getIdByName("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSync();
                }
            });
        }
    }

    // 同步用户昵称/头像给调用方
    void showSyncDialog(Activity activity, OauthModel model,
                        ResultCallback<UserModel> callback) {
        // Each call builds a new dialog on the given activity and shows it.
        new SyncUserDialog(activity, model, callback).show();
    }
}
