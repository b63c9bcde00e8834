/*
 * Asks the user whether to hide the floating button, or hides it without asking. showOrSkip is the
 * entry point: when FabGate reports enabled and the no-reminder flag is unset, it builds this
 * dialog with buttons that hide or show the button through the session's auth helper; otherwise it
 * hides the button at once. initView, run by the dialog base class, ties the checkbox to the
 * stored flag and then starts a preview image in a web view.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

class FabHideDialog extends ActionDialog {
    /**
     * Preference key for the no-reminder flag; while it is true, showOrSkip skips the dialog and
     * hides the button at once.
     */
    private static final String KEY_FAB_REMINDER = "key_FAB_REMINDER";

    FabHideDialog(@NonNull Activity activity, AbsDialog.Params params) {
        super(activity, params
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_fab_hide_dialog_layout"))
                .setWidthRes(ResourceUtils.getDimenId("m4399_ope_dialog_width_304")));
    }

    /**
     * Must run while OperateSession holds an activity, since the dialog is built on it. The flag
     * defaults to false, so the first call shows the dialog. Both buttons dismiss the dialog after
     * acting.
     */
    static void showOrSkip() {
        if (FabGate.isEnabled() &&
                !Preferences.getBoolean(KEY_FAB_REMINDER, false)) {
            // Hide fab when the onclick confirmed.
            new FabHideDialog(OperateSession.getInstance().getActivity(), new AbsDialog.Params()
                    .setPositiveButton(ResourceUtils.getStringId("m4399_ope_fab_hide_positive"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    OperateSession.getInstance().getAuthHelper().hideFab();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(ResourceUtils.getStringId("m4399_action_cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel explicitly shows the button again rather than leaving its
                            // state untouched.
                            OperateSession.getInstance().getAuthHelper().showFab();
                            dialog.dismiss();
                        }
                    })).show();
        } else {
            OperateSession.getInstance().getAuthHelper().hideFab();
        }
    }

    private void loadAnimation() {
        MaxHeightScrollView scrollView = (MaxHeightScrollView) findViewById(
                ResourceUtils.getIdByName("m4399_ope_id_dialog_max_scroll"));
        // Resets the scroll view to its top before capping its height, so the content starts at
        // the beginning.
        scrollView.smoothScrollTo(0, 0);
        scrollView.setMaxHeight(ResourceUtils.getDimenId("m4399_operate_fab_hide_dialog_max_height"));
        AlWebView webView = (AlWebView) findViewById(ResourceUtils.getIdByName("m4399_fab_hide_webview_gif"));
        webView.setVisibility(View.VISIBLE);
        webView.prepare();
        // The web view's own progress bar is hidden because the content is a local asset loaded in
        // one step.
        webView.findViewById(ResourceUtils.getIdByName("m4399_smooth_progress_bar")).setVisibility(View.GONE);
        ((WebView) webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview")))
                .loadDataWithBaseURL(null,
                        buildHtml("file:///android_asset/m4399_ope_fab_hide_animation.gif"),
                        null, null, null);
    }

    /**
     * Wraps the image in a minimal HTML page sized to the device width and stretches the img to
     * fill it, so the GIF scales to the web view instead of showing at its own size.
     */
    private String buildHtml(String src) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + src + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    @Override
    protected void initView() {
        CheckBox checkbox = (CheckBox) findViewById(ResourceUtils.getIdByName("m4399_fab_hide_no_reminder"));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written on every toggle, before either button is pressed, so ticking
                // it and then pressing cancel still suppresses the dialog next time.
                Preferences.putBoolean2(KEY_FAB_REMINDER, isChecked);
            }
        });
        loadAnimation();
    }
}
