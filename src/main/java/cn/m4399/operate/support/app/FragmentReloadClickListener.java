/*
 * Return button handler for an HtmlFragment page that has history; each click steps its web view
 * back one page.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class FragmentReloadClickListener implements View.OnClickListener {
    final FragmentPageClient client;

    FragmentReloadClickListener(FragmentPageClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.webView.goBack();
    }
}
