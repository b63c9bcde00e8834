/*
 * A web dialog for the user centre. The constructor fixes its layout, theme and width; initView
 * wires the close buttons, applies full-screen sizing, registers a close receiver and loads the
 * url into the web view; and dismiss unregisters the receiver before closing. loadContent is the
 * hook that subclasses extend.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebPageListener;

/**
 * Secondary web window of the user centre, opened over the panel (index) it came from, with the
 * title of its params if any; it closes with the close broadcasts of the panels. In full screen it
 * fills the window and has no close button of its own.
 */
public class ViceDialog extends ActionDialog implements WebPageListener {
    private final String url;
    private final boolean fullScreen;
    private BroadcastReceiver closeReceiver;
    /**
     * Public and set in initView, so it is null until the dialog's view has been set up.
     */
    public AlWebView webView;

    public ViceDialog(@NonNull Activity activity, Dialog index, String url, boolean fullScreen) {
        this(activity, index, url, new AbsDialog.Params(), fullScreen);
    }

    public ViceDialog(@NonNull Activity activity, Dialog index, String url, AbsDialog.Params params,
                      boolean fullScreen) {
        super(activity, params.setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                .setThemeRes(ResourceUtils.getStyleId("m4399.Operate.ViceDialog.Theme"))
                .setWidthRes(fullScreen ? 0 : ResourceUtils.getDimenId("m4399_dialog_width_medium")));
        this.url = url;
        this.fullScreen = fullScreen;
        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        setOnClick(ResourceUtils.getIdByName("m4399_ope_id_iv_close"), close);
        // Both close views dismiss the dialog; full screen then hides them both.
        setOnClick(ResourceUtils.getIdByName("m4399_ope_id_iv_placeholder_close"), close);
        if (fullScreen) {
            setVisibleOrGone(ResourceUtils.getIdByName("m4399_ope_id_iv_close"), false);
            setVisibleOrGone(ResourceUtils.getIdByName("m4399_ope_id_iv_placeholder_close"), false);
            Window window = getWindow();
            // getWindow can return null, so the layout is set only when a window exists.
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
        // Registered with the tag "vice"; the receiver is kept so that dismiss can unregister it.
        closeReceiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");
        webView = findViewById(ResourceUtils.getIdByName("m4399_webview_parent"));
        // Runs last, after webView has been found, because loading uses it.
        loadContent();
    }

    /**
     * Loads the page; subclasses add their page interfaces after this.
     */
    protected void loadContent() {
        webView.loadEntry(url, this);
    }

    @Override
    public void onLoadError(String failedUrl, String description) {
        // A load failure only shows a toast of the description; the dialog stays open.
        ActivityUtils.showToast(description);
    }

    @Override
    public void dismiss() {
        // Unregistered before super.dismiss, and the field is cleared afterwards.
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), closeReceiver);
        closeReceiver = null;
        super.dismiss();
    }
}
