/*
 * Third step of the order chain, run when the coupon fetch returns. On success it asks
 * RechargeWhitelist for an answer. Once that answer arrives, it closes the loading dialog and then
 * either opens the recharge page or ends the recharge with code 5 and the whitelist's message. A
 * failed coupon fetch closes the dialog and ends with code 5 at once.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResultCallback;

class BalanceUpdateCallback implements ResultCallback<Void> {
    final BalanceFetchCallback fetchCallback;

    BalanceUpdateCallback(BalanceFetchCallback callback) {
        fetchCallback = callback;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // 3: Confirm the whitelist switch
        if (result.success()) {
            // Only the success of the whitelist request picks the branch; its Boolean value is not
            // read here.
            fetchCallback.orderCallback.manager.whitelist.requestWhitelist(new ResultCallback<Boolean>() {
                @Override
                public void onResult(AlResult<Boolean> result) {
                    // The dialog belongs to the activity, so it is only dismissed while the
                    // activity is still alive.
                    if (PackageUtils.isActivityAlive(fetchCallback.orderCallback.activity)) {
                        fetchCallback.orderCallback.dialog.dismiss();
                    }

                    if (!result.success()) {
                        fetchCallback.orderCallback.manager.onRechargeResult(
                                new AlResult<Void>(5, false,
                                        result.message())
                        );
                    } else {
                        fetchCallback.orderCallback.manager.openRechargePage(fetchCallback.orderCallback.activity);
                    }
                }
            });
        } else {
            if (PackageUtils.isActivityAlive(fetchCallback.orderCallback.activity)) {
                fetchCallback.orderCallback.dialog.dismiss();
            }

            fetchCallback.orderCallback.manager.onRechargeResult(
                    new AlResult<Void>(5, false, result.message())
            );
        }
    }
}
