/*
 * Click handler for a web dialog's close button; each click closes the HtmlDialog held by the page
 * client it was built with.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class DialogCloseClickListener implements View.OnClickListener {
    final DialogPageClient client;

    DialogCloseClickListener(DialogPageClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.dialog.close();
    }
}
