/*
 * Builds and sends the order-creation request to the pay index endpoint. When the config is for
 * cloud, requestPay makes no request and reports code 0 with success true. Otherwise it posts the
 * fields from buildPayParams, which include a signature from signPayParams. The response code
 * decides the result: 200 is OK, or code 42 when the created order carries yun_game 1; 58 passes
 * through as success with the server message; anything else is a failure carrying its code and
 * message.
 */
package cn.m4399.operate.recharge;

import android.support.annotation.Nullable;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.StringEncoder;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发送支付请求
 */
class PayRequester {
    private static final String PAY_INDEX_URL = "https://m.api.example/openapiv2/pay-index.html";

    private Map<String, String> buildPayParams(Order order) {
        OperateSession session = OperateSession.getInstance();
        UserModel user = session.getUserModel();
        ConfigModel config = session.getConfig();
        Map<String, String> params = new HashMap<>();

        params.put("device", session.getDeviceInfo());
        params.put("state", user.state);
        params.put("mark", order.mark());
        // The value "77" is also hashed in signPayParams, so the two must stay equal.
        params.put("pay_type", "77");
        params.put("token", user.accessToken);

        if (order.hasCommodity()) {
            params.put("subject", order.commodity());
        }
        params.put("pay_money", String.valueOf(order.money()));
        // The excess-support flag is sent as "1" or "0".
        params.put("jelock", order.supportExcess() ? "1" : "0");

        params.put("sdk_sign", signPayParams(user, order, RechargeManager.getInstance().getPayInfo().gameUnion));

        params.put("rtnType", "info");
        params.put("server", user.server);
        params.put("body", config.basic.gameName);

        return params;
    }

    /**
     * The signature is the MD5 of the base64 form of gameUnion + "77" + money + mark + uid +
     * URL-encoded name + token, cut to characters 8 through 23, which is 16 characters. If the
     * name cannot be encoded, the raw name is used instead.
     */
    private String signPayParams(UserModel user, Order order, String gameUnion) {
        String username = user.name;
        try {
            username = URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder builder = new StringBuilder();
        builder.append(gameUnion).append("77").append(order.money())
                .append(order.mark()).append(user.uid).append(username).append(user.accessToken);
        return Md5Utils.md5(StringEncoder.base64Encode(builder)).substring(8, 24);
    }

    void requestPay(final Order order, final ResultCallback<Void> callback) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config.isForCloud()) {
            callback.onResult(new AlResult<Void>(0, true,
                    "Ignore pay simulation for OperateConfig.setForCloud(true)"));
            return;
        }

        NetworkRequest request = NetworkRequest.post()
                .setUrl(PAY_INDEX_URL)
                .addBodyParams(buildPayParams(order));

        ResultCallback<ExchangeResponse> resultCallback = new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                int code = result.code();
                // For 200 the data is inspected to tell a cloud-game order apart from a normal
                // one.
                if (code == 200) {
                    if (isYunGame(result.data().getData())) {
                        callback.onResult(new AlResult<Void>(42, true,
                                ResourceUtils.getStringId("m4399_pay_cloud_message_forward")));
                        return;
                    }
                    callback.onResult(AlResult.OK);
                    return;
                } else if (code == 58) {
                    callback.onResult(new AlResult<Void>(code, true, result.message()));
                    return;
                }

                // Any other code, including transport failures, reaches the caller as a failure
                // with the original code and message.
                callback.onResult(new AlResult<Void>(result.code(), false, result.message()));
            }
        };

        request.executeAsync(ExchangeResponse.class, resultCallback);
    }

    boolean isYunGame(@Nullable JSONObject orderCreated) {
        // A null payload or a missing yun_game key counts as not a cloud game, because optInt
        // defaults to 0.
        return orderCreated != null && orderCreated.optInt("yun_game", 0) == 1;
    }
}
