/*
 * Fetches a dialog configuration from a label index endpoint and drives the guest verification
 * dialogs from it. requestLabelIndex posts the device info, the user state and a key, and passes
 * on only replies with code 200; any other reply shows its message as a toast. showAuthFlow
 * chooses the manual check flow or the default guest flow from the reply's type. Each flow
 * registers a session-wide void callback before showing its dialog and clears it when that dialog
 * is dismissed. requestConfirm posts to the same endpoint with another key and hands back the
 * reply unfiltered.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.GuestAuthConfig;
import cn.m4399.operate.ManualCheckPopup;
import cn.m4399.operate.UnderAgeTipInfo;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

public class AuthFlow {
    /**
     * Both requests post here and differ only in the key field and the response type they parse.
     */
    private static final String labelIndexUrl = "https://m.sdkapi.example/openapiv2/label-index.html";

    /**
     * 展示游客验证框
     *
     * @param activity 当前 Activity
     */
    public static void showAuthDialog(final Activity activity) {
        // A reply without success shows nothing here, because non-200 replies were already toasted
        // in requestLabelIndex; this dialog gets only a close action, with no account or
        // completion listener.
        requestLabelIndex(new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                if (result.success()) {
                    // 构建验证框
                    GuestAuthConfig model = new GuestAuthConfig();
                    model.parse(result.data().getData());

                    GuestAuthDialog guestDialog = new GuestAuthDialog(activity, model);
                    guestDialog.setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guestDialog.dismiss();
                        }
                    });
                    guestDialog.show();
                }
            }
        });
    }

    /**
     * 展示用户是人工验证页或实名验证页
     *
     * @param activity 当前Activity
     * @param dialog   实名弹窗
     * @param callback 回调
     */
    public static void showAuthFlow(final Activity activity, final AgaDialog dialog, final ResultCallback<Void> callback) {
        // The given AgaDialog stays open under the default flow, but it is closed before the
        // manual check flow, which shows it again on cancel.
        requestLabelIndex(new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                if (result.success()) {
                    // 4：人工核实
                    if (result.data().getData().optInt("type") == 4) {
                        dialog.dismiss();
                        showForeignFlow(activity, dialog, result, callback);
                    } else {
                        showDefaultFlow(activity, dialog, result, callback);
                    }
                }
            }
        });
    }

    // 人工核实
    private static void showForeignFlow(final Activity activity, final AgaDialog dialog, AlResult<ExchangeResponse> result, final ResultCallback<Void> callback) {
        ManualCheckPopup model = new ManualCheckPopup();
        model.parse(result.data().getData());

        final AuthManualCheckDialog manualDialog = new AuthManualCheckDialog(activity, model);
        // The close button cancels rather than dismisses, so the cancel listener below runs and
        // the real-name dialog comes back; a dismiss after login skips that listener and leaves it
        // closed.
        manualDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualDialog.cancel();
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 登陆
                loginAndDismiss(activity, manualDialog, callback);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog2) {
                // Showing a dialog can throw once its activity is gone, so the error is only
                // printed.
                try {
                    // 重新打开实名页面
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The session holds this callback only while the dialog exists: it is registered before
        // show and set back to null in the dismiss listener.
        OperateSession.getInstance().setVoidCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // 登录成功后关闭本页面
                manualDialog.dismiss();
            }
        });
        manualDialog.show();

        // The listener's parameter shadows the outer dialog, so the AgaDialog is not touched here.
        manualDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 清除登陆回调
                OperateSession.getInstance().setVoidCallback(null);
            }
        });
    }

    /**
     * 展示游客实名验证框
     *
     * @param activity 当前 Activity
     * @param dialog   实名弹窗
     * @param result   请求结果
     * @param callback 回调
     */
    private static void showDefaultFlow(final Activity activity, final AgaDialog dialog, final AlResult<ExchangeResponse> result, final ResultCallback<Void> callback) {
        GuestAuthConfig model = new GuestAuthConfig();
        model.parse(result.data().getData());

        final GuestAuthDialog guestDialog = new GuestAuthDialog(activity, model);
        // Closing dismisses only the guest dialog and leaves the real-name dialog open, while the
        // completion callback and the session callback close both.
        guestDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guestDialog.dismiss();
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the guest dialog is passed, so loginAndDismiss closes just that one before
                // reporting OK to the caller.
                loginAndDismiss(activity, guestDialog, callback);
            }
        }).setCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                guestDialog.dismiss();
                dialog.dismiss();
            }
        });
        OperateSession.getInstance().setVoidCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // 登录成功后关闭本页面
                guestDialog.dismiss();
                dialog.dismiss();
            }
        });

        guestDialog.show();

        // Every way this dialog goes away, whether close, completion or login, ends here and
        // clears the session callback.
        guestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 清除登陆回调
                OperateSession.getInstance().setVoidCallback(null);
            }
        });
    }

    /**
     * Posts device info, the current user's state and a fixed key, then parses the reply as an
     * ExchangeResponse asynchronously.
     */
    private static void requestLabelIndex(final ResultCallback<ExchangeResponse> callback) {
        // 请求数据
        final Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("device", OperateSession.getInstance().getDeviceInfo());
        bodyParams.put("state", OperateSession.getInstance().getUserModel().state);
        bodyParams.put("key", "sdk_smrz_window_v2");

        NetworkRequest request = NetworkRequest.post().setUrl(labelIndexUrl).addBodyParams(bodyParams);
        ResultCallback<ExchangeResponse> back = new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                // Any other code shows the reply message as a toast and never calls the caller, so
                // no dialog opens from it.
                if (result.code() == 200) {
                    callback.onResult(result);
                } else {
                    ActivityUtils.showToast(result.message());
                }
            }
        };
        request.executeAsync(ExchangeResponse.class, back);
    }

    // 登陆成功后关闭验证框
    private static void loginAndDismiss(final Activity activity, final DialogInterface dialog, final ResultCallback<Void> callback) {
        // A failed bind does nothing and leaves the dialog open; a successful one closes the
        // dialog first and then reports OK to the callback if there is one.
        AccountApi.bindWithAgreement(activity, 21, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onResult(AlResult.OK);
                    }
                }
            }
        });
    }

    /**
     * Uses the same body as requestLabelIndex with a different key, parses the reply as
     * UnderAgeTipInfo and forwards it whatever its code, so the caller must check the result
     * itself.
     */
    static void requestConfirm(final ResultCallback<UnderAgeTipInfo> callback) {
        // 请求数据
        final Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("device", OperateSession.getInstance().getDeviceInfo());
        bodyParams.put("state", OperateSession.getInstance().getUserModel().state);
        bodyParams.put("key", "sdk_smrz_window_ok");

        NetworkRequest request = NetworkRequest.post().setUrl(labelIndexUrl).addBodyParams(bodyParams);

        ResultCallback<UnderAgeTipInfo> back = new ResultCallback<UnderAgeTipInfo>() {
            @Override
            public void onResult(AlResult<UnderAgeTipInfo> result) {
                callback.onResult(result);
            }
        };

        request.executeAsync(UnderAgeTipInfo.class, back);
    }
}
