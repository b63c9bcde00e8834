package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * The floating ball and the user centre: the red dot, the newest complaint answer, the game's
 * notice, the coupons a user gets after some play time, the image popups after login, and the
 * user-centre pages the config points to.
 */
public class BallEndpoints {

    /** A notice of a game, prompted beside the ball once per time. */
    public static class Notice {
        public final String time;
        public final String title;
        public final String content;
        public final String url;

        public Notice(String time, String title, String content, String url) {
            this.time = time;
            this.title = title;
            this.content = content;
            this.url = url;
        }
    }

    /** An image popup of a game: its picture is served as /ucenter/popup-{id}.png. */
    public static class Popup {
        public final int id;
        public final String title;
        public final int activityId;

        public Popup(int id, String title, int activityId) {
            this.id = id;
            this.title = title;
            this.activityId = activityId;
        }
    }

    static void register(final GameServer server) {
        final State state = server.state;
        // The red dot is on while the user has an unread complaint answer or a coupon to take.
        server.register("/openapiv2/game-reddot.html", request -> {
            String uid = request.param("uid");
            Map<String, Integer> coupons = state.couponDelays.get(uid);
            boolean dot = state.complaintAnswers.containsKey(uid) || (coupons != null && coupons.containsValue(0));
            return new JSONObject().put("code", 200).put("message", "success").put("result", dot);
        });
        server.register("/openapiv2/complaint-info.html", request -> {
            String answer = state.complaintAnswers.get(request.device().optString("UID"));
            return answer == null ? GameServer.error(201, "暂无新的回复") : GameServer.ok(new JSONObject().put("id", answer));
        });
        server.register("/openapiv2/fab-notice.html", request -> {
            Notice notice = state.notices.get(request.device().optString("GAME_KEY"));
            return notice == null ? GameServer.error(201, "暂无公告") : GameServer.ok(new JSONObject()
                    .put("time", notice.time).put("title", notice.title)
                    .put("content", notice.content).put("url", notice.url));
        });
        server.register("/openapiv2/gbcoupon-delay.html", request -> {
            Map<String, Integer> coupons = state.couponDelays.get(request.device().optString("UID"));
            return coupons == null || coupons.isEmpty() ? GameServer.error(201, "暂无优惠券")
                    : GameServer.ok(new JSONObject(coupons));
        });
        server.register("/openapiv2/popup-image.html", request -> {
            List<Popup> popups = state.popups.get(request.device().optString("GAME_KEY"));
            if (popups == null || popups.isEmpty()) {
                return GameServer.error(201, "暂无弹窗");
            }
            JSONArray list = new JSONArray();
            for (final Popup popup : popups) {
                String path = "/ucenter/popup-" + popup.id + ".png";
                server.register(path, picture -> image(popup.id));
                list.put(new JSONObject().put("id", popup.id).put("title", popup.title)
                        .put("activity_id", popup.activityId).put("pic", server.baseUrl() + path)
                        .put("url", server.baseUrl() + "/ucenter/activity.html?id=" + popup.activityId));
            }
            return GameServer.ok(new JSONObject().put("list", list));
        });
        // The pages: the page plays its part through the user centre's JS interface.
        server.register("/ucenter/index.html", request -> page(server, request, "用户中心"));
        server.register("/ucenter/coupon.html", request -> page(server, request, "我的优惠券"));
        server.register("/ucenter/activity.html", request -> page(server, request, "活动"));
    }

    /** The config's sections of the user centre: its page and the coupon page. */
    static void config(GameServer server, Game game, JSONObject config) throws JSONException {
        config.put("assist", new JSONObject().put("enter_url", server.baseUrl() + "/ucenter/index.html?key=" + game.key));
        config.put("coupon", new JSONObject().put("my_enter_url", server.baseUrl() + "/ucenter/coupon.html?key=" + game.key));
    }

    private static byte[] page(GameServer server, GameServer.Request request, String title) {
        Game game = server.state.games.get(request.param("key"));
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>"
                + "<h3>" + (game == null ? "" : game.name) + title + "</h3><p id=\"user\"></p>"
                + "<script>var api = window.opeNativeApi;"
                + "if (api) { document.getElementById('user').innerText = JSON.parse(api.user()).nick; api.hidePlaceholder(); }"
                + "</script></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    /** A PNG of one colour, told apart by the popup's id. */
    private static byte[] image(int id) {
        BufferedImage image = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((id * 0.17f) % 1, 0.8f, 0.9f));
        g.fillRect(0, 0, 32, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
