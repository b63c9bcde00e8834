/*
 * Sends a payment order to the pay server and turns the reply into a result for the caller,
 * sometimes after an anti-addiction dialog or a captcha step. pay builds the body with
 * buildParams, picks the target URL and stores the prepared request in the request field;
 * sendOrder executes it, and handleResult maps the reply's stat text to a status. Because the
 * request is kept, a passed captcha resends the same body and the error reports read its body
 * params, so pay must run before either. The captcha path calls back only once the dialog reports
 * its result. After the anti-addiction code is returned, a verified user's activity is finished
 * rather than the order being resent.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.StringEncoder;
import cn.m4399.operate.guard.anti.AgaDialog;
import cn.m4399.operate.guard.anti.AuthFlow;
import cn.m4399.operate.guard.anti.BBSFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submit order for payment
 */

public class OrderSubmitter {
    /**
     * Stat texts that the server returns; the four idcard values all lead to the anti-addiction
     * dialog.
     */
    private static final String IDCARD_NONE = "idcard_none";
    private static final String IDCARD_LESS_8 = "idcard_less_8";
    private static final String IDCARD_LESS_16 = "idcard_less_16";
    private static final String IDCARD_LESS_18 = "idcard_less_18";
    public static final String REQUEST_UNUSUAL = "request_unusual";
    public static final String MARK_REPEAT = "mark_repeat";
    private static final String BZ_SUCCESS = "bz_success";

    /**
     * Result code reported when the order is stopped by anti-addiction
     */
    public static final int CODE_AGA_DETAILS = 256;

    /**
     * The last prepared order request, reused by the captcha resend and by the error reports.
     */
    private NetworkRequest request;

    /**
     * Copies the order's extras first, so any key set below overrides an extra with the same name.
     * Channel 55 uses action chinaums and every other channel uses api.
     */
    public static Map<String, String> buildParams(OrderModel order) {
        String subject = order.getDiscountedPrice().getValue();
        String channelId = order.getChannelId();

        Map<String, String> params = new HashMap<>(order.extras);
        if ("55".equals(channelId)) {
            params.put("ac", "chinaums");
        } else {
            params.put("ac", "api");
        }

        params.put("device", OperateSession.getInstance().getDeviceInfo());
        String mark = order.getMark();
        params.put("mark", mark);
        params.put("pay_money", String.valueOf(order.getPayable()));

        params.put("jelock", "1");

        // Pay type 39 takes the subject without '+' characters
        if ("39".equals(channelId)) {
            params.put("subject", subject.replaceAll("\\+", ""));
        } else {
            // Other channels send the subject URL-encoded.
            params.put("subject", StringEncoder.urlEncode(subject));
        }

        params.put("pay_type", channelId);

        UserModel user = OperateSession.getInstance().getUserModel();
        params.put("uid", user.uid);
        params.put("uname", user.name);
        params.put("token", user.accessToken);
        params.put("server", user.server);

        ConfigModel config = OperateSession.getInstance().getConfig();
        String gameUnion = RechargeManager.getInstance().getPayInfo().gameUnion;
        params.put("game_union", gameUnion);
        params.put("game_name", config.basic.gameName);

        // Hashes the encoded game union, channel, payable amount, mark, uid, URL-encoded name and
        // token, and keeps characters 8 to 23 of the digest, 16 characters in all.
        params.put("sdk_sign", Md5Utils.md5(StringEncoder.encodeAll(
                gameUnion, channelId, order.getPayable(), mark, user.uid, StringEncoder.urlEncode(user.name), user.accessToken
        )).substring(8, 24));
        // The passthrough text is reparsed, so empty or broken JSON is sent as an empty object.
        params.put("backupInfo", normalizeJson(order.origin.passthrough()));
        // Only channel 77 adds the game name as body.
        if ("77".equals(channelId)) {
            params.put("body", config.basic.gameName);
        }

        return params;
    }

    /**
     * Returns the compact form of a JSON object; for example, '{ "a" : 1 }' becomes '{"a":1}'. An
     * empty input, or one that fails to parse, gives '{}', so the result is never null.
     */
    @NonNull
    private static String normalizeJson(String rawJson) {
        try {
            if (!TextUtils.isEmpty(rawJson)) {
                JSONObject json = new JSONObject(rawJson);
                return json.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject().toString();
    }

    /**
     * Submit the order.
     *
     * @param activity Owner activity.
     * @param order    User's order.
     */
    public void pay(final FragmentActivity activity, final OrderModel order,
                    final ResultCallback<ExchangeResponse> callback) {
        RechargeManager rechargeManager = RechargeManager.getInstance();

        Map<String, String> params = buildParams(order);
        String url = "https://pay.sdk.example/sdk_pay_notify.php";
        // When the manager allows it, the action becomes department and the body goes to the pay
        // info's bzTestUrl instead of the default endpoint. The rest of the body stays as
        // buildParams built it.
        if (rechargeManager.isRechargeAllowed()) {
            params.put("ac", "department");
            url = rechargeManager.getPayInfo().bzTestUrl;
        }
        // Kept in the field so that a resend after the captcha and the error reports use this
        // exact body.
        request = NetworkRequest.post()
                .setUrl(url)
                .addBodyParams(params);
        sendOrder(activity, order, callback);
    }

    private void sendOrder(final FragmentActivity activity, final OrderModel order, final ResultCallback<ExchangeResponse> callback) {
        // A failed request is reported with the sent body and handed to the caller unchanged. A
        // completed request goes to handleResult whatever its stat.
        request.executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        if (result.success()) {
                            handleResult(activity, order, result, callback);
                        } else {
                            new ErrorReporter()
                                    .setAction("pay.order")
                                    .setParams(request.getBodyParams())
                                    .setErrorResponse(String.valueOf(result))
                                    .setStatusCode(result.code())
                                    .report();

                            callback.onResult(result);
                        }
                    }
                }
        );
    }

    private void handleResult(FragmentActivity activity, OrderModel order, AlResult<ExchangeResponse> result,
                              ResultCallback<ExchangeResponse> callback) {
        // msg joins msg and error_msg; for example, 'limit' and '' give 'limit'. Only when both
        // are empty does the parse-error text replace it.
        JSONObject backData = result.data().getData();
        String stat = backData.optString("stat", "error");
        String msg = backData.optString("msg", "")
                + backData.optString("error_msg", "");
        if (TextUtils.isEmpty(msg)) {
            msg = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_network_error_parse"));
        }

        // Calculate the status code from status text.
        int statusCode;
        // A missing stat reads as 'error' and, like any unknown text, maps to -1.
        switch (stat) {
            case "success":
                statusCode = 0;
                break;
            case MARK_REPEAT:
                statusCode = 7;
                break;
            case REQUEST_UNUSUAL:
                statusCode = 5;
                break;
            case IDCARD_NONE:
                statusCode = 1;
                break;
            case IDCARD_LESS_8:
                statusCode = 2;
                break;
            case IDCARD_LESS_16:
                statusCode = 3;
                break;
            case IDCARD_LESS_18:
                statusCode = 4;
                break;
            case BZ_SUCCESS:
                statusCode = 6;
                break;
            default:
                statusCode = -1;
                break;
        }

        switch (statusCode) {
            case 0:
                // Success passes the server reply through unchanged.
                callback.onResult(result);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // The dialog is shown and the caller gets code 256 at once, without waiting for
                // the user's choice in the dialog.
                showAntiAddictionDialog(activity, order, backData, msg);
                callback.onResult(new AlResult<ExchangeResponse>(
                        CODE_AGA_DETAILS,
                        false,
                        ResourceUtils.getStringId("m4399_pay_status_failed_details_aga"),
                        result.data()));
                break;
            case 5:
                // The caller is not called here; the captcha dialog later decides whether the
                // order is cancelled or resent.
                showCaptcha(activity, order, callback);
                break;
            case 6:
                // bz_success ends as a non-success result with code 41 and the success-subject
                // text, carrying no reply data.
                callback.onResult(new AlResult<ExchangeResponse>(
                        41, false,
                        ResourceUtils.getStringId("m4399_pay_status_success_subject")));
                break;
            default:
                // Any other stat is reported with status 3 and the sent body, then returned as
                // code 3 with the server message and the reply data.
                new ErrorReporter()
                        .setAction("pay.order")
                        .setParams(request.getBodyParams())
                        .setErrorResponse(String.valueOf(backData))
                        .setStatusCode(3)
                        .report();

                callback.onResult(new AlResult<>(3, false, msg, result.data()));
                break;
        }
    }

    /**
     * Cancel reports code 1 with the evaded text. A passed check resends the stored request, and
     * its reply runs through handleResult again, so a second captcha demand opens another dialog.
     */
    private void showCaptcha(final FragmentActivity activity, final OrderModel order,
                             final ResultCallback<ExchangeResponse> callback) {
        OrderCaptcha dialog = new OrderCaptcha(activity) {
            @Override
            protected void onCaptchaResult(int result) {
                if (result == 1) {
                    callback.onResult(new AlResult<ExchangeResponse>(
                            1, false,
                            ResourceUtils.getStringId("m4399_pay_captcha_msg_evaded")));
                } else {
                    sendOrder(activity, order, callback);
                }
            }
        };
        dialog.show();
    }

    /**
     * Builds the model from the reply. The detail link opens the forum post or page, and the
     * dialog's button listener starts identity verification.
     */
    private void showAntiAddictionDialog(final Activity activity, final OrderModel order, JSONObject data, String msg) {
        final AntiAddictionModel model = new AntiAddictionModel();
        model.parseFrom(data);

        AgaDialog dialog = new AgaDialog(activity, model, msg,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDetails(activity, model.detailUrl, model.forumsId);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyAntiDialog(activity, (AgaDialog) dialog, order);
                    }
                });
        dialog.show();
    }

    private void verifyAntiDialog(final Activity activity, final AgaDialog dialog, final OrderModel order) {

        // Only a successful verification, with the activity still alive, refreshes the coupon
        // (when the order has one) and closes the activity. The order is not resent here.
        AuthFlow.showAuthFlow(activity, dialog, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success() && PackageUtils.isActivityAlive(activity)) {
                    if (order.hasCoupon()) {
                        order.getCoupon().update(order.origin.mark(), order.getPayable(), order.getStatus());
                    }
                    activity.finish();
                }
            }
        });
    }

    private void openDetails(Activity activity, String detailUrl, int forumsId) {
        // An empty link is only logged, so the detail action does nothing.
        if (TextUtils.isEmpty(detailUrl)) {
            Logger.forceError("WARNING:  error for url isEmpty");
            return;
        }
        int forum = 0;
        // When the game box handler is installed, the post id is the number after the last '-'.
        // For example, a link ending in 'post-123' gives 123, while 'post-12a' or a link with no
        // '-' leaves 0.
        if (GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
            // The forum post id follows the last '-' of the url
            if (detailUrl.contains("-")) {
                String dfs = detailUrl.substring(detailUrl.lastIndexOf("-") + 1);
                try {
                    forum = Integer.parseInt(dfs);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            new GameBoxLauncher().withForumPost(forum, forumsId, "extra_pay_anti").showOnUiThread(activity);
        } else {
            // Otherwise the link opens in a full-screen web page hosted by OperateActivity.
            HtmlFullScreenFragment54.newBuilder().fragment(BBSFragment.class).
                    url(detailUrl).
                    setOrientation(1).
                    start(activity, OperateActivity.class);
        }
    }
}
