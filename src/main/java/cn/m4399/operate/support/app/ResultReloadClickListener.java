/*
 * Return button handler for a fragment page watched by ResultPageClient; each click moves its web
 * view back one page.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class ResultReloadClickListener implements View.OnClickListener {
    final ResultPageClient client;

    ResultReloadClickListener(ResultPageClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.webView.goBack();
    }
}
