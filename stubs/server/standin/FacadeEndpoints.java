package standin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * The exclusive (dujia) section of a game's config, its activities, gifts and CD-key activation,
 * and the activation itself, which refuses every key.
 */
class FacadeEndpoints {

    static void register(final GameServer server) {
        server.register("/openapiv2/dujia-activate.html", request -> {
            Game game = server.state.games.get(request.device().optString("GAME_KEY"));
            if (game == null) {
                return GameServer.error(404, "游戏不存在");
            }
            String key = request.param("cdkey");
            return key.isEmpty() ? GameServer.error(601, "请输入激活码")
                    : GameServer.error(602, "激活码" + key + "无效，请核对后重试");
        });
    }

    /** Adds the dujia section where the game switches it on. */
    static void config(GameServer server, Game game, JSONObject config) throws JSONException {
        if (!game.switchedOn.contains("dujia")) {
            return;
        }
        JSONObject getKey = new JSONObject().put("open_type", 3).put("url", server.baseUrl() + "/dujia/cdkey.html");
        config.put("dujia", new JSONObject()
                .put("activity", list(server, "activity", game.activities))
                .put("gift", list(server, "gift", game.gifts))
                .put("activate", new JSONObject().put("mode", 1).put("popup_inside", new JSONObject()
                        .put("tips", "激活码可在" + game.name + "的礼包中领取").put("btn_4399game", getKey)))
                .put("switched", new JSONObject().put("active", game.activation ? 1 : 0)));
    }

    private static JSONArray list(GameServer server, String kind, Map<String, Integer> items) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> item : items.entrySet()) {
            list.put(new JSONObject().put(kind + "_id", item.getKey()).put("type", item.getValue())
                    .put(kind + "_url", server.baseUrl() + "/dujia/" + kind + ".html?id=" + item.getKey()));
        }
        return list;
    }
}
