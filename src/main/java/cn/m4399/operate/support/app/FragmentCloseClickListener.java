/*
 * Click handler for an HtmlFragment page's close button; each click calls the fragment's close,
 * which either dismisses it or goes back.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class FragmentCloseClickListener implements View.OnClickListener {
    final FragmentPageClient client;

    FragmentCloseClickListener(FragmentPageClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.close();
    }
}
