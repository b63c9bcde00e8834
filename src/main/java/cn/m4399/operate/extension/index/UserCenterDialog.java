/*
 * Hosts a web page in a dialog and keeps it in step with native state through JavaScript calls
 * named opeApi.*. initView wires a UserCenterJsInterface whose callback marks the page as loaded.
 * That pageLoaded flag then decides how the back key behaves and whether show() sends the
 * first-open call. show() registers a user observer, a close broadcast receiver and a
 * NetworkMonitor listener, and dismiss() releases all three, so the two must stay paired. Focus
 * changes push coupon state and pause or resume videos, and a load error swaps the web view for an
 * error view that reloads the same url on click.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.BallPrefs;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.ComplaintProvider;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.ExchangeResponse;

import java.util.Observable;
import java.util.Observer;

/**
 * Acts as a java.util.Observer of the session's user data only between show(), which adds it, and
 * dismiss(), which removes it.
 */
public class UserCenterDialog extends HtmlDialog implements Observer {
    private final String entrance;
    /**
     * Only the JS interface callback sets this to true, and onLoadError resets it; while it is
     * true the back key goes to the page instead of closing the dialog.
     */
    private boolean pageLoaded;
    /**
     * While false, the page gets opeApi.onFirstOpenWindow once it is loaded; only the constructor
     * and setOpened change it.
     */
    private boolean opened;
    /**
     * Holds the receiver returned by registerCloseReceiver in show(), so dismiss() can unregister
     * the same instance.
     */
    private BroadcastReceiver networkReceiver;

    public UserCenterDialog(@NonNull Activity owner, String extra, String entrance, boolean opened) {
        super(owner, extra, 2,
                new AbsDialog.Params()
                        .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_uc_dialog"))
                        .setWidthRes(-1)
                        .setWindowAnimations(ResourceUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
                        .setThemeRes(ResourceUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme"))
                        .setCancelable2(true));
        // Stored so that getOwnerActivity() can supply the activity later for broadcasts,
        // receivers, NetworkMonitor and the JS interface.
        setOwnerActivity(owner);
        this.entrance = entrance;
        this.opened = opened;
    }

    /**
     * Asks ComplaintProvider for the latest complaint, and tells the page to show the message red
     * dot only when BallPrefs does not mark that complaint id as read. A failed fetch does
     * nothing, and a missing id reads as an empty string through optString.
     */
    private void checkMsgRedDot() {
        new ComplaintProvider().fetchComplaintInfo(new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                if (!result.success()) return;
                String complaint_id = result.data().getData().optString("id");
                if (!(new BallPrefs().isMsgRead(complaint_id))) {

                    webView.callJs("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    /**
     * Forwards touches on the edge area of the web view outside the visible content.
     */
    private void bindTouchListener() {
        // Both offsets are read from the dialog window once, when the listener is bound, and are
        // not refreshed on later touches.
        final int right = DialogWindowHelper.getDimension(getWindow(), "right");
        final int bottom = DialogWindowHelper.getDimension(getWindow(), "height");

        findViewById(ResourceUtils.getIdByName("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is checked, so each gesture reports at most one touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Example: in portrait with a view 1000 px high and bottom 600, a press at y
                    // 450 lies below 1000 - 600 = 400 and counts. In landscape with width 1800 and
                    // right 1200, only x below 600 counts.
                    if (OperateCenter.getInstance().getConfig().isPortrait()) {
                        // Portrait: the area below the content height.
                        if (y > v.getHeight() - bottom) {
                            OperateSession.getInstance().getAuthHelper().onUserTouch();
                        }
                    } else {
                        // Landscape: the area left of the content.
                        if (x < v.getWidth() - right) {
                            OperateSession.getInstance().getAuthHelper().onUserTouch();
                        }
                    }

                }

                // Returning false leaves the event unconsumed, so the web view still scrolls and
                // handles clicks as usual.
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogWindowHelper.setTranslucentNavigation(getWindow());
    }

    @Override
    protected void initView() {
        super.initView();

        // The page sees this interface as opeNativeApi, and its callback is the only place where
        // pageLoaded becomes true.
        webView.beginSetup();
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, entrance, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> r) {
                // The first-open call goes out only on the first change to loaded; later callbacks
                // find pageLoaded already true and skip it.
                if (!opened && !isPageLoaded()) {
                    webView.callJs("opeApi.onFirstOpenWindow");
                }
                setPageLoaded(true);
            }
        }), "opeNativeApi");

        webView.setWebChromeClient(new ProgressChromeClient(webView));
        webView.finishSetup();

        DialogWindowHelper.enablePortraitCutout(getWindow());

        bindTouchListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key is always consumed here, whichever branch runs; other keys fall through to
        // the default dialog handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Once the page is loaded, the page handles the back key itself.
            if (isPageLoaded()) {
                webView.callJs("opeApi.onBackPressed");
            } else {
                dismiss();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Other argument types are ignored. On a user change the page refreshes and the
        // personal-center and vice windows are asked to close by broadcast.
        if (arg instanceof UserModel) {
            webView.callJs("opeApi.onUserRefresh");

            DialogWindowHelper.sendPersonalCenterCloseBroadcast(getOwnerActivity());
            DialogWindowHelper.sendViceCloseBroadcast(getOwnerActivity());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Coupon state is pushed on every focus change, gained or lost. The current uid plus "-"
        // is removed from the text of the available coupons; for example, with uid 123 every
        // "123-" is stripped before the text reaches the page. replaceAll treats that prefix as a
        // regular expression.
        final String couponAction = OperateSession.getInstance().getCoupon().getAvailable().toString().replaceAll(OperateSession.getInstance().getUserModel().uid + "-", "");
        webView.callJs("opeApi.couponRenderStatus", couponAction);

        // Videos resume on regaining focus only over Wi-Fi, and pause on any loss of focus.
        if (hasFocus) {
            if (DeviceInfo.isWifi()) {
                webView.callJs("opeApi.onVideosResume");
            }
        } else {
            webView.callJs("opeApi.onVideosPaused");
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        super.show();

        // Layout changes run after super.show(), once the dialog's views exist.
        DialogWindowHelper.layoutDialogViews(this);

        // The observer, close receiver and network listener registered here are all released in
        // dismiss().
        OperateSession.getInstance().addUserObserver(this);

        // 注册一个广播用于结束窗口
        networkReceiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "userCenter");

        NetworkMonitor.register(getOwnerActivity(), new NetworkMonitor.Listener() {
            @Override
            public void onNetworkChanged(String networkInfo) {
                webView.callJs("opeApi.networkChange", networkInfo);
            }
        });
        // This covers a page that finished loading before show(); if the page loads afterwards,
        // the JS interface callback sends the call instead.
        if (!opened && isPageLoaded()) {
            webView.callJs("opeApi.onFirstOpenWindow");
        }
    }

    @Override
    public void dismiss() {
        // Below API level 23 the videos are paused explicitly before the window goes away; this
        // step is skipped while webView is still null.
        if (Build.VERSION.SDK_INT < 23 && webView != null) {
            webView.callJs("opeApi.onVideosPaused");
        }
        OperateSession.getInstance().removeUserObserver(this);
        // Uses the receiver stored by show().
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), networkReceiver);
        super.dismiss();
        // refreshPopWindow runs only after the dialog itself has been dismissed.
        OperateSession.getInstance().getAuthHelper().refreshPopWindow();

        NetworkMonitor.unregister(getOwnerActivity());
    }

    @Override
    public void onDetachedFromWindow() {
        // Intentionally does nothing.
    }

    @Override
    public void onLoadError(String description, String failingUrl) {
        super.onLoadError(description, failingUrl);

        // Shows the error container, hides the web view and closes the related windows by
        // broadcast.
        final View container = findViewById(ResourceUtils.getIdByName("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);

        ((RelativeLayout) webView).setVisibility(View.GONE);
        DialogWindowHelper.sendPersonalCenterCloseBroadcast(getOwnerActivity());
        DialogWindowHelper.sendViceCloseBroadcast(getOwnerActivity());
        DialogWindowHelper.setPlaceholderParentVisibility(this, View.GONE);
        // Clearing pageLoaded makes the back key dismiss the dialog rather than call into the
        // failed page.
        setPageLoaded(false);
        // Reload when the error view is clicked.
        errorView.findViewById(ResourceUtils.getIdByName("m4399_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the click is ignored and the error view stays.
                if (!PackageUtils.isNetworkAvailable()) {
                    return;
                }

                // Hide the error view, and show the web view again.
                DialogWindowHelper.setPlaceholderParentVisibility(UserCenterDialog.this, View.VISIBLE);
                ((RelativeLayout) webView).setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                // Reloads the url held by HtmlDialog. The placeholder parent was shown again by
                // hand above, because ProgressChromeClient shows it only on its first progress
                // event.
                webView.loadUrl(url);
            }
        });
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * Chrome client that runs two one-time actions per instance: the red-dot check when progress
     * reaches 100, and revealing the placeholder parent on the first progress event.
     */
    private class ProgressChromeClient extends AlWebView.ChromeClient {
        final UserCenterDialog owner = UserCenterDialog.this;
        private boolean firstProgress = true;
        private boolean finishPending = true;

        public ProgressChromeClient(AlWebView webView) {
            super(webView);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A value above 99 means 100. finishPending stops any later full-progress event on
            // this client from repeating the red-dot check.
            if (newProgress > 99 && finishPending) {
                checkMsgRedDot();
                finishPending = false;
            }
            if (!firstProgress) {
                return;
            }

            // Show the placeholder parent on the first progress.
            DialogWindowHelper.setPlaceholderParentVisibility(owner, View.VISIBLE);
            firstProgress = false;
        }
    }

}
