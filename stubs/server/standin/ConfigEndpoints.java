package standin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * The SDK's config: what the game with the key the device names has switched on.
 */
class ConfigEndpoints {

    static void register(final GameServer server) {
        server.register("/openapiv2/conf.html", new GameServer.Endpoint() {
            @Override
            public Object handle(GameServer.Request request) throws JSONException {
                Game game = server.state.games.get(request.device().optString("GAME_KEY"));
                if (game == null) {
                    return GameServer.error(404, "游戏不存在");
                }
                if ("pay".equals(request.param("func"))) {
                    return GameServer.ok(PayEndpoints.payConfig(game));
                }
                return GameServer.ok(config(server, game));
            }
        });
    }

    private static JSONObject config(GameServer server, Game game) throws JSONException {
        JSONObject plugins = new JSONObject();
        for (String section : game.switchedOn) {
            plugins.put(section, new JSONObject().put("switch", 1));
        }
        JSONObject config = new JSONObject()
                .put("plugins", plugins)
                .put("basic", new JSONObject().put("name", game.name).put("client_id", game.clientId))
                .put("statistics", new JSONObject()
                        .put("collect_url", server.baseUrl() + "/playtime/collect.html")
                        .put("click_url", server.baseUrl() + "/playtime/click.html"))
                .put("gamebox", new JSONObject().put("basic", new JSONObject().put("box_id", game.boxId)))
                .put("fcm", new JSONObject().put("ptid", game.clientId).put("secret", server.state.fcmSecret));
        FeatureEndpoints.config(server, game, plugins, config);
        FacadeEndpoints.config(server, game, config);
        BallEndpoints.config(server, game, config);
        AccountEndpoints.config(server, config);
        return config;
    }
}
