package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * Accounts and login: the accounts the server knows (name and password), the login page the SDK
 * opens and its oauth callback, the sessions (login states) and refresh tokens it issues, the
 * agreement and its version, the verification of guarded accounts (web or click captcha, SMS to the
 * bound phone, anti-fraud captcha, or an alert that refuses them), the sync of a game user with its
 * account, the account settings and their pages (bind phone, real name, cancel account), and the
 * post-login notice.
 */
public class AccountEndpoints {
    /** The callback URL the login page navigates to; the SDK's login page watches for it. */
    public static final String CALLBACK_URL = "https://m.oauth-api.example/openapi/oauth-callback.html";
    /**
     * Path under server.baseUrl(); the oauth answer builds every login_url from it and adds the
     * device's UDID.
     */
    static final String LOGIN_PAGE = "/openapi/oauth-page.html";
    static final String CAPTCHA_PAGE = "/openapiv2/captcha-page.html";
    static final String CLICK_PAGE = "/openapiv2/click-get.html";
    static final String SETTING_PAGE = "/ucenter/setting/";

    /**
     * An account: its guard asks at login a web captcha ("captcha"), a click captcha ("click"), an
     * SMS to its phone ("sms") or the anti-fraud captcha ("risk"), refuses it with an alert ("frozen",
     * "banned"), or asks to sync the game user, whose nick stays empty until synced ("sync").
     */
    public static class Account {
        public final String uid;
        public final String name;
        final String password;
        final String nick;
        final String guard;
        public volatile String phone;
        volatile boolean synced;

        Account(String uid, String name, String password, String nick, String guard, String phone) {
            this.uid = uid;
            this.name = name;
            this.password = password;
            this.nick = nick;
            this.guard = guard;
            this.phone = phone;
            // Only the "sync" guard starts unsynced; until then user() gives an empty nick.
            this.synced = !"sync".equals(guard);
        }
    }

    /** A login state the server issued: whose it is and the device (UDID) it was issued to. */
    public static class Session {
        public final String uid;
        final String udid;

        Session(String uid, String udid) {
            this.uid = uid;
            this.udid = udid;
        }
    }

    /** The accounts the server knows at start, by name. */
    static Map<String, Account> accounts() {
        Map<String, Account> accounts = new ConcurrentHashMap<>();
        for (Account a : new Account[]{
                new Account("1001", "player1", "pass1234", "玩家一", "", ""),
                new Account("1002", "player2", "pass5678", "玩家二", "", "13800001002"),
                new Account("1003", "guarded", "guard1234", "谨慎玩家", "captcha", ""),
                new Account("1004", "phoneguard", "phone1234", "手机玩家", "sms", "13800001004"),
                new Account("1005", "clickguard", "click1234", "点选玩家", "click", ""),
                new Account("1006", "riskguard", "risk1234", "风控玩家", "risk", ""),
                new Account("1007", "frozen", "frozen1234", "冻结玩家", "frozen", ""),
                new Account("1008", "banned", "banned1234", "封禁玩家", "banned", ""),
                new Account("1009", "syncer", "sync1234", "同步玩家", "sync", "")}) {
            // Keyed by name, which the login POST and the cancel page use; a repeated name would
            // replace the earlier account.
            accounts.put(a.name, a);
        }
        return accounts;
    }

    static void config(GameServer server, JSONObject config) throws JSONException {
        // The version that protocol-notice compares the client's "protocol" against.
        config.put("login", new JSONObject().put("protocol", server.state.agreementVersion));
    }

    /** An endpoint for the user whose login state the request carries. */
    interface UserEndpoint {
        Object handle(GameServer.Request request, String uid) throws JSONException;
    }

    /** Registers an endpoint that answers only a request with a valid login state. */
    static void registerForUser(GameServer server, String path, UserEndpoint endpoint) {
        server.register(path, request -> {
            Session session = server.state.sessions.get(request.param("state"));
            // 606 for any state not in sessions, which includes states ended by logout or by
            // cancelling the account.
            return session == null ? GameServer.error(606, "登录状态已失效，请重新登录") : endpoint.handle(request, session.uid);
        });
    }

    static void register(final GameServer server) {
        final State state = server.state;
        server.register("/openapiv2/label-index.html", request -> {
            switch (request.param("key")) {
                case "sdk_login_window":
                    return GameServer.ok(new JSONObject()
                            .put("content", "欢迎来到游戏。登录前请阅读《用户协议》和《隐私政策》（版本 " + state.agreementVersion + "）。")
                            .put("tips", "点击“同意”即表示您已阅读并同意以上协议")
                            .put("btn_ok", new JSONObject().put("name", "同意").put("func", "ok"))
                            .put("btn_cancel", new JSONObject().put("name", "不同意").put("func", "cancel")));
                case "sdk_third_login_swith":
                    return GameServer.ok(new JSONObject().put("func_switch", state.oneKeyLogin ? 1 : 0));
                case "sdk_login_popup":
                    return GameServer.ok(new JSONObject().put("title", "温馨提示").put("content", "登录后才能继续游戏")
                            .put("buttons", new JSONArray().put(new JSONObject().put("name", "去登录").put("func", "login"))));
                case "sdk_captcha_sms":
                    return GameServer.ok(new JSONObject().put("tips", "为了您的账号安全，请用绑定的手机号接收验证码"));
                default:
                    // Any other key gets null instead of an answer.
                    return null;
            }
        });
        server.register("/openapiv2/oauth.html", request -> {
            Session session = state.sessions.get(request.param("state"));
            if (session != null) {
                // A valid state answers the user at once with that same state, so no new one is
                // issued.
                return answer(100, "success", user(state, session.uid, request.param("state")));
            }
            // Without top_bar the caller gets 601 and no login page.
            if (!request.params.containsKey("top_bar")) {
                return GameServer.error(601, "登录状态已失效，请重新登录");
            }
            // No valid login: the login page, which carries the device it is for.
            String page = server.baseUrl() + LOGIN_PAGE + "?udid=" + request.device().optString("UDID");
            return answer(607, "请登录", new JSONObject().put("login_url", page).put("login_url_backup", page)
                    .put("login_url_phone", page).put("login_url_backup_phone", page));
        });
        server.register(LOGIN_PAGE, request -> {
            // A GET only describes the form; only a POST checks the name and password.
            if (!"POST".equals(request.method)) {
                return GameServer.ok(new JSONObject().put("title", "账号登录").put("fields", new JSONArray().put("username").put("password")));
            }
            Account account = state.accounts.get(request.param("username"));
            // An unknown name and a wrong password give the same error.
            if (account == null || !account.password.equals(request.param("password"))) {
                return GameServer.error(10201, "用户名或密码错误");
            }
            String code = UUID.randomUUID().toString();
            // Kept by code and not yet in sessions: it becomes a login state only when the
            // callback issues one.
            state.authCodes.put(code, new Session(account.uid, request.param("udid")));
            return GameServer.ok(new JSONObject().put("redirect", CALLBACK_URL + "?code=" + code));
        });
        server.register("/openapi/oauth-callback.html", request -> callback(server, request));
        server.register("/openapiv2/oauth-getinfobyrefresh.html", request -> {
            String uid = state.refreshTokens.get(request.param("refresh_token"));
            if (uid == null) {
                return GameServer.error(601, "登录已过期，请重新登录");
            }
            // A refresh issues a new state for the device that asks, which kicks the uid's states
            // on other devices.
            return answer(100, "success", user(state, uid, newSession(state, uid, request.device().optString("UDID"))));
        });
        registerForUser(server, "/openapiv2/oauth-syncGameUser.html", (request, uid) -> {
            account(state, uid).synced = true;
            return answer(100, "success", user(state, uid, request.param("state")));
        });
        server.register("/openapiv2/oauth-out.html", request -> {
            // Answers ok even for an unknown or missing state.
            state.sessions.remove(request.param("state"));
            return GameServer.ok(new JSONObject());
        });
        server.register("/openapiv2/protocol-notice.html", request -> {
            // Only the exact current version counts as up to date; any other value, an empty one
            // too, gets the notice.
            if (state.agreementVersion.equals(request.param("protocol"))) {
                return GameServer.error(10000, "协议没有更新");
            }
            return GameServer.ok(new JSONObject().put("title", "用户协议更新")
                    .put("content", "《用户协议》和《隐私政策》已更新到版本 " + state.agreementVersion + "，请阅读后继续")
                    .put("buttons", new JSONArray().put(new JSONObject().put("name", "不同意").put("func", "cancel"))
                            .put(new JSONObject().put("name", "同意").put("func", "ok"))));
        });
        registerForUser(server, "/openapiv2/oauth-userSetting.html", (request, uid) -> {
            Account account = account(state, uid);
            boolean real = state.idNumbers.containsKey(uid);
            String base = server.baseUrl() + SETTING_PAGE;
            // The real-name link is empty once an id number is stored, so a verified user has no
            // page to open.
            return GameServer.ok(new JSONObject()
                    .put("idcard", setting("实名认证", real ? "已认证" : "未认证", real ? "" : base + "realname.html", "实名认证", "您已完成实名认证"))
                    .put("phone", setting("绑定手机", account.phone.isEmpty() ? "未绑定" : mask(account.phone), base + "bind-phone.html", "绑定手机", ""))
                    .put("password", setting("修改密码", "", base + "password.html", "修改密码", ""))
                    .put("protocol", setting("用户协议", "", base + "protocol.html", "用户协议", ""))
                    .put("cancel", setting("注销账号", "", base + "cancel.html", "注销账号", "")));
        });
        server.register("/openapiv2/complaint-notice.html", request -> {
            Session session = state.sessions.get(request.param("state"));
            // Closing is kept per uid, not per state, so the notice stays gone after the next
            // login too.
            if (session == null || state.closedNotices.contains(session.uid)) {
                return GameServer.error(10605, "暂无公告");
            }
            return GameServer.ok(new JSONObject().put("id", 1).put("title", "游戏公告")
                    .put("content", "欢迎回来！本周末登录即可领取礼包。"));
        });
        server.register("/openapiv2/complaint-closeNotice.html", request -> {
            Session session = state.sessions.get(request.param("state"));
            if (session != null) {
                state.closedNotices.add(session.uid);
            }
            return GameServer.ok(new JSONObject());
        });
        registerVerification(server);
        registerSettingPages(server);
    }

    /**
     * The oauth callback: the code the login page gave becomes a login state, once a guard passed;
     * a game user not yet synced is asked to sync.
     */
    private static JSONObject callback(GameServer server, GameServer.Request request) throws JSONException {
        State state = server.state;
        Session pending = state.authCodes.get(request.param("code"));
        if (pending == null) {
            return GameServer.error(10202, "登录已失效，请重新登录");
        }
        Account account = account(state, pending.uid);
        // No guard and "sync" skip the check; sync is asked after the state is issued. Frozen and
        // banned never pass guardPassed, so they always get their alert.
        if (!account.guard.isEmpty() && !"sync".equals(account.guard) && !guardPassed(state, account, request.param("captcha"))) {
            return guard(server, account);
        }
        // The code is removed only after the guard passed, so a failed verification can retry with
        // the same code.
        state.authCodes.remove(request.param("code"));
        // Issued before the sync question, so the 102 answer already carries a valid state.
        JSONObject user = user(state, account.uid, newSession(state, account.uid, pending.udid));
        if (!account.synced) {
            return answer(102, "请同步账号信息", new JSONObject().put("user", user).put("config", new JSONObject()
                    .put("title", "同步账号信息").put("content", "同步后，游戏将使用您账号的昵称和头像")
                    .put("account", "账号：" + account.name).put("nickname", "昵称：" + account.nick)
                    .put("btn_ok", new JSONObject().put("name", "同步"))));
        }
        return answer(100, "success", user);
    }

    /**
     * A guarded login: the web or click captcha page (type 0), SMS to the bound phone (type 1), the
     * anti-fraud captcha with the account's test group (type 2), or an alert that refuses the login
     * (type 3), whose button closes it or ends the game.
     */
    private static JSONObject guard(GameServer server, Account account) throws JSONException {
        // ab_id stays empty except for the anti-fraud captcha, which sets "sm-" and the uid.
        JSONObject result = new JSONObject().put("user", new JSONObject().put("uid", account.uid)).put("ab_id", "");
        String message = "为了您的账号安全，请先完成验证";
        // Each captcha case appends a freshly issued id, so every guard answer brings a new
        // captcha.
        String captcha = server.baseUrl() + CAPTCHA_PAGE + "?captcha_id=";
        switch (account.guard) {
            case "sms":
                return answer(101, message, result.put("type", 1).put("url", ""));
            case "click":
                return answer(101, message, result.put("type", 0).put("url", server.baseUrl() + CLICK_PAGE + "?captcha_id=" + newClickCaptcha(server.state)));
            case "risk":
                return answer(103, "账号存在风险，请完成安全验证", result.put("type", 2).put("ab_id", "sm-" + account.uid)
                        .put("url", captcha + newCaptcha(server.state)));
            case "frozen":
                return answer(104, "账号已冻结", alert(result, "账号 " + account.name + " 已冻结，暂时无法登录", "知道了", "exit_popup"));
            case "banned":
                return answer(104, "账号已封禁", alert(result, "账号 " + account.name + " 因违规已被封禁，游戏将退出", "退出游戏", "kill_process"));
            default:
                return answer(101, message, result.put("type", 0).put("url", captcha + newCaptcha(server.state)));
        }
    }

    private static JSONObject alert(JSONObject result, String content, String button, String func) throws JSONException {
        return result.put("type", 3).put("url", "").put("config", new JSONObject().put("content", content)
                .put("buttons", new JSONArray().put(new JSONObject().put("name", button).put("func", func))));
    }

    /**
     * The verify answer: the captcha's text (with the test group for the anti-fraud captcha), the
     * clicked points, or the SMS code sent to the account's phone. No answer passes an alert.
     */
    private static boolean guardPassed(State state, Account account, String captcha) throws JSONException {
        // An empty answer is a first try: no verification yet, so the guard answer follows.
        if (captcha.isEmpty()) {
            return false;
        }
        // The answer is a JSON object; text that is not JSON throws JSONException out of the
        // callback.
        JSONObject answer = new JSONObject(captcha);
        // The captcha is removed however the check ends, so each id gets one try. An id that is
        // absent gives null and fails the captcha cases.
        String text = state.captchas.remove(answer.optString("captcha_id"));
        switch (account.guard) {
            case "sms":
                // The SMS code is also removed on the check, so one code allows one login try. The
                // phone must be the account's own.
                return account.phone.equals(answer.optString("phone"))
                        && answer.optString("sms_code").equals(state.smsCodes.remove(account.phone));
            case "click":
                return text != null && clicked(text, answer.optString("points"));
            case "risk":
                return text != null && text.equalsIgnoreCase(answer.optString("captcha_code"))
                        && ("sm-" + account.uid).equals(answer.optString("ab_id"));
            case "captcha":
                return text != null && text.equalsIgnoreCase(answer.optString("captcha_code"));
            default:
                return false;
        }
    }

    /** Whether each click ("x,y;x,y;...") lands within 10 px of its point, in order. */
    private static boolean clicked(String points, String clicks) {
        // Example: points "30,40;100,50;200,90" and clicks "36,48;100,50;195,90" pass. Fewer
        // clicks than points throw out of range, and text that is not a number fails to parse;
        // both count as a miss.
        String[] p = points.split(";");
        String[] c = clicks.split(";");
        try {
            for (int i = 0; i < p.length; i++) {
                String[] a = p[i].split(",");
                String[] b = c[i].split(",");
                // Inclusive: (30,40) against (36,48) is hypot(6,8) = 10 and passes.
                if (Math.hypot(Integer.parseInt(a[0]) - Integer.parseInt(b[0]), Integer.parseInt(a[1]) - Integer.parseInt(b[1])) > 10) {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        // The loop walks only the points, so extra clicks are caught here.
        return p.length == c.length;
    }

    private static void registerVerification(final GameServer server) {
        final State state = server.state;
        // The web captcha page shows the captcha's text, which the user types in.
        server.register(CAPTCHA_PAGE, request -> {
            // Showing the page does not use the captcha up; only a verification removes it.
            String text = state.captchas.get(request.param("captcha_id"));
            return text == null ? GameServer.error(404, "验证码已失效") : GameServer.ok(new JSONObject().put("text", text));
        });
        // The click captcha page shows the points to click, in order, on its 300x150 picture.
        server.register(CLICK_PAGE, request -> {
            String points = state.captchas.get(request.param("captcha_id"));
            return points == null ? GameServer.error(404, "验证码已失效")
                    : GameServer.ok(new JSONObject().put("prompt", "请依次点击图中的圆点").put("points", points));
        });
        // With a phone: may an SMS go to it (a bound phone)? Without: a new picture captcha.
        server.register("/openapiv2/oauth-captcha.html", request -> {
            if (request.params.containsKey("phone")) {
                // A phone that fails to decode becomes "", which boundAccount never matches, so it
                // counts as unbound.
                if (boundAccount(state, decode("TiXOU", request.param("phone"))) == null) {
                    // This refusal carries a dialog config, so it is built by hand instead of
                    // GameServer.error.
                    return new JSONObject().put("code", 10212).put("message", "手机号未绑定账号")
                            .put("result", new JSONObject().put("config", new JSONObject().put("content", "该手机号未绑定账号，请使用绑定的手机号")
                                    .put("buttons", new JSONArray().put(new JSONObject().put("name", "知道了")))));
                }
                return GameServer.ok(new JSONObject());
            }
            // The picture captcha for the SMS step; oauth-smPhoneSms checks its id and text.
            String id = newCaptcha(state);
            return GameServer.ok(new JSONObject().put("captcha_id", id).put("image", picture(state.captchas.get(id))));
        });
        server.register("/openapiv2/oauth-smPhoneSms.html", request -> {
            String phone = decode("TiXOU", request.param("phone"));
            if (boundAccount(state, phone) == null) {
                return GameServer.error(10211, "手机号有误");
            }
            // Removed before the comparison, so one try per captcha. A phone that is not bound
            // returns first and leaves the captcha usable.
            String text = state.captchas.remove(request.param("captcha_id"));
            if (text == null || !text.equalsIgnoreCase(request.param("captcha_code"))) {
                return GameServer.error(10213, "图片验证码错误");
            }
            // Six digits, zero-padded (42 becomes "000042"); a new code replaces the phone's
            // earlier one.
            state.smsCodes.put(phone, String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)));
            return GameServer.ok(new JSONObject());
        });
        server.register("/openapiv2/oauth-doPhoneValidate.html", request -> {
            String phone = decode("TiXOU", request.param("phone"));
            // Reads the code without removing it, so guardPassed can still take it at login.
            if (!request.param("sms_code").equals(state.smsCodes.get(phone))) {
                return GameServer.error(10214, "短信验证码错误");
            }
            // The message goes on the envelope, next to code, not into result.
            return GameServer.ok(new JSONObject()).put("message", "手机验证成功");
        });
    }

    /** The pages of the settings: a GET shows the page, a POST does what its form does. */
    private static void registerSettingPages(final GameServer server) {
        final State state = server.state;
        for (String page : new String[]{"realname", "bind-phone", "password", "protocol", "cancel"}) {
            final String name = page;
            server.register(SETTING_PAGE + name + ".html", request -> {
                // A GET shows the page without any login state.
                if (!"POST".equals(request.method)) {
                    return GameServer.ok(new JSONObject().put("page", name));
                }
                Session session = state.sessions.get(request.param("state"));
                if (session == null) {
                    return GameServer.error(606, "登录状态已失效，请重新登录");
                }
                switch (name) {
                    case "realname":
                        if (request.param("real_name").isEmpty() || !AntiEndpoints.validId(request.param("id_number"))) {
                            return GameServer.error(400, "身份信息有误，请检查后重新提交");
                        }
                        state.idNumbers.put(session.uid, request.param("id_number"));
                        return GameServer.ok(new JSONObject()).put("message", "实名认证成功");
                    case "bind-phone":
                        if (!request.param("phone").matches("1\\d{10}")) {
                            return GameServer.error(10211, "手机号有误");
                        }
                        account(state, session.uid).phone = request.param("phone");
                        return GameServer.ok(new JSONObject()).put("message", "绑定成功");
                    case "cancel":
                        // Removes the account by name, then every state of the uid, so
                        // registerForUser rejects them and account() is not reached for a uid that
                        // is gone.
                        state.accounts.remove(account(state, session.uid).name);
                        state.sessions.values().removeIf(s -> s.uid.equals(session.uid));
                        return GameServer.ok(new JSONObject()).put("message", "账号已注销");
                    default:
                        return GameServer.error(405, "此页面没有表单");
                }
            });
        }
    }

    /** Issues a login state and a refresh token for the uid; older states of it on other devices are kicked. */
    static String newSession(State state, String uid, String udid) {
        // States of the uid on the same device stay. States on other devices are only recorded in
        // kicked and stay in sessions.
        for (Map.Entry<String, Session> s : state.sessions.entrySet()) {
            if (s.getValue().uid.equals(uid) && !s.getValue().udid.equals(udid)) {
                state.kicked.add(s.getKey());
            }
        }
        // 32 hex characters; the refresh token is "r" plus the state, which lets user() rebuild it
        // from the state alone.
        String token = UUID.randomUUID().toString().replace("-", "");
        state.sessions.put(token, new Session(uid, udid));
        state.refreshTokens.put("r" + token, uid);
        return token;
    }

    private static JSONObject user(State state, String uid, String token) throws JSONException {
        Account account = account(state, uid);
        boolean real = state.idNumbers.containsKey(uid);
        // refresh_token must match the "r" plus token that newSession stored, or a refresh would
        // fail.
        return new JSONObject().put("uid", uid).put("username", account.name).put("nick", account.synced ? account.nick : "")
                .put("state", token).put("refresh_token", "r" + token).put("account_type", "4399")
                .put("phone", mask(account.phone)).put("greeting", "欢迎回来，" + account.nick)
                .put("id_card_state", real ? 3 : 0).put("validate_state", real ? 1 : 0);
    }

    private static Account account(State state, String uid) {
        for (Account a : state.accounts.values()) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        // Thrown for a uid with no account, such as one whose account was cancelled.
        throw new IllegalStateException("no account " + uid);
    }

    private static Account boundAccount(State state, String phone) {
        for (Account a : state.accounts.values()) {
            // An empty phone never matches, so an account with no phone is never found by phone.
            if (!phone.isEmpty() && phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private static JSONObject setting(String label, String status, String url, String title, String toast) throws JSONException {
        return new JSONObject().put("label", label).put("status_label", status).put("url", url)
                .put("url_title", title).put("toast", toast);
    }

    static JSONObject answer(int code, String message, JSONObject result) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("result", result);
    }

    private static String mask(String phone) {
        // "13800001002" becomes "138****1002"; any other length, empty too, is returned as it is.
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    private static String newCaptcha(State state) {
        String id = UUID.randomUUID().toString();
        // 31 characters, without i, l, o, 0 and 1. Answers are compared ignoring case.
        String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            text.append(alphabet.charAt(ThreadLocalRandom.current().nextInt(alphabet.length())));
        }
        state.captchas.put(id, text.toString());
        return id;
    }

    /** A click captcha: three points on its 300x150 picture, "x,y;x,y;x,y". */
    private static String newClickCaptcha(State state) {
        String id = UUID.randomUUID().toString();
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // x is in 20..279 and y in 20..129, so every point lies at least 20 px inside the
            // 300x150 picture.
            points.append(i == 0 ? "" : ";").append(20 + ThreadLocalRandom.current().nextInt(260))
                    .append(',').append(20 + ThreadLocalRandom.current().nextInt(110));
        }
        state.captchas.put(id, points.toString());
        return id;
    }

    /** The captcha's picture, as base64 PNG: a bar per character, drawn without fonts. */
    private static String picture(String text) {
        BufferedImage image = new BufferedImage(96, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 96, 40);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < text.length(); i++) {
            // Heights run 8..35 within the 40 px image. Four bars of 14 px at a 22 px step end at
            // x = 88, inside the 96 px width.
            int height = 8 + text.charAt(i) % 28;
            g.fillRect(8 + i * 22, 40 - height, 14, height);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** A value the SDK encrypted (ApiHelper.encodeParam): base64 of IV and AES/CBC, keyed by SHA-256 of the key. */
    static String decode(String key, String value) {
        try {
            byte[] in = Base64.getDecoder().decode(value);
            // The first 16 bytes of the SHA-256 digest make an AES-128 key.
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV and the rest is ciphertext; input shorter than that
            // throws.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure (bad base64, short input, wrong key or padding) gives an empty string,
            // not an exception.
            return "";
        }
    }
}
