package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * The query order callback, which will be invoked when query order completed.
 */
class InquiryCallback implements ResultCallback<Void> {
    final PayDisplayInterceptor interceptor;

    InquiryCallback(PayDisplayInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // The result is converted to a pay status and reported before the dialog is torn down.
        interceptor.dialog.callback.onResult(interceptor.dialog.channel.toStatus(result));
        interceptor.dialog.dismiss();
        // Released after dismissal, matching the other interceptors.
        interceptor.dialog.webView.release();
    }
}
