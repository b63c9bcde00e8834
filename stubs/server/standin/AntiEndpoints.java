package standin;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * Anti-addiction: the play-time heartbeat, the real-name windows and the real-name verification.
 * The heartbeat counts the play time it is told of per user and answers, signed, with the popup
 * its rules give: no real name, the real-name popup (closing it tells why it is needed, with
 * 退出登录 and 去实名认证); a minor past the allowed time, the limit dialog that ends the game; a
 * minor in the night ban hours (by the server's clock), the ban, which logs out; a minor near the
 * allowed time, a countdown to the limit; a minor starting a session, the time left and the time
 * to the ban, with 知道了，继续.
 */
class AntiEndpoints {
    /** A minor this close to the limit gets the countdown to it. */
    static final int COUNTDOWN_SECONDS = 300;
    /** A minor may not play from BAN_START o'clock to BAN_END o'clock. */
    static final int BAN_START = 22;
    static final int BAN_END = 8;

    static void register(final GameServer server) {
        final State state = server.state;
        server.register("/online/heartbeat", request -> sign(state, heartbeat(state, request)));
        server.register("/openapiv2/label-index.html", request -> {
            switch (request.param("key")) {
                case "sdk_smrz_window_v2":
                    return GameServer.ok(realNamePopup());
                case "sdk_smrz_window_ok":
                    return GameServer.ok(new JSONObject().put("title", "温馨提示")
                            .put("under_age_tip", "您填写的身份信息显示未满18周岁，将受到防沉迷限制，确认提交吗？")
                            .put("btn_ok", new JSONObject().put("name", "确认提交"))
                            .put("btn_cancel", new JSONObject().put("name", "返回修改")));
                default:
                    return null;
            }
        });
        server.register("/openapiv2/oauth-realname.html", request -> {
            String name = AccountEndpoints.decode("zExv8", request.param("real_name"));
            String id = AccountEndpoints.decode("UPaGq", request.param("id_serial"));
            if (name.isEmpty() || !validId(id)) {
                return GameServer.error(400, "身份信息有误，请检查后重新提交");
            }
            state.idNumbers.put(request.device().optString("UID"), id);
            JSONObject info = new JSONObject().put("idcard_state", 3).put("id_checked_real", true)
                    .put("idcard_editable", false).put("validateState", 1);
            return GameServer.ok(new JSONObject().put("id_info", info)).put("message", "实名认证成功");
        });
    }

    private static JSONObject heartbeat(State state, GameServer.Request request) throws JSONException {
        String uid = request.param("uid");
        String token = request.param("token");
        int duration = Integer.parseInt(request.param("duration"));
        // A session (token) reports the seconds played since it began; unknown tokens begin one.
        Integer before = state.heartbeatSessions.get(token);
        if (before == null) {
            token = UUID.randomUUID().toString();
        }
        state.heartbeatSessions.put(token, duration);
        int played = state.playSeconds.merge(uid, Math.max(0, duration - (before == null ? 0 : before)), Integer::sum);

        JSONObject result = new JSONObject().put("token", token).put("interval", state.heartbeatInterval);
        String id = state.idNumbers.get(uid);
        if (id == null) {
            // The dialog shows its close button only for a close address.
            JSONObject close = new JSONObject().put("url", "#real_name_required").put("action", "new_popups").put("next_key", "real_name_required");
            JSONObject required = new JSONObject().put("type", 5).put("title", "实名认证提示")
                    .put("tips", "根据国家规定，未完成实名认证的用户无法进入游戏。")
                    .put("buttons", new JSONArray().put(button("exit_game", "退出登录")).put(button("wssfxx", "去实名认证")));
            result.put("verify_status", 0).put("idcard_status", 0)
                    .put("pop_config", new JSONArray().put(realNamePopup().put("type", 3).put("close", close)))
                    .put("other_popups", new JSONObject().put("real_name_required", required));
            return AccountEndpoints.answer(201, "请先完成实名认证", result);
        }
        result.put("verify_status", 1).put("idcard_status", 1);
        if (!minor(state, id)) {
            return AccountEndpoints.answer(200, "success", result);
        }
        int remaining = state.minorAllowedSeconds - played;
        result.put("time_remaining", Math.max(0, remaining));
        if (remaining <= 0) {
            result.put("pop_config", new JSONArray().put(limitPopup().put("type", 1).put("must", 1)));
            return AccountEndpoints.answer(202, "今日游戏时间已用完", result);
        }
        LocalDateTime now = LocalDateTime.now(state.clock);
        if (now.getHour() >= BAN_START || now.getHour() < BAN_END) {
            JSONObject ban = new JSONObject().put("type", 1).put("must", 1).put("id", "night_ban").put("title", "夜间禁玩")
                    .put("tips", "根据国家规定，每日" + BAN_START + "时至次日" + BAN_END + "时不得为未成年人提供游戏服务。")
                    .put("buttons", new JSONArray().put(button("exit_game", "退出登录")));
            result.put("pop_config", new JSONArray().put(ban));
            return AccountEndpoints.answer(202, "夜间禁玩时段", result);
        }
        if (remaining <= COUNTDOWN_SECONDS) {
            JSONObject bubble = new JSONObject().put("type", 2).put("moment", 60)
                    .put("content", "距离今日游戏时间结束还有1分钟").put("negative_text", "关闭(%d)").put("duration", 5);
            result.put("countdown", new JSONArray().put(bubble)).put("offline", limitPopup().put("type", 1));
            return AccountEndpoints.answer(202, "今日游戏时间即将用完", result);
        }
        if (before == null) {
            JSONObject tip = new JSONObject().put("type", 1).put("id", "minor_tip").put("title", "距离夜间禁玩还有%before_start%")
                    .put("before_start", Duration.between(now, now.toLocalDate().atTime(BAN_START, 0)).getSeconds())
                    .put("before_start_format", "%hour%小时%min%分%sec%秒")
                    .put("tips", "您已被识别为未成年人，今日还可游戏" + remaining / 60 + "分钟。")
                    .put("buttons", new JSONArray().put(button("exit_popup", "知道了，继续")));
            result.put("pop_config", new JSONArray().put(tip));
            return AccountEndpoints.answer(202, "未成年人游戏时间受限", result);
        }
        return AccountEndpoints.answer(200, "success", result);
    }

    private static JSONObject button(String action, String text) throws JSONException {
        return new JSONObject().put("action", action).put("text", text);
    }

    /** The real-name popup: name and ID number, submitted to oauth-realname. */
    private static JSONObject realNamePopup() throws JSONException {
        return new JSONObject().put("id", "real_name").put("title", "实名认证")
                .put("tip", "根据国家规定，游戏用户需使用有效身份证件进行实名认证")
                .put("name_label", "姓名").put("name_hint", "请输入真实姓名")
                .put("identify_label", "身份证号").put("identify_hint", "请输入身份证号")
                .put("commit", new JSONObject().put("text", "提交认证"))
                .put("account", new JSONObject().put("show", true).put("text", "切换账号").put("action", "switch_account"));
    }

    /** The limit dialog: its one button ends the game. */
    private static JSONObject limitPopup() throws JSONException {
        return new JSONObject().put("id", "limit").put("title", "防沉迷提示")
                .put("tips", "根据国家防沉迷规定，您今日的游戏时间已用完，请注意休息。")
                .put("buttons", new JSONArray().put(button("kill_process", "退出游戏")));
    }

    /** The body with "sign" last: md5 of the body without it and the game's fcm secret in braces. */
    private static String sign(State state, JSONObject answer) {
        String body = answer.toString();
        String sign = UpgradeEndpoints.md5((body + "{" + state.fcmSecret + "}").getBytes(StandardCharsets.UTF_8));
        return body.substring(0, body.length() - 1) + ",\"sign\":\"" + sign + "\"}";
    }

    /** 18 characters, a birth date, and the check character of the first 17 digits. */
    static boolean validId(String id) {
        if (!id.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        try {
            birth(id);
        } catch (RuntimeException e) {
            return false;
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    static boolean minor(State state, String id) {
        return birth(id).plusYears(18).isAfter(LocalDate.now(state.clock));
    }

    private static LocalDate birth(String id) {
        return LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
    }
}
