package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * Billing: the game's pay config and channels, the orders the SDK submits (each with its own id),
 * the users' balances, the inquiry of an order (the mini-program's too) and the game's test list
 * (coupons: see CouponEndpoints). An order stays unpaid unless it is
 * paid from a balance a test gave, or a test marks it paid with {@link #markPaid}.
 */
public class PayEndpoints {
    private static final AtomicInteger nextOrder = new AtomicInteger(1000);

    /** An order the server made. */
    public static class Order {
        public final String id;
        public final String uid;
        public final String channel;
        public final String mark;
        public final int money;
        public volatile boolean paid;

        Order(String id, String uid, String channel, String mark, int money) {
            this.id = id;
            this.uid = uid;
            this.channel = channel;
            this.mark = mark;
            this.money = money;
        }
    }

    /** A test's own call: the user paid the order. */
    public static void markPaid(GameServer server, String orderId) {
        server.state.orders.get(orderId).paid = true;
    }

    /** The channels the games offer, by channel id, as the ac=payconfig list holds them. */
    static Map<String, JSONObject> channels() {
        Map<String, JSONObject> channels = new java.util.concurrent.ConcurrentSkipListMap<>();
        try {
            channels.put("0", channel("游币", 1, "0"));
            channels.put("39", channel("支付宝", 2, "0"));
            channels.put("54", channel("微信支付", 3, "0"));
            channels.put("55", channel("微信小程序", 7, "0"));
            channels.put("77", channel("快捷支付", 4, "0"));
            channels.put("126", channel("网银支付", 5, "0"));
            channels.put("160", channel("充值卡", 6, "10,30,50,100"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return channels;
    }

    private static JSONObject channel(String name, int rank, String allowMoney) throws JSONException {
        // stat 1: no maintenance switch on.
        return new JSONObject().put("sdk_name", name).put("sdk_rank", rank).put("stat", 1)
                .put("sdk_allow_money", allowMoney).put("sdk_hand_money", allowMoney.equals("0") ? "10,30,50,100" : allowMoney)
                .put("intro", name + "充值").put("sdk_finish_time", 3);
    }

    /** The "pay" section of conf.html (func=pay). */
    static JSONObject payConfig(Game game) throws JSONException {
        return new JSONObject().put("pay", new JSONObject()
                .put("currency_name", "金币").put("currency_rate", 10)
                .put("pay_order_lifetime", 48).put("game_union", game.clientId)
                .put("customer_tel", "4000000000").put("virtual_recharge_switch", 0));
    }

    private static String uidOf(GameServer.Request request) {
        return request.params.containsKey("uid") ? request.param("uid") : request.device().optString("UID");
    }

    private static boolean known(State state, String uid) {
        for (AccountEndpoints.Account account : state.accounts.values()) {
            if (account.uid.equals(uid)) return true;
        }
        return false;
    }

    private static JSONObject stat(String stat, String msg) throws JSONException {
        return new JSONObject().put("stat", stat).put("msg", msg);
    }

    static void register(final GameServer server) {
        final State state = server.state;
        server.register("/openapiv2/pay-index.html", request -> {
            AccountEndpoints.Session session = state.sessions.get(request.param("state"));
            if (session == null || !session.uid.equals(uidOf(request))) {
                return GameServer.error(401, "请先登录");
            }
            return GameServer.ok(new JSONObject().put("yun_game", 0));
        });
        server.register("/sdk_pay_notify.php", request -> {
            String ac = request.param("ac");
            String uid = uidOf(request);
            if (!"payconfig".equals(ac) && !"display".equals(ac) && !known(state, uid)) {
                return stat("error", "用户不存在");
            }
            switch (ac) {
                case "payconfig": {
                    JSONObject list = new JSONObject();
                    for (Map.Entry<String, JSONObject> e : state.payChannels.entrySet()) {
                        list.put(e.getKey(), e.getValue());
                    }
                    return stat("success", "").put("count", 4).put("list", list);
                }
                case "amount":
                    return stat("success", "").put("amount", new JSONObject()
                            .put("u_avallable_amount", state.balances.getOrDefault(uid, 0.0)));
                case "api":
                case "chinaums": {
                    String mark = request.param("mark");
                    for (Order o : state.orders.values()) {
                        if (o.uid.equals(uid) && o.mark.equals(mark)) {
                            return stat("mark_repeat", "订单号重复");
                        }
                    }
                    Order order = submit(state, uid, request);
                    return stat("success", "").put("order", order.id)
                            .put("url", "55".equals(order.channel) ? "weixin://dl/business/?porder=" + order.id
                                    : server.baseUrl() + "/pay/page.html?porder=" + order.id);
                }
                case "exchange": {
                    double balance = state.balances.getOrDefault(uid, 0.0);
                    int money = Integer.parseInt(request.param("pay_money"));
                    if (balance < money) {
                        return stat("error", "余额不足");
                    }
                    state.balances.put(uid, balance - money);
                    Order order = submit(state, uid, request);
                    order.paid = true;
                    return stat("success", "").put("ordernum", order.id).put("order_stat", "1");
                }
                case "display": {
                    Order order = state.orders.get(request.param("porder"));
                    if (order == null) {
                        return stat("error", "订单不存在");
                    }
                    return stat("success", order.paid ? "" : "订单未支付")
                            .put("upstat", 1).put("order_stat", order.paid ? "1" : "0");
                }
                default:
                    return null;
            }
        });
        // The WeChat mini-program's order state: 1 paid, 0 not yet.
        server.register("/v3/netpay/ministat", request -> {
            Order order = state.orders.get(request.param("porder"));
            return order == null ? null : (order.paid ? "1" : "0").getBytes(StandardCharsets.UTF_8);
        });
        AccountEndpoints.registerForUser(server, "/openapiv2/pay-virtualRecharge.html", (request, uid) -> {
            Set<String> testers = state.testers.get(request.device().optString("GAME_KEY"));
            return GameServer.ok(new JSONObject().put("is_white", testers != null && testers.contains(uid) ? 1 : 0));
        });
    }

    private static Order submit(State state, String uid, GameServer.Request request) {
        Order order = new Order("P" + nextOrder.incrementAndGet(), uid, request.param("pay_type"),
                request.param("mark"), Integer.parseInt(request.param("pay_money")));
        state.orders.put(order.id, order);
        return order;
    }
}
