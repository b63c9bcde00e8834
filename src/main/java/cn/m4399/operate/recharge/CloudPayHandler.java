/*
 * Handles a pay request for a cloud-game session that arrives as a key/value map, and also
 * forwards orders to another app by broadcast. handleCloudPay shows a progress dialog, parses the
 * order, then checks the user arguments and the device JSON. Each failed check reports through the
 * listener with code 5 and a localized message. When all checks pass, it stores the device and pay
 * info, logs in by token, and on success sets the server and hands the order and the still-open
 * dialog to RechargeManager.prepareRecharge. forwardToGameBox goes the other way: it packs order,
 * user, config and device data into a broadcast Intent and reports code 42 to RechargeManager.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CloudPayHandler {
    final OperateCenter.OnRechargeFinishedListener listener;
    /**
     * Intent action used for the broadcast sent by forwardToGameBox.
     */
    private static final String cloudPayAction = "PayForCloud.ACTION_CLOUD_PAY";

    public CloudPayHandler(OperateCenter.OnRechargeFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Reports a failure and returns false when StringUtils.isAllNotEmpty rejects state or uid, so
     * the caller stops before login.
     */
    private boolean validateUserArgs(String state, String uid) {
        if (!StringUtils.isAllNotEmpty(state, uid)) {
            fail(ResourceUtils.getStringId("m4399_pay_cloud_error_user_args"));
            return false;
        }

        return true;
    }

    /**
     * The device string must parse as a JSON object with a non-empty DEVICE_MODEL; unparsable text
     * and a missing or empty model both give the same device error.
     */
    private boolean validateDevice(String device) {
        try {
            JSONObject json = new JSONObject(device);
            if (TextUtils.isEmpty(json.optString("DEVICE_MODEL", ""))) {
                fail(ResourceUtils.getStringId("m4399_pay_cloud_error_device_error"));
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            fail(ResourceUtils.getStringId("m4399_pay_cloud_error_device_error"));
            return false;
        }

        return true;
    }

    /**
     * Every failure from this class reaches the listener with success false and code 5; only the
     * message differs.
     */
    private void fail(int msgId) {
        listener.onRechargeFinished(false, 5, ResourceUtils.getString3(msgId));
    }

    private Order parseOrder(Map<String, String> request) {
        // Money stays 0 when the key is absent or not an integer, so "12.5", "abc" and "0" all end
        // in the order-argument error.
        int money = 0;
        String buffer = request.get("money");
        if (buffer != null) {
            try {
                money = Integer.parseInt(buffer);
            } catch (Throwable ignored) {
            }
        }
        if (money == 0) {
            fail(ResourceUtils.getStringId("m4399_pay_cloud_error_order_args"));
            return null;
        }

        String mark;
        if (TextUtils.isEmpty(mark = request.get("mark"))) {
            fail(ResourceUtils.getStringId("m4399_pay_cloud_error_order_args"));
            return null;
        }

        Order order = new Order(money, mark);

        // Boolean.parseBoolean is true only for "true", ignoring case, so a missing or any other
        // value leaves excess support off.
        boolean supportExcess = false;
        buffer = request.get("support_excess");
        if (buffer != null) {
            try {
                supportExcess = Boolean.parseBoolean(buffer);
            } catch (Throwable ignored) {
            }
        }
        order.supportExcess(supportExcess);

        String commodity;
        // The commodity is applied only when it is non-empty; otherwise the Order keeps whatever
        // value it had.
        if (!TextUtils.isEmpty(commodity = request.get("commodity"))) {
            order.commodity(commodity);
        }

        // Passthrough is always set, even when the request has none, because buildPassthrough
        // always returns a JSON object.
        String passthrough = request.get("passthrough");
        order.passthrough(buildPassthrough(passthrough));

        return order;
    }

    /**
     * 合并 passthrough
     * @param passthrough 原始值
     * @return 加上 source 字段的 passthrough
     */
    private String buildPassthrough(String passthrough) {
        // Text that is not a JSON object is discarded with a logged stack trace, so "abc" becomes
        // {"source":8002}, while {"a":1} becomes {"a":1,"source":8002} and an existing source
        // value is overwritten.
        JSONObject json = null;
        try {
            if (!TextUtils.isEmpty(passthrough)) {
                json = new JSONObject(passthrough);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("source", 8002);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public void forwardToGameBox(Order order) {
        // Sends the order without paying locally. Money and support_excess are written as strings,
        // for example 100 becomes "100", matching the string map that parseOrder reads.
        Logger.debug("Example Operate SDK: recharge forward to game box client");

        Intent intent = new Intent(cloudPayAction);
        intent.putExtra("money", String.valueOf(order.money()));
        intent.putExtra("mark", order.mark());
        intent.putExtra("commodity", order.commodity());
        intent.putExtra("support_excess", String.valueOf(order.supportExcess()));
        intent.putExtra("passthrough", order.passthrough());

        OperateSession session = OperateSession.getInstance();
        UserModel user = session.getUserModel();
        intent.putExtra("state", user.state);
        intent.putExtra("uid", user.uid);
        intent.putExtra("server_id", user.server);

        OperateConfig config = OperateCenter.getInstance().getConfig();
        intent.putExtra("orientation", String.valueOf(config.getOrientation()));
        intent.putExtra("game_key", config.getGameKey());

        intent.putExtra("game_union", RechargeManager.getInstance().getPayInfo().gameUnion);
        intent.putExtra("device", session.getDeviceInfo());

        // The broadcast goes out through the application context, so it does not depend on a live
        // Activity.
        OperateSdk.getAppContext().sendBroadcast(intent);
        Logger.debugFormat("Forward pay request: %s", intent.getExtras());

        // Reports code 42 with success true and the forward message resource; nothing here waits
        // for the receiving app.
        RechargeManager.getInstance().onRechargeResult(new AlResult<Void>(42,
                true, ResourceUtils.getStringId("m4399_pay_cloud_message_forward")));
    }

    public void handleCloudPay(final Activity activity, final Map<String, String> request) {
        Logger.debugFormat("Handle cloud pay request: %s", request);

        String state = request.get("state");
        final String uid = request.get("uid");
        final String device = request.get("device");

        // The dialog is shown before any check, so every early exit below must dismiss it.
        final ProgressDialog progress = ProgressDialog.createAndShow(activity,
                ResourceUtils.getStringId("m4399_pay_cloud_message_processing"));

        final Order order = parseOrder(request);
        if (order == null || !validateUserArgs(state, uid) || !validateDevice(device)) {
            progress.dismiss();
            return;
        }

        final OperateSession session = OperateSession.getInstance();
        // The device code and pay info are stored before login, so they are already set even if
        // login then fails.
        session.setDeviceCode(device);

        final RechargeManager rechargeManager = RechargeManager.getInstance();
        rechargeManager.setPayInfo(device, uid);

        // Login runs asynchronously. On success the open dialog passes to prepareRecharge; on
        // failure it is dismissed here.
        session.loginByToken(state, uid, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    // server_id is applied only after login succeeds, to the user model the
                    // session holds at that point.
                    session.getUserModel().server = request.get("server_id");
                    rechargeManager.prepareRecharge(activity, progress, order, listener);
                    return;
                }

                fail(ResourceUtils.getStringId("m4399_pay_cloud_error_user"));
                progress.dismiss();
            }
        });
    }
}
