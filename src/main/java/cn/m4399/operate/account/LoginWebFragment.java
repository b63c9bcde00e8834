/*
 * Runs the web login page and finishes the login natively. setupWebView loads the entry page with
 * two interceptors. The OAuth callback URL is taken over and fetched by requestOauth, and URLs
 * containing a fixed marker open in a full-screen fragment. The OauthModel reply goes to
 * onLoginFailed or onOauthResult. A reply that needs verification shows a captcha dialog and
 * repeats the request through requestCaptchaLogin, which loops back into onOauthResult. The
 * success and failure handlers both dismiss the shared progressDialog, close the activity and hand
 * the result to LoginManager. A JavaScript bridge lets the page launch the game box, whose reply
 * returns through onActivityResult.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.ComponentInitializer;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebPageListener;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.File;

/**
 * Web login page. The OAuth callback url is intercepted and the login
 * is finished natively, with the game box as another login option.
 */
public class LoginWebFragment extends HtmlFragment {
    /**
     * Matched as a prefix, so any URL starting with it, query included, is handled by requestOauth
     * instead of the WebView.
     */
    private final static String OAUTH_CALLBACK_URL = "https://m.oauth-api.example/openapi/oauth-callback.html";
    /**
     * Created only in requestOauth; the captcha retry and every later handler reuse that same
     * instance.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in isReady, so the bridge and onActivityResult depend on isReady having run.
     */
    private GameBoxLogin oauthHelper;
    /**
     * Read from the arguments in isReady and handed to GameBoxLogin when the page asks for the
     * game box.
     */
    private String oauthAction;

    /**
     * JavaScript bridge for WeChat and game box login.
     */
    @Keep
    public class WechatSupport {
        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Returns the numeric download status of the URL for the game box package, the same
            // status BoxDownloader switches on.
            return ComponentInitializer.checkUrl(url, "com.m4399.gamecenter").getStatus();
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // Called from page script and relies on oauthHelper and oauthAction set in isReady.
            oauthHelper.launchGameBox(LoginWebFragment.this, oauthAction);
        }

        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return PackageUtils.isWeChatInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return PackageUtils.isGameCenterInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            // Does nothing when the host activity is no longer alive.
            if (PackageUtils.isActivityAlive(getActivity())) {
                Runnable downloadGameCenterCmd = new Runnable() {
                    @Override
                    public void run() {
                        OperateSession session = OperateSession.getInstance();
                        new ComponentInitializer().downloadPackage(session.getConfig().gamebox.downloadUrl,
                                "com.m4399.gamecenter");
                    }
                };
                // JavaScript bridge methods are not called on the UI thread, so the download is
                // posted to it.
                getActivity().runOnUiThread(downloadGameCenterCmd);
            }
        }
    }

    /**
     * Handles downloads started from the page. startDownload pairs the file key with the fixed
     * game box package, and onTaskReady chooses an action from that URL's status.
     */
    private static class BoxDownloader extends ComponentInitializer {
        @Override
        public void startDownload(String fileKey) {
            super.downloadPackage(fileKey, "com.m4399.gamecenter");
        }

        @Override
        protected void onTaskReady(DownloadTask task) {
            // Status 0 only logs and 2 only shows a toast. Status 8 installs the file if it still
            // exists, and otherwise restarts the download. Any other status starts the task.
            switch (ComponentInitializer.checkUrl(task.getUrl(), "com.m4399.gamecenter").getStatus()) {
                case 0:
                    Logger.debug("game box already download and use it");
                    break;

                // Download running.
                case 2:
                    ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_download_toast_running"));
                    break;

                // Download finished.
                case 8:
                    // A finished task whose file is gone is downloaded again rather than
                    // installed.
                    if (new File(task.getFilePath()).exists()) {
                        // A false return from the install shows the open-file toast instead of the
                        // success toast.
                        if (AppUtils.installApkPath(task.getFilePath())) {
                            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_download_toast_success"));
                        } else {
                            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_download_toast_open_file"));
                        }
                    } else {
                        ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_download_toast_pending"));
                        task.start();
                    }

                    break;

                default:
                    task.start();
                    ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_download_toast_pending"));
                    break;
            }
        }
    }

    private void setupWebView() {
        // Calling this again reloads the entry page with both interceptors; onOauthResult does so
        // when the captcha is cancelled.
        webView.loadEntry(entryUrl, new WebPageListener() {
            @Override
            public void onLoadError(String url, String description) {
                LoginWebFragment.super.onLoadError(url, description);

                // The base class handles the load error first, then the failure is reported with
                // the URL, user agent and description.
                new ErrorReporter().setAction("login.web.load_url")
                        .setUrl(url)
                        .setUserAgent(webView.getUserAgent())
                        .setErrorResponse(description)
                        .report();
            }
        }, new UrlInterceptor() {
            // Intercept the oauth2 callback url.
            @Override
            public boolean matches(String url) {
                return url.startsWith(OAUTH_CALLBACK_URL);
            }

            @Override
            public boolean intercept(WebView view, final String url) {
                // Start the login request to server.
                requestOauth(url);
                return true;
            }
        }, new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                return url.contains("sdk_54kf");
            }

            @Override
            public boolean intercept(WebView view, String url) {
                // Opens the URL in a separate full-screen fragment on OperateActivity and returns
                // false, unlike the callback interceptor, which returns true.
                HtmlFullScreenFragment54.newBuilder()
                        .url(url)
                        .start(getActivity(), OperateActivity.class);

                return false;
            }
        });
    }

    /**
     * Send a network request to oauth online, in order to authrize
     *
     * @param requestUrl server api
     */
    private void requestOauth(String requestUrl) {
        // Start the progress bar.
        progressDialog = new ProgressDialog(getActivity(), ResourceUtils.getStringId("m4399_ope_loading"));
        // Stays up across any captcha retries. It is dismissed by the success or failure handler,
        // or when the captcha is cancelled.
        progressDialog.show();

        // Generate the network request.
        NetworkRequest.get()
                .setUrl(requestUrl)
                .executeAsync(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> loginResult) {
                        // Failed results go to onLoginFailed; the rest, including replies that ask
                        // for verification, go to onOauthResult.
                        if (!loginResult.success()) {
                            onLoginFailed(requestUrl, loginResult);
                        } else {
                            onOauthResult(requestUrl, loginResult);
                        }
                    }
                });
    }

    /**
     * Handles the login result, shows the captcha dialog when a verification is needed.
     *
     * @param loginUrl    The uri of login request.
     * @param loginResult The login result, contains check code, user model and user message.
     */
    private void onOauthResult(final String loginUrl, AlResult<OauthModel> loginResult) {
        OauthModel oauthModel = loginResult.data();
        // needVerify holds for codes 101, 103 and 104. Any other accepted code, the sync codes and
        // 607/608 included, is delivered as a success.
        if (oauthModel.needVerify()) {
            VerifyDialogLauncher dialogLauncher = new VerifyDialogLauncher();
            dialogLauncher.show(getActivity(), oauthModel.verifyModel, "", new ResultCallback<ChainedMap<String, String>>() {
                @Override
                public void onResult(AlResult<ChainedMap<String, String>> verifyResult) {
                    // A cancel is told apart only by matching the message text against the
                    // cancelled string resource. A verify failure with any other message is still
                    // delivered through onLoginSucceeded, which finishes the activity.
                    if (verifyResult.success()) {
                        // Use the validated captcha data, re-login.
                        requestCaptchaLogin(loginUrl, verifyResult.data());
                    } else if (ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_verify_cancelled"))
                            .equals(verifyResult.message())) {
                        // User cancel captcha, reload the webview.
                        setupWebView();
                        // No handler will run after a cancel, so the progress dialog is dismissed
                        // here and the user continues on the reloaded page.
                        progressDialog.dismiss();
                    } else {
                        // Other outcomes, deliver the result.
                        onLoginSucceeded(new AlResult<OauthModel>(verifyResult));
                    }
                }
            });
        } else {
            // Quick login is disabled only on this direct path, after the result has been handed
            // over; a login that went through the captcha never reaches this line.
            onLoginSucceeded(loginResult);
            LoginManager.getInstance().disableQuickLogin();
        }
    }

    /**
     * Relaunch the login api with the verified captcha.
     *
     * @param loginUrl   Login api.
     * @param verifyData The verified captcha data.
     */
    private void requestCaptchaLogin(final String loginUrl, ChainedMap<String, String> verifyData) {
        // Build the request.
        NetworkRequest.get()
                .setUrl(loginUrl)
                .addQueryParam("captcha", verifyData.jsonfy())
                // Then, execute the request.
                .executeAsync(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> loginResult) {
                        // Splits results the same way as requestOauth, with the verified captcha
                        // map added as a JSON query parameter. A reply that asks for verification
                        // again opens another captcha dialog, and the loop ends on failure,
                        // success or cancel.
                        if (!loginResult.success()) {
                            onLoginFailed(loginUrl, loginResult);
                        } else {
                            onOauthResult(loginUrl, loginResult);
                        }
                    }
                });
    }

    private void onLoginSucceeded(AlResult<OauthModel> loginResult) {
        // Dismisses the dialog created in requestOauth, so this handler is reached only after that
        // request.
        progressDialog.dismiss();

        // Save the user's login type.
        OauthModel oauthModel = loginResult.data();
        UserModel user;
        // The login type is stored only when the result carries an OauthModel with a user model;
        // otherwise nothing is stored, but the result is still delivered.
        if (null != oauthModel && null != (user = oauthModel.userModel)) {
            Preferences.putString4("key_login_type", user.accountType);
        }

        // The activity is closed before LoginManager gets the result; onLoginFailed uses the
        // reverse order.
        finishActivity();
        LoginManager.getInstance().handleOauthResult(loginResult);
    }

    private void onLoginFailed(String url, AlResult<OauthModel> loginResult) {
        progressDialog.dismiss();

        // Each failed reply is reported with its URL, status code and message before it is
        // delivered.
        new ErrorReporter().setAction("login.web.calllback")
                .setUrl(url)
                .setStatusCode(loginResult.code())
                .setErrorResponse(loginResult.message())
                .report();

        LoginManager.getInstance().handleOauthResult(loginResult);

        finishActivity();
    }

    @Override
    public boolean interceptBack() {
        // Go back in the page history; when that is not possible, close
        // and report the login as cancelled.
        if (!webView.tryGoBack(entryUrl)) {
            finishActivity();
            LoginManager.getInstance().handleOauthResult(new AlResult<OauthModel>(
                    18, false, ResourceUtils.getStringId("m4399_ope_account_login_user_cancelled")));
        }
        // Back is always consumed, whether the page went back or the login was cancelled.
        return true;
    }

    @Override
    protected boolean isReady() {
        // getArguments must be non-null here; the action falls back to the default when the key is
        // absent.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                "com.m4399.gamecenter.action.OAUTH");
        oauthHelper = new GameBoxLogin();
        return super.isReady();
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        // Bridge for WeChat and game box login from the page.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");

        // Downloads from the page go through the game box downloader.
        webView.setDownloader(new BoxDownloader());

        // Interceptors are registered only after the bridge and downloader are attached.
        setupWebView();

        NotchHelper.applyToActivity(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A game box launched through the bridge returns here and is handled by the same
        // oauthHelper.
        oauthHelper.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }
}
