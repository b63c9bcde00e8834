package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * A user-centre page in OperateActivity: a panel in the corner beside the game, closed by a tap
 * beside it, or a full-screen page.
 */
public abstract class BaseCornerFragment extends HtmlFragment {
    /**
     * The next page opens full screen instead of as a panel.
     */
    public static boolean fullScreen;

    /**
     * @param action the title of the page's navigation bar.
     */
    public static void start(Activity host, Class<? extends BaseCornerFragment> page, int navMode, int themeId,
                             String action, String url) {
        // The theme is applied to OperateActivity, and the action text becomes the title.
        HtmlFragment.newBuilder()
                .fragment(page)
                .title(action)
                .mode(navMode)
                .url(url)
                .start(host, themeId, OperateActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_uc_general_html");
    }

    @Override
    protected void initViews() {
        // The base views must exist before the layout is set up around rootView.
        super.initViews();
        // fullScreen is static and read only here, so it must be set before the page starts; it
        // stays in force for later pages until changed.
        HtmlDialogHelper.setupHtmlDialogLayout(getActivity(), rootView, fullScreen);
        // A tap that reaches the root view, and that no child consumes, closes the page.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
    }

    /**
     * Subclasses may override this to act first; the default finishes the whole host activity.
     */
    protected void onClose() {
        finishActivity();
    }
}
