/*
 * Close button handler for a fragment page watched by ResultPageClient; a click closes the
 * HtmlFragment held by that client.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class ResultCloseClickListener implements View.OnClickListener {
    final ResultPageClient client;

    ResultCloseClickListener(ResultPageClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.fragment.close();
    }
}
