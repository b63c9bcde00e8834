/*
 * Loads the pay configuration in two chained network requests, keeps a per-uid order history and
 * delivery queue in step with the logged-in user, and lets cloud-game callers drop stale state.
 * queryPayConfig posts device info, then requestConfig merges a channel list into the returned
 * config. Only when both succeed is the device string cached and onConfigLoaded run, which
 * registers this object as a user observer and switches to the current user. After that, update
 * reacts to login, logout and user changes, and setDeliveringListener can start the delivery queue
 * later. The history, historyUid and historyLoader fields are replaced together on each switch and
 * cleared together by reset.
 */
package cn.m4399.operate.recharge;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.PayChannelList;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.history.OrderDeliveryQueue;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

class PayConfigManager implements Observer {
    private static final String confUrl = "https://m.api.example/openapiv2/conf.html";
    private static final String payNotifyUrl = "https://pay.my.example/sdk_pay_notify.php?ac=payconfig";

    /**
     * Null until both requests of queryPayConfig succeed; checkPayConfig can set it back to null,
     * and update then skips user switches until a reload.
     */
    PayConfig payConfig;
    // 缓存加载支付配置时使用的设备信息 json 字符串
    String payConfigJson;

    // 支付订单，依赖于 uid，随 uid 的变化而切换对象
    OrderHistoryStore history;
    /**
     * Created only when a delivering listener is set at switch time; every switch stops the
     * previous queue before starting a new one.
     */
    OrderDeliveryQueue historyLoader;

    // 当前订单记录对应的 uid
    private String historyUid;
    // 游戏设置的发货监听
    private SingleGame.OnDeliveringGoodsListener deliveringListener;

    private final BalanceProvider balanceProvider = new BalanceProvider();
    private final CouponProvider couponProvider = new CouponProvider();

    public PayConfigManager() {
    }

    /**
     * Needs payConfig assigned first, because switchUser reads payConfig.orderLifetime.
     */
    private void onConfigLoaded(AlResult<PayConfig> result) {
        payConfig = result.data();

        OperateSession.getInstance().addUserObserver(this);
        UserModel user = OperateSession.getInstance().getUserModel();
        if (user.isValid()) {
            switchUser(user.uid);
        }
    }

    /**
     * Second loading step: prevConf is the config from the first request and is changed in place
     * by applyChannelList, so on success the callback gets that same object; on failure it gets an
     * AlResult built from the channel-list result.
     */
    private void requestConfig(final PayConfig prevConf, final ResultCallback<PayConfig> callback) {
        // 请求渠道列表，并合并到支付配置中
        final NetworkRequest request = NetworkRequest.post().setUrl(payNotifyUrl)
                .addBodyParam("game_union", prevConf.gameUnion)
                .addBodyParam("sdk_version", OperateSession.getVersion());

        ResultCallback<PayChannelList> syncCallback = new ResultCallback<PayChannelList>() {
            @Override
            public void onResult(AlResult<PayChannelList> result) {
                if (result.success()) {
                    prevConf.applyChannelList(result.data());
                    callback.onResult(new AlResult<>(AlResult.OK, prevConf));
                } else {
                    callback.onResult(new AlResult<PayConfig>(result));
                }
            }
        };

        request.executeAsync(PayChannelList.class, syncCallback);
    }

    /**
     * Logout cleanup: forgets the uid and history, stops and drops any delivery queue so nothing
     * keeps running for the old user, and clears the cached balance.
     */
    private void reset() {
        historyUid = null;
        history = null;
        if (historyLoader != null) {
            historyLoader.stop();
            historyLoader = null;
        }

        // Reset balance cache for recharge.
        balanceProvider.resetCache();
    }

    /**
     * Reads payConfig.orderLifetime, so a config must be loaded when this runs.
     */
    private void switchHistory(String uid) {
        historyUid = uid;
        history = new OrderHistoryStore(uid, payConfig.orderLifetime);

        // Replace the running loader with a new one for this uid.
        if (deliveringListener != null) {
            if (historyLoader != null) {
                historyLoader.stop();
            }
            historyLoader = new OrderDeliveryQueue(deliveringListener);
            historyLoader.start();
        }

        // Reset balance cache for recharge.
        balanceProvider.resetCache();
    }

    /**
     * Reloads only for the side effects: on success payConfigJson and payConfig are replaced and
     * the current user is switched again.
     */
    void refresh() {
        queryPayConfig(new ResultCallback<PayConfig>() {
            @Override
            public void onResult(AlResult<PayConfig> result) {
                // Nothing to call back on refresh.
            }
        });
    }

    void fetchConfig(final ResultCallback<PayConfig> callback) {
        queryPayConfig(callback);
    }

    void queryPayConfig(final ResultCallback<PayConfig> callback) {
        // 1、获取游戏配置
        Map<String, String> params = new HashMap<>();
        final String device = OperateSession.getInstance().getDeviceInfo();
        params.put("device", device);
        params.put("func", "pay");

        final NetworkRequest request = NetworkRequest.post().setUrl(confUrl).addBodyParams(params);
        ResultCallback<PayConfig> fetchCallback = new ResultCallback<PayConfig>() {
            @Override
            public void onResult(AlResult<PayConfig> result) {
                if (result.success()) {
                    requestConfig(result.data(), new ResultCallback<PayConfig>() {
                        @Override
                        public void onResult(AlResult<PayConfig> result) {
                            if (result.success()) {
                                // The device string is cached only after both requests succeed;
                                // checkPayConfig later parses it as JSON to compare GAME_KEY.
                                payConfigJson = device;
                                onConfigLoaded(result);
                            }
                            callback.onResult(result);
                        }
                    });
                    // Returning here makes the caller's callback fire exactly once, from the inner
                    // callback.
                    return;
                }

                callback.onResult(result);
            }
        };

        request.executeAsync(PayConfig.class, fetchCallback);
    }

    /**
     * Setting the listener after the config and login are ready would otherwise leave no delivery
     * queue until the next user change.
     */
    void setDeliveringListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        deliveringListener = listener;

        // Switch to the current user right away if already logged in and the config is loaded,
        // so the delivery queue starts for this listener.
        UserModel user = OperateSession.getInstance().getUserModel();
        if (payConfig != null && user.isValid()) {
            switchUser(user.uid);
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // With a config loaded, the first notification (historyUid null) switches to the given
        // uid; after that an empty uid means logout and resets, a different non-empty uid such as
        // "b" after "a" switches the history, and the same uid changes nothing.
        if (arg instanceof UserModel) {
            UserModel user = (UserModel) arg;
            if (payConfig == null) {
                // 支付配置已清空：登出照常清理，切换用户待重新加载配置时再做
                if (TextUtils.isEmpty(user.uid)) {
                    reset();
                }
                return;
            }
            if (historyUid == null) {
                switchUser(user.uid);
            } else if (TextUtils.isEmpty(user.uid)) {
                reset();
            } else if (!TextUtils.equals(user.uid, historyUid)) {
                switchHistory(user.uid);
            }
        }
    }

    void switchUser(String uid) {
        historyUid = uid;
        history = new OrderHistoryStore(uid, payConfig.orderLifetime);

        if (deliveringListener != null) {
            if (historyLoader != null) {
                historyLoader.stop();
            }
            historyLoader = new OrderDeliveryQueue(deliveringListener);
            historyLoader.start();
        }

        // Reset balance cache for recharge.
        balanceProvider.resetCache();
    }

    /**
     * @return True if payConfig is loaded and its channel list is not empty. Otherwise, false.
     */
    boolean hasValidConfig() {
        // A loaded config whose channel list is empty still counts as invalid.
        return payConfig != null && !payConfig.isChannelListEmpty();
    }

    /**
     * 【云游戏支持】
     * 校验支付配置是否发生变化，并清理相关的配置
     */
    void checkPayConfig(String payConfig, String uid) {
        // Starts true, so the config is cleared when no config was ever loaded or when either
        // string fails to parse.
        boolean gameChanged = true;
        try {
            if (payConfigJson != null) {
                JSONObject oldConf = new JSONObject(payConfigJson);
                JSONObject newConf = new JSONObject(payConfig);
                // 游戏信息变化时，清空支付配置
                gameChanged = !TextUtils.equals(oldConf.optString("GAME_KEY"),
                        newConf.optString("GAME_KEY"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (gameChanged) {
            Logger.debug("CloudPay: clear previous pay config");
            // Only the config is cleared here; history and the delivery queue stay until a logout
            // or a later load.
            this.payConfig = null;
        } else if (!TextUtils.equals(uid, historyUid)) {
            Logger.debug("CloudPay: clear user pay history");
            switchHistory(uid);
        }
    }

    BalanceProvider getBalanceProvider() {
        return balanceProvider;
    }

    CouponProvider getCouponProvider() {
        return couponProvider;
    }
}
