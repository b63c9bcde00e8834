package standin;

import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * Statistics: the play-time heartbeat and actions, and the screens' click events, recorded in
 * order.
 */
class StatsEndpoints {

    static void register(final GameServer server) {
        GameServer.Endpoint record = new GameServer.Endpoint() {
            @Override
            public Object handle(GameServer.Request request) {
                String what = request.params.containsKey("action") ? request.param("action") : request.param("event");
                server.state.events.add(what);
                return GameServer.ok(new JSONObject());
            }
        };
        server.register("/playtime/collect.html", record);
        server.register("/playtime/click.html", record);
        server.register("/playtime/collect_dujia.html", record);
    }
}
