/*
 * Makes an ActionDialog that any sender of the CLOSE_ACTION broadcast can close. The constructor
 * makes the activity the owner and registers a receiver on it, and receiving the action calls
 * dismiss. dismiss unregisters the receiver first and closes the window 800 ms later through a
 * Handler.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.NonNull;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.ActionDialog;

public class CloseDialog extends ActionDialog {
    /**
     * Built once when the class loads, so OperateCenter's config must already exist before
     * CloseDialog is first used.
     */
    public static final String CLOSE_ACTION = "close.secondary.dialog" + OperateCenter.getInstance().getConfig().getGameKey();

    private BroadcastReceiver closeReceiver;

    public CloseDialog(@NonNull Activity ctx, Params prams) {
        super(ctx, prams);
        // Must come before any dismiss, because dismiss unregisters through getOwnerActivity.
        setOwnerActivity(ctx);
        registerCloseReceiver(ctx);
    }

    private void registerCloseReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);
        closeReceiver = new BroadcastReceiver() {
            // Anything dismiss throws is caught here and printed.
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(closeReceiver, filter);
    }

    @Override
    protected void initView() {

    }

    @Override
    public void dismiss() {
        // The null check and reset let dismiss run more than once. Only the first call
        // unregisters, since a second unregisterReceiver on the same receiver throws
        // IllegalArgumentException.
        if (closeReceiver != null) {
            getOwnerActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        // new Handler() binds to the calling thread's looper, so dismiss must be called on a
        // looper thread. The window stays on screen for the 800 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from closing the window after the delay are caught and printed.
                    CloseDialog.super.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 800);
    }
}
