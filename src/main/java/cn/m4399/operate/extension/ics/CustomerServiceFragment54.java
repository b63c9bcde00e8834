/*
 * Hosts a full-screen customer-service page and resizes its activity container as the soft
 * keyboard opens and closes. initViews records the open time and applies the orientation from the
 * static string in HtmlFullScreenFragment54. It also exposes CustomerServiceInterface as
 * "customerService", adds the uid to the user agent, routes the top bar's return button to
 * interceptBack, and registers a global layout listener. Each layout pass calls
 * adjustContentHeight, which compares the visible window height with the root height and sizes the
 * container to fit. interceptBack asks for confirmation; on confirm it tells the page to close,
 * reports the session duration and finishes the activity.
 */
package cn.m4399.operate.extension.ics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatReporter;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.NavigationBarHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavigationBar;

import org.json.JSONObject;

public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment {

    /**
     * The activity's fragment container whose height gets changed; it stays null until
     * setupLayoutListener finds it.
     */
    private View contentView;
    /**
     * The container's own params object, edited in place; requestLayout applies the change.
     */
    private FrameLayout.LayoutParams contentParams;
    /**
     * Visible height seen on the previous pass. Because it starts at 0, the first pass always
     * resizes.
     */
    private int lastHeight;
    /**
     * -1 means the navigation bar height has not been measured yet; onResume resets it so the next
     * adjustment measures again.
     */
    private int navBarHeight = -1;
    /**
     * Set in initViews; the close report sends the time elapsed since then.
     */
    private long openTime;

    /**
     * Runs on every global layout pass. It skips the pass when the visible height is unchanged,
     * which also keeps its own requestLayout from setting off endless passes.
     */
    private void adjustContentHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // This is the visible frame height, not a bottom coordinate.
        final int visibleBottom = rect.bottom - rect.top;

        if (visibleBottom != lastHeight) {
            final int rootHeight = contentView.getRootView().getHeight();

            // Height of the root view that is currently not visible
            final int heightDifference = rootHeight - visibleBottom;

            // A hidden part over a quarter of the root counts as the keyboard. Example: root 1920
            // and visible 1100 give a difference of 820, which is more than 480, so the height
            // becomes 1100. A difference of about 100 from a status bar falls through to the other
            // branch.
            if (heightDifference > (rootHeight / 4)) {
                // Large enough to be the soft keyboard
                contentParams.height = rootHeight - heightDifference;
            } else if (PackageUtils.isActivityAlive(getActivity())) {
                // Keyboard hidden: leave room for a shown navigation bar
                if (getActivity().findViewById(android.R.id.navigationBarBackground) != null
                        && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        && (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_BEHIND
                        || OperateCenter.getInstance().getConfig().isPortrait())) {
                    // For example, root 1920 with a 126 px bar gives 1794.
                    contentParams.height = rootHeight - getNavBarHeight();
                } else {
                    contentParams.height = rootHeight;
                }
            }
            // Runs even when the activity is dead and the height was left as it was, so lastHeight
            // still records this pass.
            contentView.requestLayout();
            lastHeight = visibleBottom;
        }
    }

    private int getNavBarHeight() {
        if (navBarHeight == -1) {
            navBarHeight = NavigationBarHelper.getNavBarHeight(false, getContext());
        }
        return navBarHeight;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_support_fragment_html");
    }

    @Override
    protected void initViews() {
        super.initViews();

        openTime = System.currentTimeMillis();

        // "port" or "land" forces an orientation; any other value, null included, leaves it
        // unchanged.
        String oriStr = HtmlFullScreenFragment54.orientation;
        if ("port".equals(oriStr)) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("land".equals(oriStr)) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The page calls window.customerService.browserByIntent.
        webView.addJsInterface(new CustomerServiceInterface(), "customerService");
        webView.appendUserAgent(
                "Uid/" + OperateSession.getInstance().getUserModel().uid);
        final View topBar = findView(ResourceUtils.getIdByName("m4399_navigation_bar"));
        if (topBar != null) {
            new NavigationBar(topBar).setReturnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The top bar's return button gets the same confirmation as the back key.
                    interceptBack();
                }
            });
        }
        // Adjust layout when keyboard is shown or hidden.
        setupLayoutListener();
    }

    /**
     * Needs an alive activity and a view named m4399_fragment_container. Otherwise contentView and
     * contentParams stay null and no listener is added. The container's params must be FrameLayout
     * params for the cast to succeed.
     */
    public void setupLayoutListener() {
        if (!PackageUtils.isActivityAlive(getActivity())) {
            return;
        }

        contentView = getActivity().findViewById(
                ResourceUtils.getIdByName("m4399_fragment_container"));
        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            adjustContentHeight();
                        }
                    }
            );
            // Assigned after registration, which is fine: layout callbacks come on a later pass on
            // this same main thread.
            contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        }
    }

    @Override
    public void onResume() {
        navBarHeight = -1;
        super.onResume();
    }

    /**
     * Always consumes the back event; the screen closes only through the confirm button.
     */
    @Override
    public boolean interceptBack() {
        new ConfirmDialog(getActivity(), new AbsDialog.Params()
                .setPositiveButton(ResourceUtils.getStringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Tells the page to close its session before the activity is
                                // finished.
                                webView.evaluateJs("javascript:window.IM.SDKServer.closeByWindow()");
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    // The duration is in milliseconds, sent as a string and
                                    // reported under event 99.
                                    jsonObject.put("duration", String.valueOf(System.currentTimeMillis() - openTime));
                                    StatReporter.report(99, jsonObject.toString());
                                } catch (Exception e) {
                                    // A failed report is only printed, so finishActivity still
                                    // runs.
                                    e.printStackTrace();
                                }
                                finishActivity();
                            }
                        })
                .setTitleRes(ResourceUtils.getStringId("m4399_ope_customer_54_return_title"))
                .setNegativeButton(ResourceUtils.getStringId("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
        ).show();
        return true;
    }

    @Keep
    private class CustomerServiceInterface {

        @JavascriptInterface
        public void browserByIntent(String url) {
            try {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                // Any failure is printed and ignored, including a null url (which throws here) or
                // no app that can handle the intent.
                e.printStackTrace();
            }
        }
    }
}
