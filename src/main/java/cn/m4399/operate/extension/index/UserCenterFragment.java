/*
 * Shows a web page in an activity started through BaseCornerFragment and exposes native actions to
 * it as the personalCenter JavaScript object. open() sets the shared static fullScreen flag before
 * starting the activity. onViewCreated wires the bridge, a user observer, a page client that
 * checks the message red dot after each page finishes, and a touch listener; onDestroy removes the
 * observer. The bridge methods are called from page scripts. They parse JSON arguments and post UI
 * work to the activity's UI thread after checking that the activity is alive. Depending on the
 * call, they open dialogs, follow GameBoxLauncher routes or return session data as strings.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.BallPrefs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ComplaintProvider;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show user-center html page.
 */
public class UserCenterFragment extends BaseCornerFragment implements Observer {
    // 游戏盒版本低于此版本时，直接打开游戏盒
    private final static String gameBoxVersionLimit = "6.6.0.0";

    /**
     * fullScreen is static and shared by every BaseCornerFragment screen, so it has to be set
     * before start() and the last open call decides it. The value named layoutId is really a
     * translucent activity style id, and url is passed on as the page to load.
     */
    public static void open(Activity owner, String url) {
        BaseCornerFragment.fullScreen = false;
        int layoutId = ResourceUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent");
        BaseCornerFragment.start(owner, UserCenterFragment.class, 2, layoutId, null, url);
    }

    /**
     * Follows the same red-dot flow as the dialog but calls window.msgRedDotVisible through a
     * javascript: URL. A failed fetch or an id already marked read leaves the dot hidden.
     */
    private void checkMsgRedDot() {
        new ComplaintProvider().fetchComplaintInfo(new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                if (!result.success()) return;
                String complaint_id = result.data().getData().optString("id");
                if (!(new BallPrefs().isMsgRead(complaint_id))) {

                    webView.evaluateJs("javascript:window.msgRedDotVisible();");
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bridge is exposed as personalCenter. The user observer added next is removed in
        // onDestroy.
        webView.addJsInterface(new UserCenterJsInterface(), "personalCenter");
        OperateSession.getInstance().addUserObserver(this);

        // onPageFinished fires for every finished page, so the red-dot check repeats on each
        // navigation and not only on the first load.
        webView.setWebViewClient(new AlWebViewClient(getActivity(), webView) {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                checkMsgRedDot();
            }
        });

        // Every touch action anywhere on the view counts here, not only a first press in an edge
        // band. Returning false lets the web view still handle the touch.
        findView(ResourceUtils.getIdByName("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OperateSession.getInstance().getAuthHelper().onUserTouch();
                return false;
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications trigger window.userRefresh; any other argument is ignored.
        if (arg instanceof UserModel) {
            webView.evaluateJs("javascript:window.userRefresh();");
        }
    }

    @Override
    public void onDestroy() {
        // The observer is removed first, so no user update reaches a fragment that is being
        // destroyed.
        OperateSession.getInstance().removeUserObserver(this);

        OperateSession.getInstance().getAuthHelper().handleFabState(true);
        super.onDestroy();
    }

    @Override
    public boolean interceptBack() {
        // The close broadcast goes out only while the activity is alive, and the result is still
        // whatever the base class decides.
        if (PackageUtils.isActivityAlive(getActivity())) {
            HtmlDialogHelper.sendCloseHtmlBroadcast(getActivity());
        }
        return super.interceptBack();
    }

    @Keep
    private class UserCenterJsInterface {
        /**
         * html 中 返回点击事件
         */
        @JavascriptInterface
        public void backPressed() {
            // finishActivity is posted to the UI thread; if the activity is already gone, the
            // press is dropped.
            if (PackageUtils.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishActivity();
                    }
                });
            }
        }

        /**
         * html 中 切换账号点击事件
         */
        @JavascriptInterface
        public void switchAccount() {
            if (!PackageUtils.isActivityAlive(getActivity())) {
                return;
            }
            // When PackageUtils.isGameCenterInstalled() is false and login.switched is on, the
            // user only sees an update tip. In every other case the account bind flow starts with
            // the value 22.
            if (!PackageUtils.isGameCenterInstalled() && OperateSession.getInstance().getConfig().login.switched) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadHelper.showUpdateTip(getActivity(), ResourceUtils.getStringId("m4399_ope_index_switch_account_msg"));
                    }
                });
            } else {
                AccountApi.bindWithAgreement(getActivity(), 22, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> r) {

                    }
                });
            }
        }

        /**
         * html 中 个人设置的点击事件
         */
        @JavascriptInterface
        public void personalSettingClick() {
        }

        /**
         * html 中 客服中心点击事件
         */
        @JavascriptInterface
        public void serviceClick() {
            ConfigModel config3 = OperateSession.getInstance().getConfig();
            // The service page opens on the configured customer enterUrl with no extra config, and
            // only when customer.switched is on.
            if (!config3.customer.switched) return;

            new HtmlFullScreenFragment54().show(getActivity(), config3.customer.enterUrl, null);
        }

        /**
         * html 中，点击通用 item 接受到的事件
         *
         * @param info 包含 item 的名字和网页链接
         */
        @JavascriptInterface
        public void alHtmlClick(String info) {
            try {
                // info is a JSON object. For example,
                // {"name":"A","url":"u","isReportViolationType":true} opens ReportViolationDialog
                // on u with sdk_version set to OperateSession.getVersion() appended. A missing or
                // false flag opens UserCenterHtmlDialog on u titled A. Malformed JSON is only
                // logged and nothing opens.
                JSONObject params = new JSONObject(info);
                final String name = params.optString("name");
                final String url = params.optString("url");
                final boolean isReportViolation = params.optBoolean("isReportViolationType", false);

                final FragmentActivity activity = getActivity();
                if (PackageUtils.isActivityAlive(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isReportViolation) {
                                new ReportViolationDialog(activity, null, name, UrlParams.appendParam(url, "sdk_version=" + OperateSession.getVersion())).show();
                            } else {
                                new UserCenterHtmlDialog(activity, name, url).show();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 调起游戏盒中对应的tab页面
         *
         * @param info json数据：根据对应的action去拉取游戏盒的页面
         */
        @JavascriptInterface
        public void giftClick(final String info) {
            final String action;
            try {
                JSONObject params = new JSONObject(info);
                // A missing action becomes an empty string and is still passed to withGift;
                // malformed JSON is only logged.
                action = params.optString("action");
                if (PackageUtils.isActivityAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher().withGift(action).showOnUiThread(getActivity());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * html 中，网站入口点击事件
         */
        @JavascriptInterface
        public void websiteClick() {
            if (PackageUtils.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher().withWebsite().showOnUiThread(getActivity());
                    }
                });
            }
        }

        /**
         * html 中，攻略、客服、圈子、优惠券的点击事件
         *
         * @param info 网页传回对应的类型
         */
        @JavascriptInterface
        public void itemClick(final String info) {
            try {
                final JSONObject params = new JSONObject(info);
                // A missing source reads as an empty string. It falls to the default branch, as
                // any unknown source does, so nothing opens.
                final String source = params.optString("source");
                if (PackageUtils.isActivityAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            switch (source) {
                                case "strategy":
                                    new GameBoxLauncher().withStrategy().showOnUiThread(getActivity());
                                    break;
                                case "service":
                                    // serviceUrl and the optional config object come from the same
                                    // JSON; optJSONObject gives null when config is absent.
                                    new HtmlFullScreenFragment54().show(getActivity(), params.optString("serviceUrl"), params.optJSONObject("config"));
                                    break;
                                case "circle":
                                    new GameBoxLauncher().withForum().showOnUiThread(getActivity());
                                    break;
                                case "coupon":
                                    // Opens the native UserCenterDialog on the configured coupon
                                    // url with an empty entrance and opened false, so that dialog
                                    // sends its first-open call once its page loads.
                                    String url = OperateSession.getInstance().getConfig().coupon.myEnterUrl;
                                    new UserCenterDialog(getActivity(), url, "", false).show();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 进入用户中心的圈子动态页面
         */
        @JavascriptInterface
        public void dynamicClick() {
            if (PackageUtils.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher().withZoneTopic().showOnUiThread(getActivity());
                    }
                });
            }
        }

        /**
         * html 中， 圈子 item 的点击事件
         */
        @JavascriptInterface
        public void circleItemClick(final String info) {
            try {
                JSONObject params = new JSONObject(info);
                // Unlike the opt* reads elsewhere, getInt throws when tid is missing or not a
                // number, so such input is only logged and nothing opens. The route also carries
                // the configured gamebox forumsId.
                final int tid = params.getInt("tid");
                if (PackageUtils.isActivityAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher().withForumPost(tid, OperateSession.getInstance().getConfig().gamebox.forumsId, "extra_user_center_dialog").showOnUiThread(getActivity());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 个人中心推荐页的管理点击回调
         */
        @JavascriptInterface
        public void recommendItemClick(String info) {
            try {
                JSONObject params = new JSONObject(info);
                final String name = params.optString("name");
                final String url = params.optString("url");
                // optInt yields 0 when id is missing.
                final int id = params.optInt("id");
                FragmentActivity activity = getActivity();
                if (!PackageUtils.isActivityAlive(activity)) return;

                // When isGameBoxInstalled reports the router action available, the game detail tab
                // for id opens. Otherwise the page's url opens in UserCenterHtmlDialog titled with
                // name.
                if (GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher().withGameDetailTab(id).showOnUiThread(getActivity());
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new UserCenterHtmlDialog(getActivity(), name, url).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 工具点击，进入指定的游戏的 webview 页面
         */
        @JavascriptInterface
        public void toolItemClick(final String info) {

            if (PackageUtils.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Here the JSON is parsed inside the UI-thread task, so a parse failure is
                        // caught and logged on the UI thread and nothing opens. The same url feeds
                        // both withHtmlUrl and withToolWebview.
                        try {
                            JSONObject params = new JSONObject(info);
                            int id = params.optInt("id");
                            final String title = params.optString("title");
                            String url = params.optString("url");

                            new GameBoxLauncher().withHtmlUrl(url).withToolWebview(id, title, url).withTitle(title).showOnUiThread(getActivity());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * 进入游戏盒技能问答页面
         */
        @JavascriptInterface
        public void qaClick() {
            if (PackageUtils.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher().withQa().showOnUiThread(getActivity());
                    }
                });
            }
        }

        /**
         * 进入游戏盒 vip 首页
         */
        @JavascriptInterface
        public void vipClick() {
            if (PackageUtils.isActivityAlive(getActivity())) {
                // When compareVersions puts the installed version below gameBoxVersionLimit,
                // startGameBox is called directly. An empty or null version skips the comparison,
                // and the VIP route is posted to the UI thread instead.
                if (!TextUtils.isEmpty(AppUtils.fetchGameCenterVersion()) && AppUtils.compareVersions(AppUtils.fetchGameCenterVersion(), gameBoxVersionLimit) < 0) {
                    OperateCenter.getInstance().startGameBox(getActivity());
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher().withVip().showOnUiThread(getActivity());
                        }
                    });
                }
            }
        }

        /**
         * 进入游戏盒的创作中心首页
         */
        @JavascriptInterface
        public void creatorCenterClick() {
            if (PackageUtils.isActivityAlive(getActivity())) {
                // Applies the same version rule as vipClick and falls through to the creator
                // center route.
                if (!TextUtils.isEmpty(AppUtils.fetchGameCenterVersion()) && AppUtils.compareVersions(AppUtils.fetchGameCenterVersion(), gameBoxVersionLimit) < 0) {
                    OperateCenter.getInstance().startGameBox(getActivity());
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher().withCreatorCenter().showOnUiThread(getActivity());
                        }
                    });
                }
            }
        }

        /**
         * html 中需要获取用户数据
         *
         * @return uid, accessToken, state, avatar, nick, name
         */
        @JavascriptInterface
        public String user() {
            // Returns the current user as a JSON string with the keys uid, accessToken, state,
            // avatar, nick and name. org.json leaves out a key whose value is null, and a
            // JSONException is logged, keeping only the fields put before it.
            UserModel userModel = OperateSession.getInstance().getUserModel();

            JSONObject user = new JSONObject();
            try {
                user.put("uid", userModel.uid);
                user.put("accessToken", userModel.accessToken);
                user.put("state", userModel.state);
                user.put("avatar", userModel.avatar);
                user.put("nick", userModel.nick);
                user.put("name", userModel.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return user.toString();
        }

        /**
         * 手机设备相关
         */
        @JavascriptInterface
        public String device() {
            // Returns the session's device info string unchanged.
            return OperateSession.getInstance().getDeviceInfo();
        }

        /**
         * html 中需要获取游戏信息
         *
         * @return gameKey
         */
        @JavascriptInterface
        public String gameKey() {
            return OperateCenter.getInstance().getConfig().getGameKey();
        }

        @JavascriptInterface
        public String gameUnion() {
            PayConfig payInfo = RechargeManager.getInstance().getPayInfo();
            // Returns an empty string while RechargeManager has no pay info.
            return payInfo == null ? "" : payInfo.gameUnion;
        }

        @JavascriptInterface
        public String udId() {
            // Returns the session key held by OperateSession.
            return OperateSession.getInstance().getSessionKey();
        }

        @JavascriptInterface
        public boolean isNewCouponState() {
            // Always reports false to the page.
            return false;
        }
    }
}
