/*
 * Validates a recharge request before any network call. The activity, pay config, user, order
 * fields and SDK setup are checked in that order, and the first failure stops the rest. Each
 * failure is reported to RechargeManager's onRechargeResult, with code 7 for an invalid user and
 * code 5 for every other check, so the caller only needs the boolean.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.Order;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

class RechargeChecker {
    /**
     * The money range is inclusive at both ends: 1 and 50000 pass, while 0 and 50001 fail.
     */
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;

    private boolean isActivityValid(Activity context) {
        if (!PackageUtils.isActivityAlive(context)) {
            reportError("Activity invalid, ignore recharge call this time");
            return false;
        }

        return true;
    }

    private boolean isPayConfigValid(PayConfig conf) {
        if (null == conf || conf.isChannelListEmpty()) {
            reportErrorCode(ResourceUtils.getStringId("m4399_ope_init_pay_config_error"));
            return false;
        }

        return true;
    }

    private boolean isUserValid() {
        if (!OperateSession.getInstance().getUserModel().isValid()) {
            RechargeManager.getInstance().onRechargeResult(
                    new AlResult<Void>(
                            7,
                            false,
                            ResourceUtils.getStringId("m4399_ope_user_invalid")
                    )
            );
            return false;
        }

        return true;
    }

    // Make sure that all fields are valid
    private boolean isOrderValid(Order order) {
        // Check mark
        final String mark = order.mark();
        // Length is checked before characters, so an over-long mark reports the length error even
        // if it also holds illegal characters.
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            reportError(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_pay_error_mark_length_exceed")));
            return false;
        } else {
            for (int i = 0; i < mark.length(); i++) {
                // Each character must appear in Order.MARK_CHARSETS; the first one that does not
                // is named in the message.
                if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                    reportError(
                            ResourceUtils.getFormattedString(
                                    ResourceUtils.getStringId("m4399_pay_error_mark_contains_illegal_char"),
                                    mark.charAt(i)
                            )
                    );
                    return false;
                }
            }
        }

        // Check money
        final int money = order.money();
        if (money < MIN_MONEY || money > MAX_MONEY) {
            reportErrorCode(ResourceUtils.getStringId("m4399_pay_error_money_exceed_limit"));
            return false;
        }

        // Check commodity which is optional
        final String commodity = order.commodity();
        // An empty or null commodity passes. Otherwise its length times two must not exceed 64, so
        // at most 32 characters: 32 passes, while 33 gives 66 and fails.
        if (!TextUtils.isEmpty(commodity) && commodity.length() * 2 > 64) {
            reportErrorCode(ResourceUtils.getStringId("m4399_pay_error_commodity_length_exceed"));
            return false;
        }
        return true;
    }

    private boolean isSdkReady() {
        if (!OperateSession.getInstance().hasAppContext()) {
            reportErrorCode(ResourceUtils.getStringId("m4399_login_error_not_init"));
            return false;
        }
        return true;
    }

    /**
     * Takes a string resource id, while reportError below takes text; both build a code 5 result.
     */
    private void reportErrorCode(int message) {
        RechargeManager.getInstance().onRechargeResult(
                new AlResult<Void>(5, false, message)
        );
    }

    private void reportError(String message) {
        RechargeManager.getInstance().onRechargeResult(
                new AlResult<Void>(5, false, message)
        );
    }

    /**
     * Checks run left to right and stop at the first false, so at most one error is reported per
     * call.
     */
    boolean canRecharge(Order order, PayConfig payConfig, Activity context) {
        return isActivityValid(context)
                && isPayConfigValid(payConfig)
                && isUserValid()
                && isOrderValid(order)
                && isSdkReady();
    }
}
