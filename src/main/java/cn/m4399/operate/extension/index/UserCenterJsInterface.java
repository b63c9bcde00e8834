/*
 * Exposes methods that page JavaScript calls. user, sdk, device, game and gameBox return JSON
 * strings built with JSONStringer from session, config and device state. Action methods post their
 * UI work to the activity with runOnUiThread, because JavaScript-interface calls arrive on a
 * WebView background thread. Window methods work with other dialogs through close broadcasts sent
 * by DialogWindowHelper. Methods that take a JSON argument parse it on the calling thread first,
 * so a malformed string throws JSONException back to the page before anything is posted.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.component.FullscreenImgDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponDelayManager;
import cn.m4399.operate.extension.person.PersonalSettingDialog;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The interface used for communication with native code.
 */
@Keep
public class UserCenterJsInterface {

    /**
     * Supplies the UI thread for posted work and the context for the dialogs, broadcasts and
     * activities started here.
     */
    private final Activity activity;
    /**
     * Only read by openFullscreenImg, to pass the current page URL.
     */
    private final AlWebView alWebView;
    /**
     * The dialog hosting the page: sdk reads its window sizes, and hidePlaceholder hides its
     * placeholder.
     */
    private final Dialog dialog;
    /**
     * Sent back to the page as the "cid" key in sdk().
     */
    private final String cid;
    /**
     * Told OK when the page calls hidePlaceholder.
     */
    private final ResultCallback<Void> listener;

    public UserCenterJsInterface(Activity activity, @NonNull AlWebView wb, Dialog dialog, String cid,
                                 ResultCallback<Void> listener) {
        this.activity = activity;
        this.alWebView = wb;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }

    @JavascriptInterface
    public String user() throws JSONException {
        // Reads the current session user. accountType comes from preferences, with "4399" as the
        // default when nothing is stored.
        UserModel model = OperateSession.getInstance().getUserModel();
        return new JSONStringer()
                .object()
                .key("uid").value(model.uid)
                .key("accessToken").value(model.accessToken)
                .key("state").value(model.state)
                .key("avatar").value(model.avatar)
                .key("nick").value(model.nick)
                .key("name").value(model.name)
                .key("server").value(model.server)
                .key("accountType").value(Preferences.getString("key_login_type", "4399"))
                .key("vipLevel").value(model.level)
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        // Portrait uses a 64 dp margin and a 20 dp close button. Landscape uses 16 dp and 48 dp.
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        int margin = ResourceUtils.dpToPx(portrait ? 64 : 16);
        int closeButtonSize = ResourceUtils.dpToPx(portrait ? 20 : 48);

        JSONStringer stringer = new JSONStringer()
                .object()
                .key("device").value(OperateSession.getInstance().getDeviceInfo())
                .key("versionName").value(AppUtils.getVersionName())
                .key("versionCode").value(AppUtils.getVersionCode())
                .key("ua").value(OperateSdk.getOptions().userAgent)
                .key("screenRecordSwitched").value(true)
                .key("screenRecordSupport").value(false)
                .key("cid").value(cid);

        // The size keys are added only on API 23 and above, so older devices send the page no
        // sizes at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each window dimension is doubled, then converted to dp. width and viceWidth subtract
            // twice the margin: in portrait that is about 128 dp (dpToPx(64)*2 converted back) and
            // in landscape about 32 dp. closeWidth is likewise about 128 or 32, and closeHeight
            // about 40 or 96.
            stringer.key("width").value(
                    ResourceUtils.pxToDp(DialogWindowHelper.getDimension(dialog.getWindow(), "width")*2)
                            - ResourceUtils.pxToDp(margin*2))
                    .key("height").value(ResourceUtils.pxToDp(DialogWindowHelper.getDimension(dialog.getWindow(), "height")*2))
                    .key("mainWidth").value(ResourceUtils.pxToDp(DialogWindowHelper.getDimension(dialog.getWindow(), "left")*2))
                    .key("viceWidth").value(
                    ResourceUtils.pxToDp(DialogWindowHelper.getDimension(dialog.getWindow(), "viceWidth")*2)
                            - ResourceUtils.pxToDp(margin*2))
                    .key("closeWidth").value(ResourceUtils.pxToDp(margin*2))
                    .key("closeHeight").value(ResourceUtils.pxToDp(closeButtonSize*2));
        }

        // Closes the object opened above, after the optional size keys, so the JSON is valid on
        // every API level.
        return stringer.endObject()
                .toString();
    }

    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer()
                .object()
                .key("model").value(android.os.Build.MODEL)
                .key("version").value(DeviceInfo.RELEASE)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(DeviceInfo.getNetworkType())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String game() throws JSONException {
        // Pay info may be null, and then "union" is sent as an empty string.
        PayConfig payInfo = RechargeManager.getInstance().getPayInfo();
        return new JSONStringer()
                .object()
                .key("union").value(payInfo == null ? "" : payInfo.gameUnion)
                .key("key").value(OperateCenter.getInstance().getConfig().getGameKey())
                .key("pkgName").value(OperateSdk.getAppContext().getPackageName())
                .key("clientId").value(OperateSession.getInstance().getConfig().basic.clientId)
                .key("boxId").value(OperateSession.getInstance().getConfig().gamebox.boxId)
                .key("forumId").value(OperateSession.getInstance().getConfig().gamebox.forumsId)
                .key("circleId").value(OperateSession.getInstance().getConfig().gamebox.circleId)
                .key("orientation").value(OperateCenter.getInstance().getConfig().getOrientation())
                .key("team").value(OperateSession.getInstance().getConfig().basic.team)
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer()
                .object()
                .key("installed").value(PackageUtils.isGameCenterInstalled())
                .key("udid").value(OperateSession.getInstance().getSessionKey())
                .key("versionName").value(AppUtils.fetchGameCenterVersion())
                .key("versionCode").value(AppUtils.getGameCenterVersionCode())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    @JavascriptInterface
    public void openNewWindow(final String value) throws JSONException {
        // Parsed before posting, so a bad JSON string throws to the caller and no window opens.
        final JSONObject json = new JSONObject(value);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = json.optString("title");
                String url = json.optString("url");
                // A missing key gives false, and a missing title or url gives an empty string.
                boolean showTitleBar = json.optBoolean("showNavigationBar");
                boolean navigationButtonVisibility = json.optBoolean("closeVisibility");

                // Sends close broadcasts for the vice and personal-center windows before the new
                // vice dialog is shown.
                DialogWindowHelper.sendViceCloseBroadcast(activity);
                DialogWindowHelper.sendPersonalCenterCloseBroadcast(activity);

                ViceDialog viceDialog;
                // The title is used only when the navigation bar is requested.
                if (showTitleBar) {
                    viceDialog = new ViceDialog(activity, dialog, url,
                            new AbsDialog.Params().setTitle2(title), navigationButtonVisibility);
                } else {
                    viceDialog = new ViceDialog(activity, dialog, url, navigationButtonVisibility);
                }

                viceDialog.show();
            }
        });
    }

    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendViceCloseBroadcast(activity);
            }
        });
    }

    @JavascriptInterface
    public void closePersonalCenterWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendPersonalCenterCloseBroadcast(activity);
            }
        });
    }

    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityUtils.showToast("屏幕录制");
            }
        });
    }

    @JavascriptInterface
    public void switchAccount() {
        // If the game center is absent and the config's login switched flag is on, an update tip
        // is shown instead of account binding.
        if (!PackageUtils.isGameCenterInstalled()
                && OperateSession.getInstance().getConfig().login.switched) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DownloadHelper.showUpdateTip(activity, ResourceUtils.getStringId("m4399_ope_index_switch_account_msg"));
                }
            });
        } else {
            // The callback ignores the result, so the page gets no outcome from this call.
            AccountApi.bindWithAgreement(activity, 22, new ResultCallback<UserModel>() {
                @Override
                public void onResult(AlResult<UserModel> result) {
                }
            });
        }
    }

    @JavascriptInterface
    public void kickOut(final String msg) throws JSONException {
        final JSONObject json = new JSONObject(msg);

        // Uses the session's activity rather than this bridge's activity, and runs on the calling
        // thread without posting.
        AccountApi.handleRestrictedCode(
                OperateSession.getInstance().getActivity(), 606, json.optString("toast"));
    }

    @JavascriptInterface
    public void settingClick(final boolean isTouristLogin) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the personal-center and vice windows before the settings dialog is shown.
                DialogWindowHelper.sendPersonalCenterCloseBroadcast(activity);
                DialogWindowHelper.sendViceCloseBroadcast(activity);
                new PersonalSettingDialog(activity, isTouristLogin).show();
            }
        });
    }

    @JavascriptInterface
    public void serviceClick(final String json) throws JSONException {
        final JSONObject object = new JSONObject(json);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // optJSONObject gives null when "config" is missing or is not an object.
                new HtmlFullScreenFragment54().show(
                        activity, object.optString("serviceUrl"), object.optJSONObject("config"));
            }
        });
    }

    @JavascriptInterface
    public void performAction(String value) throws JSONException {
        // Parsed and routed on the calling thread. The router receives this bridge's activity.
        JSONObject json = new JSONObject(value);
        ActionRouter.ActionResponse response = new ActionRouter.ActionResponse();
        response.parse(json);

        ActionRouter.onActionReceived(activity, response);
    }

    @JavascriptInterface
    public void openFullscreenImg(@NonNull final String imgUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This local dialog hides the field of the same name. The image opens with the
                // current page URL.
                AbsDialog dialog = new FullscreenImgDialog(activity, alWebView.getUrl(), imgUrl);
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    public void openFullscreenVideo(@NonNull final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The URL is read back by VideoFragment through KEY_ENTRY_URL.
                AbsActivity.builder(activity, OperateActivity.class)
                        .withFragment(VideoFragment.class)
                        .putString(VideoFragment.KEY_ENTRY_URL, url)
                        .start();
            }
        });
    }

    /**
     * Stores the given coupon delays under the current user and returns all stored delays.
     */
    @JavascriptInterface
    public String sync(String couponDelays) throws JSONException {
        // Each incoming key is stored as "<uid>-<key>" with an int value, and refresh runs after
        // each put. Example: uid 100 and {"7":30} stores "100-7" = 30. The returned string strips
        // "100-", so the page sees "7". A non-int value makes getInt throw, after earlier keys
        // have already been stored.
        final CouponDelayManager delayManager = OperateSession.getInstance().getCoupon();
        JSONObject object = new JSONObject(couponDelays);
        for (Iterator keys = object.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            delayManager.getCouponDelays().put(OperateSession.getInstance().getUserModel().uid
                    + "-" + key, object.getInt(key));
            delayManager.refresh();
        }

        // Only the current uid's prefix is removed, so entries stored for other uids keep their
        // prefix in the output.
        return delayManager.getCouponDelays().toString().replaceAll(OperateSession.getInstance().getUserModel().uid + "-", "");
    }

    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is told OK before the placeholder's parent is hidden; the listener
                // must be non-null.
                listener.onResult(AlResult.OK);
                DialogWindowHelper.setPlaceholderParentVisibility(dialog, View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void log(String key, String val) {
        Logger.debugFormat("%s, %s", key, val);
    }
}
