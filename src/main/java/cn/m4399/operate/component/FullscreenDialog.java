package cn.m4399.operate.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * 全屏 Dialog，其特性具体是：
 * <p>
 * <ul>
 * <li>自带一个容器，使用 {@code R.id.m4399_ope_id_fl_container} 访问，由 {@link #setupContent(FrameLayout)} 填充内容</li>
 * <li>自带一个【返回】按钮，点击时调用 {@link #onBackClick()}</li>
 * </ul>
 */
public abstract class FullscreenDialog extends AbsDialog {
    public FullscreenDialog(@NonNull Context context) {
        // The layout must contain the container and the back button looked up in initView.
        super(context, new AbsDialog.Params()
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_fullscreen_dialog"))
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable2(false));
    }

    @Override
    protected final void initView() {
        Window window = getWindow();
        DialogWindowHelper.enableLandscapeCutout(window);

        FrameLayout container = (FrameLayout) findViewById(ResourceUtils.getIdByName("m4399_ope_id_fl_container"));
        setupContent(container);

        ImageButton back = (ImageButton) findViewById(ResourceUtils.getIdByName("m4399_ope_id_ibtn_back"));
        // Bring up this view to the front of sibling views, cover over the container.
        back.bringToFront();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
    }

    /**
     * Setup your own content.
     *
     * @param container The container for the content.
     */
    protected abstract void setupContent(@NonNull FrameLayout container);

    /**
     * 用户点击【返回】按钮的后续事件如何处理。
     */
    protected abstract void onBackClick();

    @Override
    protected void initData() {
    }
}
