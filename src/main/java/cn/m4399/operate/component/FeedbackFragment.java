/*
 * Opens the complaint web page in an OperateActivity and manages it while shown. show fetches the
 * page's title and URL through ComplaintApi, appends the SDK version and starts this fragment with
 * a theme chosen by the translucent flag. That flag is a static field shared by all instances, set
 * by show before the request and read later in onCreate, onViewCreated, isTranslucent and onExit.
 * Once the view exists, the page can close itself through a JavaScript bridge after a successful
 * submission, and the navigation bar offers a customer service entry and a return to the game.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.ics.ComplaintApi;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.extension.index.UrlParams;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * Feedback (complaint) page.
 */
public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Static, so the most recent show call decides the mode for any instance created after it.
     */
    private static boolean translucent = false;

    /**
     * Show a window for feedback.
     *
     * @param activity    The parent activity.
     * @param translucent The display mode flag, also returned by isTranslucent()
     */
    public static void show(final Activity activity, boolean translucent) {
        FeedbackFragment.translucent = translucent;
        ComplaintApi.request(activity, "complaintAdd", new ResultCallback<ComplaintApi.ComplaintInfo>() {
            @Override
            public void onResult(AlResult<ComplaintApi.ComplaintInfo> result) {
                // Get feedback data.
                ComplaintApi.ComplaintInfo data = result.data();
                // The sdk_version parameter is appended to the server URL; translucent mode starts
                // with the fullscreen black theme, otherwise with the named translucent style.
                HtmlFragment.newBuilder()
                        .fragment(FeedbackFragment.class)
                        .title(data.title)
                        .url(UrlParams.appendParam(data.url, "sdk_version=" + OperateSession.getVersion()))
                        .start(activity,
                                FeedbackFragment.translucent ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : ResourceUtils.getStyleId(
                                        "m4399.Operate.Theme.Activity.Translucent"),
                                OperateActivity.class);
            }
        });
    }

    /**
     * 关闭并且跳转到游戏界面
     */
    private void closeToGame() {
        // The close broadcast is sent only while attached to an activity; finishActivity runs in
        // either case.
        if (getActivity() != null) {
            HtmlDialogHelper.sendCloseHtmlBroadcast(getActivity());
        }

        finishActivity();
    }

    /**
     * The layout for this UI.
     *
     * @return The layout id.
     */
    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_uc_general_html");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bottom slide animation applies only in portrait and non-translucent mode, and is set
        // before super.onCreate.
        if (getActivity() != null
                && OperateCenter.getInstance().getConfig().isPortrait()
                && !translucent) {
            getActivity().overridePendingTransition(
                    ResourceUtils.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                    ResourceUtils.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Called when the fragments view has been created and is ready to be
     * configured.
     *
     * @param view               The view.
     * @param savedInstanceState The savedInstanceState.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 提交反馈成功后，关闭本界面
        ComplaintsJSHandler handler = new ComplaintsJSHandler();
        // Pages call the bridge under the name CommitComplaintsSuccess; the listener set below
        // finishes the activity when a submission succeeds.
        webView.addJsInterface(handler, "CommitComplaintsSuccess");
        applyFullScreen(getActivity());
        handler.setListener(new ComplaintsJSHandler.Listener() {
            @Override
            public void onCommitSuccess() {
                finishActivity();
            }
        });

        NavigationBar nav = new NavigationBar(findView(ResourceUtils.getIdByName("m4399_navigation_bar")));
        nav.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The return button goes through interceptBack rather than closing the page
                // directly.
                interceptBack();
            }
        })
                .setTitle(getTitle())
                .addTools(ResourceUtils.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ToolButton(ResourceUtils.getIdByName("m4399_ope_id_iv_service"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ConfigModel.CustomerConfig cs = OperateSession.getInstance().getConfig().customer;
                                // Customer service opens only when the config switch is on; an
                                // enter URL under the fixed openapi v2 path opens
                                // CustomerServiceFragment, and any other URL opens
                                // CustomerServiceFragment54.
                                if (cs.switched) {
                                    String enterUrl = cs.enterUrl;
                                    HtmlFullScreenFragment54.newBuilder()
                                            .fragment(enterUrl.contains("https://m.openapi-host.example/openapiv2/") ? CustomerServiceFragment.class : CustomerServiceFragment54.class)
                                            .title(Integer.valueOf(ResourceUtils.getStringId("m4399_ope_index_customer_service_web_title")))
                                            .url(enterUrl)
                                            .start(getActivity(), OperateActivity.class);
                                }
                            }
                        }), new NavigationBar.ToolButton(ResourceUtils.getIdByName("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                closeToGame();
                            }
                        })
                );

        RelativeLayout parent = (RelativeLayout) findView(ResourceUtils.getIdByName("m4399_ope_id_rl_parent"));
        // A tap that reaches the parent layout also closes the page and returns to the game.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeToGame();
            }
        });

        HtmlDialogHelper.setupHtmlDialogLayout(getActivity(), findView(ResourceUtils.getIdByName("m4399_ope_id_rl_parent")), translucent);
    }

    @Override
    protected boolean isTranslucent() {
        return translucent;
    }

    @Override
    public void onExit() {
        super.onExit();
        // The same animation rule as in onCreate, applied after super.onExit when the page closes.
        if (getActivity() != null
                && OperateCenter.getInstance().getConfig().isPortrait()
                && !translucent) {
            getActivity().overridePendingTransition(
                    ResourceUtils.getAnimId("m4399_ope_dialog_slide_in_bottom"),
                    ResourceUtils.getAnimId("m4399_ope_dialog_slide_out_bottom"));
        }
    }
}
