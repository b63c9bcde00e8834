/*
 * Pays an order through the Alipay app's bound service. checkParam refuses up front when no
 * service answers the intent. startPay binds to the service, calls pay with the order URL on a
 * worker thread, then unbinds and reports the outcome on the main thread.
 */
package cn.m4399.operate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONObject;

/**
 * Channel 39: the Alipay app pays the order through its "com.alipay.android.app.IAlixPay" service.
 * Whatever the app answers, the server is then asked whether the order was paid.
 */
class PayChannel39 extends PayChannel2 {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    /**
     * A fresh intent on each call, limited to the Alipay package so only that app's service can
     * resolve it.
     */
    private static Intent serviceIntent() {
        return new Intent("com.alipay.android.app.IAlixPay").setPackage(ALIPAY_PACKAGE);
    }

    @Override
    protected AlResult<Void> checkParam(String channelId) {
        // Refused before any request is made when the Alipay app cannot take the order.
        return OperateSdk.getAppContext().getPackageManager().resolveService(serviceIntent(), 0) != null ? AlResult.OK :
                new AlResult<Void>(3, false, ResourceUtils.getStringId("m4399_pay_impl_alipay_not_installed"));
    }

    @Override
    protected void startPay(final FragmentActivity activity, final JSONObject data, final ResultCallback<PayStatus> callback) {
        // Binding and unbinding both go through the application context, so the same context that
        // bound the service is the one that unbinds it.
        final Context context = activity.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                // Captured so the runnable posted later can unbind this very connection.
                final ServiceConnection self = this;
                // Stamped when the service connects, just before the pay call starts.
                mLaunchTime = System.currentTimeMillis();
                // The binder call runs on the SDK executor, off the main thread.
                OperateSdk.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        AlResult<Void> result;
                        try {
                            AlixPayService.AlixPayStub.asInterface(binder).pay(data.optString("url"));
                            // Status 2 with success only means the pay call returned without an
                            // exception, not that the order was paid.
                            result = new AlResult<>(2, true, ResourceUtils.getStringId("m4399_pay_status_processing_details"));
                        } catch (Exception e) {
                            // Any exception from the binder call, such as a dead service, becomes
                            // a failed status 3.
                            result = new AlResult<>(3, false, ResourceUtils.getStringId("m4399_pay_impl_web_pay_failed"));
                        }
                        final AlResult<Void> paid = result;
                        // Unbinding and the callback both happen on the main thread, in that
                        // order.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                context.unbindService(self);
                                callback.onResult(toStatus(paid));
                            }
                        });
                    }
                });
            }

            // Disconnects are ignored; a result is only posted from onServiceConnected or from the
            // failed bind below.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // When bindService returns false the connection never fires, so the failure is reported
        // right away.
        if (!context.bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE)) {
            callback.onResult(toStatus(new AlResult<Void>(3, false,
                    ResourceUtils.getStringId("m4399_pay_impl_alipay_not_installed"))));
        }
    }
}
