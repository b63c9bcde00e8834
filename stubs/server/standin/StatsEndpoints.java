package standin;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * Statistics: the play-time heartbeat and actions, and the screens' click events, recorded in
 * order; the crash and error reports, kept as sent.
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
        server.register("/openapiv2/report-index.html", request -> {
            server.state.crashReports.add(request.params);
            return GameServer.ok(new JSONObject());
        });
        server.register("/playtime/report_error.html", request -> {
            server.state.errorReports.add(request.params);
            return GameServer.ok(new JSONObject());
        });
        // One-key login's error reports, a JSON body.
        server.register("/trace/quicklogin/v1.0/android/", request -> {
            server.state.errorReports.add(Collections.singletonMap("json", request.body));
            return GameServer.ok(new JSONObject());
        });
    }
}
