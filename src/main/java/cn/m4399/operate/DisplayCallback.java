/*
 * Forwards the order result fetched by the interceptor to the recharge dialog, then releases the
 * dialog's web view, so the result is reported before the page is torn down.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class DisplayCallback implements ResultCallback<Void> {
    final DisplayInterceptor interceptor;

    DisplayCallback(DisplayInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        interceptor.dialog.onPayResult(result);
        interceptor.dialog.webView.release();
    }
}
