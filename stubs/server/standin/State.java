package standin;

import java.time.Clock;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in game server (see GameServer).
 * What the stand-in server holds: the games it serves, and what the endpoint groups add.
 */
public class State {
    /** The games the server knows, by game key. */
    public final Map<String, Game> games = new ConcurrentHashMap<>();

    /** The statistics events reported, as "action" or "event" values, in order. */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /** The crash reports (CrashHandler's files) and the error reports (ErrorReporter, ReportRequest) received, each as its fields, in order. */
    public final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> errorReports = new CopyOnWriteArrayList<>();

    /** The published versions of each game, by game key (see UpgradeEndpoints). */
    public final Map<String, List<UpgradeEndpoints.Release>> releases = new ConcurrentHashMap<>();

    /** Anti-addiction: the ID number each user verified the real name with, by uid (none: no real name). */
    public final Map<String, String> idNumbers = new ConcurrentHashMap<>();
    /** Anti-addiction: the play seconds the heartbeats told of, by uid. */
    public final Map<String, Integer> playSeconds = new ConcurrentHashMap<>();
    /** Anti-addiction: the seconds each heartbeat session (token) last told of. */
    public final Map<String, Integer> heartbeatSessions = new ConcurrentHashMap<>();
    /** Anti-addiction: the heartbeat interval answered (s), and the seconds a day a minor may play. */
    public volatile int heartbeatInterval = 60;
    public volatile int minorAllowedSeconds = 3600;
    /** The server's clock, in Beijing time: ages and the night ban hours go by it. */
    public volatile Clock clock = Clock.system(ZoneOffset.ofHours(8));
    /** The secret of the config's fcm section, which the heartbeat signs with. */
    public volatile String fcmSecret = "standin-fcm-secret";

    /** The uids that commented their game in the game box. */
    public final Set<String> commented = ConcurrentHashMap.newKeySet();
    /** The login states signed in again on another device: their abnormal-login check answers 105. */
    public final Set<String> kicked = ConcurrentHashMap.newKeySet();

    /** Floating ball: the newest unread answer to each user's complaints, by uid. */
    public final Map<String, String> complaintAnswers = new ConcurrentHashMap<>();
    /** Floating ball: each user's delayed coupons, the seconds left by coupon id, by uid. */
    public final Map<String, Map<String, Integer>> couponDelays = new ConcurrentHashMap<>();
    /** Floating ball: each game's notice, by game key. */
    public final Map<String, BallEndpoints.Notice> notices = new ConcurrentHashMap<>();
    /** The image popups each game shows after login, by game key. */
    public final Map<String, List<BallEndpoints.Popup>> popups = new ConcurrentHashMap<>();

    /** Coupons (see CouponEndpoints): each user's unread VIP notice, by uid. */
    public final Map<String, String> vipNotices = new ConcurrentHashMap<>();
    /** Coupons: the seconds after a paid order at which the SDK asks for a VIP notice, comma-separated. */
    public volatile String vipNoticeCycle = "5,30";
    /**
     * Coupons: the VIP coupons and the new coupons (id, name, desc, quota, min_recharge, expire_time
     * in s) waiting for each user, by uid; the popups after login hand them over to the pay coupons.
     */
    public final Map<String, List<org.json.JSONObject>> vipCoupons = new ConcurrentHashMap<>();
    public final Map<String, List<org.json.JSONObject>> newCoupons = new ConcurrentHashMap<>();
    /** Coupons: the order mark each locked pay coupon is bound to, by uid + "/" + coupon id. */
    public final Map<String, String> couponLocks = new ConcurrentHashMap<>();
    /** Coupons: the coupon a paid order earns in each game (quota, min_recharge, days valid), by game key. */
    public final Map<String, org.json.JSONObject> payRewards = new ConcurrentHashMap<>();
    /** Billing: each game's test list (uids), by game key. */
    public final Map<String, Set<String>> testers = new ConcurrentHashMap<>();

    /** Billing: the channels the games offer, by channel id (see PayEndpoints). */
    public final Map<String, org.json.JSONObject> payChannels = PayEndpoints.channels();
    /** Billing: the orders made, by order id; each stays unpaid unless paid (see PayEndpoints.markPaid). */
    public final Map<String, PayEndpoints.Order> orders = new ConcurrentHashMap<>();
    /** Billing: each user's balance, by uid. */
    public final Map<String, Double> balances = new ConcurrentHashMap<>();
    /** Billing: each user's pay coupons (id, quota, min_recharge, expire_time in s), by uid. */
    public final Map<String, List<org.json.JSONObject>> payCoupons = new ConcurrentHashMap<>();

    /** Accounts: the accounts the server knows, by name (see AccountEndpoints). */
    public final Map<String, AccountEndpoints.Account> accounts = AccountEndpoints.accounts();
    /** Accounts: the login states issued, and the one-time codes the login page gave, each with its uid and device. */
    public final Map<String, AccountEndpoints.Session> sessions = new ConcurrentHashMap<>();
    public final Map<String, AccountEndpoints.Session> authCodes = new ConcurrentHashMap<>();
    /** Accounts: the refresh tokens issued, to the uid they log in. */
    public final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Accounts: the text of each captcha shown, by captcha id, and the SMS code last sent to each phone. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Accounts: the uids that closed the post-login notice for good. */
    public final Set<String> closedNotices = ConcurrentHashMap.newKeySet();
    /** Accounts: the current version of the user agreement, and whether one-key login is switched on. */
    public volatile String agreementVersion = "2";
    public volatile boolean oneKeyLogin = true;

    State() {
        Game demo = new Game(Game.DEMO_KEY, "演示游戏", "40026", 100216);
        games.put(demo.key, demo);
        Game dujia = new Game(Game.DUJIA_KEY, "独家游戏", "40027", 100217);
        dujia.switchedOn.add("dujia");
        dujia.activities.put("5001", 0);
        dujia.activities.put("5002", 1);
        dujia.gifts.put("6001", 0);
        games.put(dujia.key, dujia);
    }
}
