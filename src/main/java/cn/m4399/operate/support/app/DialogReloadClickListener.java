/*
 * Click handler for a web dialog's return button once history exists; each click steps the
 * dialog's web view back one page.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class DialogReloadClickListener implements View.OnClickListener {
    final DialogPageClient client;

    DialogReloadClickListener(DialogPageClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.dialog.webView.goBack();
    }
}
