package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * Coupons: the VIP notice after login and, at the label's cycle, after a paid order; the coupon
 * popups after login, which hand the VIP coupons and the new coupons waiting for a user over to the
 * user's pay coupons; the pay page's banner of coupons waiting; the pay coupons, locked to an order's mark (used up once that order is paid, free again
 * when unlocked); and the coupon a paid order earns in its game.
 */
public class CouponEndpoints {

    static void register(final GameServer server) {
        final State state = server.state;
        server.register("/openapiv2/label-index.html", request -> "sdk_pay_vip_notice".equals(request.param("key"))
                ? GameServer.ok(new JSONObject().put("cycle", state.vipNoticeCycle)) : null);
        AccountEndpoints.registerForUser(server, "/openapiv2/boxVip-notice.html", (request, uid) -> {
            String notice = state.vipNotices.get(uid);
            return notice == null ? GameServer.error(201, "暂无通知") : GameServer.ok(new JSONObject().put("title", "VIP特权通知")
                    .put("content", notice).put("button", new JSONObject().put("name", "我知道了")));
        });
        AccountEndpoints.registerForUser(server, "/openapiv2/boxVip-read.html", (request, uid) -> {
            state.vipNotices.remove(uid);
            return GameServer.ok(new JSONObject());
        });
        AccountEndpoints.registerForUser(server, "/openapiv2/gbcoupon-vipNew.html", (request, uid) -> {
            List<JSONObject> coupons = state.vipCoupons.remove(uid);
            if (coupons == null || coupons.isEmpty()) {
                return GameServer.error(201, "暂无VIP优惠券");
            }
            for (JSONObject coupon : coupons) {
                give(state, uid, coupon);
            }
            return GameServer.ok(new JSONObject().put("coupons", new JSONArray(coupons)).put("config", popup("VIP专属优惠券")));
        });
        // One new coupon a call, the user's once shown: the popup's "收下" only closes it.
        AccountEndpoints.registerForUser(server, "/openapiv2/gbcoupon-getNew.html", (request, uid) -> {
            List<JSONObject> waiting = state.newCoupons.getOrDefault(uid, Collections.emptyList());
            if (waiting.isEmpty()) {
                return GameServer.error(201, "暂无新优惠券");
            }
            JSONObject coupon = waiting.get(0);
            state.newCoupons.put(uid, new ArrayList<>(waiting.subList(1, waiting.size())));
            give(state, uid, coupon);
            return GameServer.ok(new JSONObject(coupon.toString()).put("type", 1).put("config", popup("新人优惠券")));
        });
        AccountEndpoints.registerForUser(server, "/openapiv2/gbcoupon-payBanner.html", (request, uid) -> {
            List<JSONObject> waiting = state.newCoupons.getOrDefault(uid, Collections.emptyList());
            return GameServer.ok(waiting.isEmpty() ? new JSONObject().put("is_coupon", 0)
                    : new JSONObject().put("is_coupon", 1).put("name", waiting.size() + "张优惠券待领取")
                    .put("top_cid", waiting.get(0).getString("id")));
        });
        AccountEndpoints.registerForUser(server, "/openapiv2/gbcoupon-payList.html", (request, uid) -> {
            JSONArray coupons = new JSONArray();
            for (JSONObject coupon : state.payCoupons.getOrDefault(uid, Collections.emptyList())) {
                if (!state.couponLocks.containsKey(uid + "/" + coupon.getString("id"))) {
                    coupons.put(coupon);
                }
            }
            return GameServer.ok(new JSONObject().put("coupons", coupons));
        });
        // Binds a coupon the user holds, unexpired, whose minimum the money reaches, to the order's mark.
        AccountEndpoints.registerForUser(server, "/openapiv2/gbcoupon-lock.html", (request, uid) -> {
            String id = request.param("id");
            JSONObject coupon = held(state, uid, id);
            if (coupon == null || coupon.optLong("expire_time") * 1000 <= System.currentTimeMillis()
                    || Integer.parseInt(request.param("money")) < coupon.optInt("min_recharge")) {
                return GameServer.error(201, "优惠券不可用");
            }
            String mark = request.param("mark") + "-" + id;
            String locked = state.couponLocks.putIfAbsent(uid + "/" + id, mark);
            return locked == null || locked.equals(mark) ? GameServer.ok(new JSONObject().put("mark", mark))
                    : GameServer.error(201, "优惠券已被占用");
        });
        AccountEndpoints.registerForUser(server, "/openapiv2/gbcoupon-unlock.html", (request, uid) -> {
            String mark = request.param("mark");
            if (paidOrder(state, uid, mark) != null) {
                return GameServer.error(201, "订单已支付，优惠券已使用");
            }
            return state.couponLocks.remove(uid + "/" + request.param("id"), mark) ? GameServer.ok(new JSONObject())
                    : GameServer.error(201, "优惠券未锁定");
        });
        AccountEndpoints.registerForUser(server, "/openapiv2/gbcoupon-payReward.html", (request, uid) -> {
            PayEndpoints.Order order = paidOrder(state, uid, request.param("mark"));
            JSONObject reward = state.payRewards.get(request.param("game_key"));
            if (order == null || reward == null) {
                return GameServer.ok(new JSONObject());
            }
            JSONObject held = held(state, uid, "R" + order.id);
            JSONObject coupon = held != null ? held : reward(reward, "R" + order.id);
            return GameServer.ok(new JSONObject().put("type", held != null ? 2 : 1).put("id", coupon.getString("id"))
                    .put("tips", "本次充值获得一张优惠券").put("quota", coupon.getInt("quota") + "元")
                    .put("min_recharge", coupon.getInt("min_recharge"))
                    .put("expire_time", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(coupon.getLong("expire_time") * 1000))));
        });
        AccountEndpoints.registerForUser(server, "/openapiv2/gbcoupon-receive.html", (request, uid) -> {
            String id = request.param("id");
            PayEndpoints.Order order = id.startsWith("R") ? state.orders.get(id.substring(1)) : null;
            JSONObject reward = state.payRewards.get(request.param("game_key"));
            if (order == null || !order.uid.equals(uid) || !order.paid || reward == null) {
                return GameServer.error(201, "优惠券不存在");
            }
            if (held(state, uid, id) != null) {
                return GameServer.error(201, "优惠券已领取");
            }
            give(state, uid, reward(reward, id));
            return GameServer.ok(new JSONObject()).put("message", "领取成功");
        });
    }

    /** The popup's config: its title, the one button that closes it, and the close icon. */
    private static JSONObject popup(String title) throws JSONException {
        return new JSONObject().put("title", title).put("btn_x", new JSONObject())
                .put("btn_ok", new JSONObject().put("name", "收下").put("func", "close_get"));
    }

    /** The coupon a game's reward (quota, min_recharge, days) gives, from now on. */
    private static JSONObject reward(JSONObject reward, String id) throws JSONException {
        return new JSONObject().put("id", id).put("quota", reward.getInt("quota")).put("min_recharge", reward.getInt("min_recharge"))
                .put("expire_time", System.currentTimeMillis() / 1000 + reward.getInt("days") * 86400L);
    }

    private static JSONObject held(State state, String uid, String id) throws JSONException {
        for (JSONObject coupon : state.payCoupons.getOrDefault(uid, Collections.emptyList())) {
            if (coupon.getString("id").equals(id)) return coupon;
        }
        return null;
    }

    private static void give(State state, String uid, JSONObject coupon) {
        List<JSONObject> coupons = new ArrayList<>(state.payCoupons.getOrDefault(uid, Collections.emptyList()));
        coupons.add(coupon);
        state.payCoupons.put(uid, coupons);
    }

    private static PayEndpoints.Order paidOrder(State state, String uid, String mark) {
        for (PayEndpoints.Order order : state.orders.values()) {
            if (order.paid && order.uid.equals(uid) && order.mark.equals(mark)) return order;
        }
        return null;
    }
}
