/*
 * Logs in through the game center app. launchGameBox starts it for a result with request code 520,
 * and onGameBoxResult, which must receive that activity result, turns the returned intent into a
 * refresh-token login. The refresh token and uid are exchanged through
 * OperateSession.refreshOauth. If the resulting OauthModel asks for verification, a verify dialog
 * collects a captcha and the token is posted again, repeating until no verification is needed.
 * Endings go through finishLogin or handleRefreshFailure, which pass the result to
 * LoginManager.handleOauthResult before finishing the given activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.Map;

class GameBoxLogin {
    /**
     * Online API to refresh token and get usable information.
     */
    private static final String REFRESH_INFO_URL = "https://api.sdk-host.example/openapiv2/oauth-getinfobyrefresh.html";
    /**
     * Key of the oauth action.
     */
    static final String ACTION_OAUTH_KEY = "LoginRelayFragment.KEY_ACTION_OAUTH";
    /**
     * The request code for the game center authentication.
     */
    private static final int GAMEBOX_REQUEST_CODE = 520;

    /**
     * Results with any request code other than 520 are ignored, so every activity result can be
     * forwarded here.
     */
    void onGameBoxResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only the extra keys are logged, the values carry the refresh token.
        Logger.debugFormat("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s",
                requestCode,
                resultCode,
                data == null ? "empty intent"
                        : String.valueOf(data.getExtras() == null ? null : data.getExtras().keySet()));

        if (requestCode == GAMEBOX_REQUEST_CODE) {
            // A RESULT_OK with a null intent falls through to the error report. That path then
            // calls finishLogin with a failure result.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // 1. User authenticated.
                OperateSession.getInstance().setDeviceCode(data.getStringExtra("udid"));
                // Runs after the udid extra has been stored as the session device code, so the
                // exchange starts with it already set.
                handleGameBoxIntent(activity, data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // 2. User cancelled authentication.
                finishLogin(activity,
                        new AlResult<OauthModel>(18,
                                false,
                                ResourceUtils.getStringId("m4399_ope_account_login_user_cancelled")));
            } else {
                // 3. Unknown error.
                new ErrorReporter()
                        .setAction("login.auth.refresh_token")
                        .setIntent(data)
                        .setStatusCode(resultCode)
                        .putParam("game_box_version", AppUtils.fetchGameCenterVersion())
                        .putParam("stage", "parse")
                        .report();
                // The raw result code becomes the failure code: a RESULT_OK with a null intent
                // reports -1, and any other code from the game center passes through as is.
                finishLogin(activity,
                        new AlResult<OauthModel>(resultCode,
                                false,
                                ResourceUtils.getStringId("m4399_ope_game_box_start_error")));
            }
        }
    }

    /**
     * Builds an intent for the given action, restricted to the game center package, carrying the
     * client id, box id, device model, game key, device code as channel, and the current uid. It
     * is started through the fragment, so the result comes back to that fragment with request code
     * 520.
     */
    void launchGameBox(final Fragment master, final String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");
        OperateSession session = OperateSession.getInstance();
        intent.putExtra("client_id", session.getConfig().basic.clientId);
        intent.putExtra("game_id", OperateSession.getInstance().getConfig().gamebox.boxId);
        intent.putExtra("device_id", OperateSession.getInstance().getDeviceModel());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        intent.putExtra("channel", session.getDeviceCode());
        intent.putExtra("uid", session.getUserModel().uid);

        Activity activity = master.getActivity();

        // Only the extra keys are logged, the values carry the game key.
        Logger.debugFormat("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(),
                intent.getExtras().keySet());
        // When isActivityAlive rejects the activity, nothing is launched and LoginManager receives
        // no result; only a debug line is logged.
        if (PackageUtils.isActivityAlive(activity)) {
            // A failure to start, such as no activity matching the intent, shows a toast, reports
            // the intent and exception, and ends the login with AlResult.FAILED.
            try {
                // Start the game center.
                master.startActivityForResult(intent, GAMEBOX_REQUEST_CODE);
                // Applied right after starting, so the game center opens with the SDK's configured
                // animations.
                OperateSdk.Options opts = OperateSdk.getOptions();
                //noinspection ConstantConditions
                activity.overridePendingTransition(opts.enterAnim, opts.exitAnim);
            } catch (Exception e) {
                ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_game_box_start_error"));
                e.printStackTrace();

                new ErrorReporter()
                        .setAction("operate.gamebox.launch_app")
                        .setIntent(intent)
                        .setThrowable(e)
                        .setEntry(activity.getClass().getSimpleName())
                        .report();
                finishLogin(activity, new AlResult<OauthModel>(AlResult.FAILED, false,
                        ResourceUtils.getStringId("m4399_ope_game_box_start_error")));
            }
        } else {
            Logger.debug("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }

    private void handleGameBoxIntent(Activity activity, Intent data) {
        String uid = "";
        // The uid may arrive as a String or a long. Reading a long as a String returns null, so
        // the fallback reads it as a long, and 0 is used if it is absent. With no uid extra at
        // all, uid stays "".
        if (data.hasExtra("uid")) {
            try {
                uid = data.getStringExtra("uid");
                if (uid == null) {
                    uid = String.valueOf(data.getLongExtra("uid", 0));
                }
            } catch (Exception e) {
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        }
        // The account type is saved before the token exchange, so it stays stored even if the
        // exchange later fails.
        Preferences.putString4("key_login_type", data.getStringExtra("account_type"));
        loginWithRefreshToken(activity, data.getStringExtra("refresh_token"), uid);
    }

    /**
     * Success goes to handleOauthResult, which may still ask for verification. Failure is reported
     * with stage refresh and ends the login.
     */
    private void loginWithRefreshToken(final Activity activity,
                                       final String refreshToken,
                                       final String uid) {
        ResultCallback<OauthModel> callback = new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(activity, result, refreshToken, uid);
                } else {
                    handleRefreshFailure(activity, result);
                }
            }
        };

        OperateSession.getInstance().refreshOauth(refreshToken, uid, callback);
    }

    /**
     * Called after the first exchange and again after each captcha retry. needVerify decides
     * between showing the verify dialog and finishing. The verify callback either retries with the
     * captcha or, on failure, ends the login with that failure wrapped as an OauthModel result.
     */
    private void handleOauthResult(final Activity activity,
                                   AlResult<OauthModel> result,
                                   final String refreshToken,
                                   final String uid) {
        final OauthModel model = result.data();
        if (model.needVerify()) {
            ResultCallback<ChainedMap<String, String>> callback = new ResultCallback<ChainedMap<String, String>>() {
                @Override
                public void onResult(AlResult<ChainedMap<String, String>> result1) {
                    if (result1.success()) {
                        refreshOauthWithCaptcha(activity, refreshToken, uid, result1.data());
                    } else {
                        finishLogin(activity, new AlResult<OauthModel>(result1));
                    }
                }
            };
            new VerifyDialogLauncher().show(activity, model.verifyModel, uid, callback);
        } else {
            finishLogin(activity, result);
        }
    }

    /**
     * Unlike the first exchange, this posts straight to REFRESH_INFO_URL with the captcha as JSON,
     * the same refresh token, and the device value for the uid. The response re-enters
     * handleOauthResult, so a further verify request shows the dialog again.
     */
    private void refreshOauthWithCaptcha(final Activity activity,
                                         final String refreshToken,
                                         final String uid,
                                         ChainedMap<String, String> captcha) {
        Map<String, Object> params = new ChainedMap<String, Object>()
                .chain("captcha", captcha.jsonfy())
                .chain("refresh_token", refreshToken)
                .chain("device", OperateSession.getInstance().getDeviceValue(uid));

        NetworkRequest.post()
                .setUrl(REFRESH_INFO_URL)
                .addBodyParams(params)
                .executeAsync(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            handleOauthResult(activity, result, refreshToken, uid);
                        } else {
                            handleRefreshFailure(activity, result);
                        }
                    }
                });
    }

    /**
     * LoginManager receives the result before the activity finishes.
     */
    private void finishLogin(Activity activity, AlResult<OauthModel> result) {
        LoginManager.getInstance().handleOauthResult(result);

        activity.finish();
    }

    /**
     * Reports the failed exchange with stage refresh, where onGameBoxResult uses stage parse, then
     * ends the login the same way as finishLogin.
     */
    private void handleRefreshFailure(Activity activity, AlResult<OauthModel> result) {
        new ErrorReporter()
                .setAction("login.auth.refresh_token")
                .setEntryActivity(activity)
                .setStatusCode(result.code())
                .setErrorResponse(result.message())
                .putParam("game_box_version", AppUtils.fetchGameCenterVersion())
                .putParam("stage", "refresh")
                .report();

        LoginManager.getInstance().handleOauthResult(result);

        activity.finish();
    }
}
