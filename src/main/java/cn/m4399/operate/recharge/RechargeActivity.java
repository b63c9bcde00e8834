/*
 * Hosts the recharge pages and cancels the running recharge once when the page goes away.
 */
package cn.m4399.operate.recharge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

public class RechargeActivity extends AbsActivity {
    /**
     * Set after the first release, so finish followed by onDestroy cancels only once.
     */
    private boolean closed;

    private void releaseRecharge() {
        if (!closed) {
            RechargeManager.getInstance().cancelRecharge();
            closed = true;
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the orientation to the value in the SDK config.
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
    }

    @Override
    public void finish() {
        super.finish();
        // Releasing in finish as well as onDestroy reports the cancel as soon as the page closes;
        // cancelRecharge does nothing once recharging is false.
        releaseRecharge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRecharge();
    }
}
