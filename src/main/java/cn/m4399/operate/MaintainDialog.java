/*
 * Shows a page from a URL in a dialog built on HtmlDialog. Any link the page navigates to is
 * handed to an external activity instead of being loaded in the dialog's WebView. The closable
 * flag is passed to setCancelable2 in the constructor, and initView also uses it to decide whether
 * the close icon is shown and wired to dismiss.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

/**
 * Maintain dialog, display html from url.
 */
class MaintainDialog extends HtmlDialog {

    /**
     * Read later in initView to decide whether the close icon is shown.
     */
    private final boolean closable;

    MaintainDialog(@NonNull Activity activity, String url, String title,
                   boolean closable) {
        // Theme, layout and width are resolved from their string names through ResourceUtils, so
        // those resources must exist under exactly these names.
        super(activity, url, 2,
                new AbsDialog.Params()
                        .setThemeRes(ResourceUtils.getStyleId("m4399.Theme.Dialog.Base"))
                        .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_maintain_dialog"))
                        .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium"))
                        .setTitle2(title)
                        .setCancelable2(closable));
        this.closable = closable;
    }

    @Override
    protected void initView() {
        super.initView();

        // The override always returns true, so the WebView never loads a navigated link itself.
        // Each link is sent out as an ACTION_VIEW intent instead.
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MaintainDialog.this.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no activity handles the intent, a second try targets the stock browser.
                    // If that browser is also missing, the link is simply not opened.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    try {
                        MaintainDialog.this.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            }
        });

        //判断是否可以关闭
        if (closable) {
            // When closable is false, the icon keeps whatever visibility the layout gives it and
            // no click handler is attached.
            setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_id_iv_close"), true);
            setOnClick(ResourceUtils.getIdByName("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaintainDialog.this.dismiss();
                }
            });
        }
    }
}
