/*
 * Turns a configuration response into typed, read-only sections for the SDK's features. As a
 * ResponseParser it is judged by isSuccess and handed the response through parse, which only
 * stores the JSON. loadConfig then builds every section from that stored response plus a separate
 * plugin-config object, and afterwards drops the stored response. Most sections take their on/off
 * flag from the plugin object through BaseConfig and their details from the response. optObject
 * turns an absent or malformed section into an empty object, so fields fall back to their defaults
 * instead of failing.
 */
package cn.m4399.operate.provider;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed configuration; the public section fields stay null until loadConfig has run,
 * and each call to loadConfig replaces all of them with fresh instances.
 */
public class ConfigModel implements ResponseParser {

    /**
     * Set by parse and cleared at the end of loadConfig, so it is non-null only between those two
     * calls.
     */
    private JSONObject rawConfig;

    /**
     * Copied from the OperateCenter singleton's config at load time, not from the response.
     */
    public String gameKey;

    public BasicConfig basic;
    public StatisticsConfig statistics;
    public UpdateConfig update;
    public MaintainConfig maintain;
    public LoginConfig login;
    public AccountConfig account;
    public ProtectConfig protect;
    public AssistConfig assist;
    public GameBoxConfig gamebox;
    public PayConfig pay;
    public OperateConfig2 operate;
    public DuJiaConfig dujia;
    public CustomerConfig customer;
    public CouponConfig coupon;
    public FcmConfig fcm;
    public HealthConfig health;
    public FuFeiConfig fufei;

    /**
     * Never returns null: a missing key, a JSON null or a non-object value (for example "protect":
     * "x") all yield a new empty JSONObject. Every later opt* call on it then returns its default,
     * such as 0 or "". The parent itself must be non-null.
     */
    @NonNull
    private static JSONObject optObject(JSONObject parent, String key) {
        @NonNull final JSONObject result = new JSONObject();
        final JSONObject value = parent.optJSONObject(key);
        return value != null ? value : result;
    }

    /**
     * Delegates entirely to a JsonChecker chain on the response's "code" and "result" fields (200
     * and non-empty respectively); the HTTP status argument is not consulted.
     */
    @Override
    public boolean isSuccess(int status, JSONObject response) {
        return new JsonChecker().equalsTo(200, "code").notEmpty("result").check(response);
    }

    /**
     * Only stores the response, and no section is built here. loadConfig must be called afterwards
     * to turn it into section objects.
     */
    @Override
    public void parse(JSONObject response) {
        rawConfig = response;
    }

    /**
     * Needs a prior parse, since every section built from rawConfig reads it through optObject,
     * which would throw NullPointerException on null. Calling it twice without a new parse
     * therefore fails, because rawConfig is cleared at the end. pluginConfigs must also be
     * non-null because BaseConfig reads it directly. Sections are looked up by key directly on the
     * stored response object.
     */
    void loadConfig(JSONObject pluginConfigs) {
        gameKey = OperateCenter.getInstance().getConfig().getGameKey();

        // Basic and account read only the response, so they carry no plugin switch.
        basic = new BasicConfig(rawConfig, "basic");
        statistics = new StatisticsConfig(rawConfig, pluginConfigs, "statistics");
        update = new UpdateConfig(rawConfig, pluginConfigs, "update");
        maintain = new MaintainConfig(rawConfig, pluginConfigs, "maintain");
        login = new LoginConfig(rawConfig, pluginConfigs, "login");
        account = new AccountConfig(rawConfig, "account");
        protect = new ProtectConfig(rawConfig, pluginConfigs, "protect");
        assist = new AssistConfig(rawConfig, pluginConfigs, "assist");
        gamebox = new GameBoxConfig(rawConfig, pluginConfigs, "gamebox");
        // Pay and fufei read only the plugin object; they have no detail fields, just the switch.
        pay = new PayConfig(pluginConfigs, "pay");
        operate = new OperateConfig2(rawConfig, pluginConfigs, "operate");
        dujia = new DuJiaConfig(rawConfig, pluginConfigs, "dujia");
        customer = new CustomerConfig(rawConfig, pluginConfigs, "customer");
        coupon = new CouponConfig(rawConfig, pluginConfigs, "coupon");
        fcm = new FcmConfig(rawConfig, pluginConfigs, "fcm");
        health = new HealthConfig(rawConfig, pluginConfigs, "health");
        fufei = new FuFeiConfig(pluginConfigs, "fufei");

        // Releases the response once every section has copied what it needs. It also means
        // toString reports rawConfig as null after loading.
        rawConfig = null;
    }

    @Override
    @NonNull
    public String toString() {
        return "ConfigModelNew{" +
                "basic=" + basic +
                ", statistics=" + statistics +
                ", update=" + update +
                ", maintain=" + maintain +
                ", login=" + login +
                ", protect=" + protect +
                ", assist=" + assist +
                ", gamebox=" + gamebox +
                ", pay=" + pay +
                ", operate=" + operate +
                ", dujia=" + dujia +
                ", customer=" + customer +
                ", coupon=" + coupon +
                ", fcm=" + fcm +
                ", rawConfig=" + rawConfig +
                '}';
    }

    /**
     * Shared base that derives the feature switch from the plugin object, not from the server
     * response. Subclasses that print super.toString() get Object's class-name-and-hash text,
     * because this class does not override toString.
     */
    private static class BaseConfig {

        /**
         * True only when the plugin object has a section under jsonKey whose "switch" is 1.
         */
        public final boolean switched;

        /**
         * Uses optJSONObject rather than optObject, so a missing section arrives as null and
         * getBoolean handles it.
         */
        public BaseConfig(JSONObject parent, String jsonKey) {
            this.switched = getBoolean(parent.optJSONObject(jsonKey));
        }

        /**
         * Examples: no section gives false; {"switch":1} gives true; {"switch":2} or a missing
         * "switch" key, which defaults to 0, gives false. optInt also coerces a numeric string
         * such as "1".
         */
        private boolean getBoolean(JSONObject config) {
            if (config == null) return false;
            return 1 == config.optInt("switch", 0);
        }
    }

    /**
     * Plain game identity fields taken from the response's "basic" section. Missing strings become
     * "" and a missing team becomes 0.
     */
    public static class BasicConfig {

        public final String gameName;
        public final String gamePackage;
        public final String clientId;
        public final int team;

        BasicConfig(JSONObject jsonObject, String jsonKey) {
            final JSONObject object = optObject(jsonObject, jsonKey);

            gameName = object.optString("name");
            gamePackage = object.optString("package");
            clientId = object.optString("client_id");

            team = object.optInt("team");
        }

        @Override
        @NonNull
        public String toString() {
            return "Basic{" +
                    "gameName='" + gameName + '\'' +
                    ", gamePackage='" + gamePackage + '\'' +
                    ", clientId='" + clientId + '\'' +
                    ", team='" + team + '\'' +
                    '}';
        }
    }

    /**
     * Statistics settings: the switch comes from the plugin object and the endpoints and timings
     * come from the response.
     */
    public static class StatisticsConfig extends BaseConfig {

        public final String collectUrl;
        public final int heartbeatTime;
        public final int watcherTime;
        public final String clickUrl;

        StatisticsConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);

            collectUrl = object.optString("collect_url");
            // Falls back to 50 when "heartbeat_time" is absent or not numeric, and watcherTime
            // falls back to 5. An explicit 0 from the server is kept as 0, not replaced by these
            // defaults.
            heartbeatTime = object.optInt("heartbeat_time", 50);
            watcherTime = object.optInt("watcher_time", 5);

            clickUrl = object.optString("click_url");
        }

        @Override
        @NonNull
        public String toString() {
            return "Statistics{" +
                    "switched=" + switched +
                    ", collectUrl='" + collectUrl + '\'' +
                    ", heartbeatTime=" + heartbeatTime +
                    ", watcherTime=" + watcherTime +
                    ", clickUrl=" + clickUrl +
                    "} " + super.toString();
        }
    }

    /**
     * Update settings, with the switch taken from the plugin object.
     */
    public static class UpdateConfig extends BaseConfig {

        public final boolean autoUpdate;

        UpdateConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);
            // Only the value 1 turns automatic update on; 0, 2 or a missing key leave it off.
            autoUpdate = 1 == object.optInt("auto_update", 0);
        }

        @Override
        @NonNull
        public String toString() {
            return "Update{" +
                    "switched=" + switched +
                    ", autoUpdate=" + autoUpdate +
                    "} " + super.toString();
        }
    }

    /**
     * Maintenance notice, with details from the response's "maintain" section. state and
     * cancelable are true only for 1, and duration defaults to 0 when absent.
     */
    public static class MaintainConfig extends BaseConfig {

        public final boolean state;
        public final String title;
        public final String url;
        public final int duration;
        public final boolean cancelable;

        MaintainConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);

            state = 1 == object.optInt("state", 0);
            title = object.optString("title");
            url = object.optString("url");
            duration = object.optInt("duration");
            cancelable = 1 == object.optInt("cancelable", 0);
        }

        @Override
        @NonNull
        public String toString() {
            return "Maintain{" +
                    "switched=" + switched +
                    ", state=" + state +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    ", duration=" + duration +
                    ", cancelable=" + cancelable +
                    "} " + super.toString();
        }
    }

    /**
     * Login behaviour flags from the response plus the plugin switch. Each boolean is true only
     * when its key holds exactly 1.
     */
    public static class LoginConfig extends BaseConfig {

        public final boolean skipLogin;
        public final boolean authLogin;
        public final boolean onlyAuthLogin;
        public final boolean singleLogin;
        public final boolean isShowAge;
        public final String protocol;

        LoginConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);

            skipLogin = 1 == object.optInt("skip_login", 0);

            authLogin = 1 == object.optInt("auth_login", 0);
            onlyAuthLogin = 1 == object.optInt("only_auth_login", 0);
            singleLogin = 1 == object.optInt("single_login", 0);

            isShowAge = 1 == object.optInt("is_show_age", 0);

            // Read as "" when absent, and not included in toString.
            protocol = object.optString("protocol");
        }

        @Override
        @NonNull
        public String toString() {
            return "Login{" +
                    "switched=" + switched +
                    ", authLogin=" + authLogin +
                    ", onlyAuthLogin=" + onlyAuthLogin +
                    ", skipLogin=" + skipLogin +
                    ", isShowAge=" + isShowAge +
                    "} " + super.toString();
        }
    }

    /**
     * Account screens: the login intercept after logout or a failed auto-login. Each flag is on only
     * for the value 1.
     */
    public static class AccountConfig {

        public final boolean showIntercept;
        public final boolean closeInterceptOnLogin;

        /**
         * Unlike most sections this does not extend BaseConfig, so it has no switch and reads only
         * the response.
         */
        AccountConfig(JSONObject jsonObject, String jsonKey) {
            final JSONObject object = optObject(jsonObject, jsonKey);

            showIntercept = 1 == object.optInt("show_intercept", 0);
            closeInterceptOnLogin = 1 == object.optInt("close_intercept_on_login", 0);
        }
    }

    /**
     * Anti-abuse settings. everyTime and captchaType default to 0 when absent.
     */
    public static class ProtectConfig extends BaseConfig {

        public final int everyTime;
        public final boolean kickCheckEnabled;
        public final int captchaType;

        ProtectConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);

            everyTime = object.optInt("every_time");
            // Two captcha_switch values enable the kick check: 2 or 3 gives true, while 0, 1, 4 or
            // a missing key gives false. The key is read twice, and both reads see the same value.
            kickCheckEnabled = 3 == object.optInt("captcha_switch")
                    || 2 == object.optInt("captcha_switch");
            captchaType = object.optInt("captcha_type");
        }

        @Override
        @NonNull
        public String toString() {
            return "Protect{" +
                    "everyTime=" + everyTime +
                    ", kickCheckEnabled=" + kickCheckEnabled +
                    ", captchaType=" + captchaType +
                    "} " + super.toString();
        }
    }

    /**
     * Entry URL for the assist feature, "" when absent, plus the plugin switch.
     */
    public static class AssistConfig extends BaseConfig {

        public final String enterUrl;

        AssistConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);
            enterUrl = object.optString("enter_url");
        }

        @Override
        @NonNull
        public String toString() {
            return "Assist{" +
                    "enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Game-box links grouped into four sub-objects of the "gamebox" section: basic, circle,
     * raiders and gift. Each sub-object goes through optObject, so a missing sub-object only
     * blanks its own fields.
     */
    public static class GameBoxConfig extends BaseConfig {

        public final int boxId;
        public final int forumsId;
        public final boolean hasForums;
        public final int circleId;
        public final String downloadUrl;
        public final String apkDownloadUrl;
        public final String circleAction;
        public final String circleWap;
        public final String raiderAction;
        public final String raiderWap;
        public final String giftAction;
        public final String giftWap;

        GameBoxConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);
            final JSONObject basic = optObject(object, "basic");

            boxId = basic.optInt("box_id");
            forumsId = basic.optInt("forums_id");
            // Derived rather than read: a forums_id of 12 gives true, while 0, a negative value or
            // a missing key gives false.
            hasForums = forumsId > 0;
            circleId = basic.optInt("circle_id");
            downloadUrl = basic.optString("download_url");
            apkDownloadUrl = basic.optString("apk_download_url");

            final JSONObject circle = optObject(object, "circle");

            circleAction = circle.optString("action");
            circleWap = circle.optString("wap");

            final JSONObject raiders = optObject(object, "raiders");

            raiderAction = raiders.optString("action");
            raiderWap = raiders.optString("wap");

            final JSONObject gift = optObject(object, "gift");

            giftAction = gift.optString("action");
            giftWap = gift.optString("wap");
        }

        @Override
        @NonNull
        public String toString() {
            return "GameBox{" +
                    "boxId=" + boxId +
                    ", forumsId=" + forumsId +
                    ", circleId=" + circleId +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", apkDownloadUrl='" + apkDownloadUrl + '\'' +
                    ", circleAction='" + circleAction + '\'' +
                    ", circleWap='" + circleWap + '\'' +
                    ", raiderAction='" + raiderAction + '\'' +
                    ", raiderWap='" + raiderWap + '\'' +
                    ", giftAction='" + giftAction + '\'' +
                    ", giftWap='" + giftWap + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Carries only the switch; its constructor receives the plugin object as its sole JSON source.
     */
    public static class PayConfig extends BaseConfig {

        public PayConfig(JSONObject jsonObject, String jsonKey) {
            super(jsonObject, jsonKey);
        }

        @Override
        @NonNull
        public String toString() {
            return "Pay{" +
                    "switched=" + switched +
                    "} " + super.toString();
        }
    }

    /**
     * Operate flags: activationCheck and shareSwitch are each true only for the value 1.
     */
    public static class OperateConfig2 extends BaseConfig {

        public final boolean activationCheck;
        public final boolean shareSwitch;

        OperateConfig2(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);

            activationCheck = 1 == object.optInt("activation_check", 0);
            shareSwitch = 1 == object.optInt("share_switch", 0);
        }

        @Override
        @NonNull
        public String toString() {
            return "Operate{" +
                    "switched=" + switched +
                    ", activationCheck=" + activationCheck +
                    ", shareSwitch=" + shareSwitch +
                    "} " + super.toString();
        }
    }

    /**
     * Settings for the "dujia" section: gift and activity lists, an activation dialog with its
     * buttons, and per-feature switches. These switches are separate from the inherited plugin
     * switch.
     */
    public static class DuJiaConfig extends BaseConfig {

        /**
         * Values compared against activateMode; isPopupMode checks only ACTIVATE_MODE_POPUP.
         */
        public static final int ACTIVATE_MODE_NORMAL = 1;
        public static final int ACTIVATE_MODE_POPUP = 2;

        public static final int BTN_OPEN_TYPE_1 = 1;
        public static final int BTN_OPEN_TYPE_2 = 2;
        public static final int BTN_OPEN_TYPE_3 = 3;
        public static final int BTN_OPEN_TYPE_4 = 4;
        public static final int BTN_OPEN_TYPE_5 = 5;

        // Activities
        public final boolean activitySwitched;
        /**
         * Filled only in the constructor, in the order of the "activity" array; it is final but
         * remains a mutable ArrayList.
         */
        public final List<DuJiaActivity> activityList = new ArrayList<>();

        // Activate
        public final boolean activateSwitched;
        /**
         * Defaults to 0 when "mode" is absent, which matches neither mode constant.
         */
        public final int activateMode;
        public final boolean activateKbSwitch;

        // - popup
        public final String activatePopupTitle;
        public final String activatePopupBtnText;
        public final String activatePopupBtnUrl;

        // - popup_inside
        public final String activateCodeLabel;
        public final String activateTips;
        //  - btn_4399game
        public final String activateGetCdkBtnText;
        public final String activateGetCdkFunc;
        public final int activateGetCdkOpenType;
        public final String activateGetCdkCircleId;
        public final String activateGetCdkForumsId;
        public final String activateGetCdkTid;
        public final String activateGetCdkUrl;
        public final int activateGetCdkGiftId;
        public final String activateGetCdkGiftUrl;
        public final int activateGetCdkActivityId;
        public final String activateGetCdkActivityUrl;
        //  - btn_ok
        public final String activateBtnOkText;
        public final String activateBtnOkFunc;

        // Gifts
        public final boolean giftSwitched;
        /**
         * Filled from the "gift" array in array order, so it stays empty when the array is
         * missing.
         */
        public final List<DuJiaGift> giftList = new ArrayList<>();

        // Circle
        public final boolean circleSwitched;

        // Update
        public final boolean updateSwitched;

        /**
         * Builds nested sections through repeated optObject calls, so any missing level such as
         * "activate" or "popup_inside" simply yields "" or 0 for the fields beneath it.
         */
        DuJiaConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);

            // - gifts
            final JSONArray gifts = object.optJSONArray("gift");
            // A missing "gift" key or a non-array value leaves giftList empty. Elements that are
            // not objects are skipped, so [{"gift_id":"7"}, 5] adds one gift.
            if (gifts != null) {
                for (int i = 0; i < gifts.length(); i++) {
                    final JSONObject g = gifts.optJSONObject(i);
                    if (g != null) giftList.add(new DuJiaGift(g));
                }
            }
            // - activities
            final JSONArray activities = object.optJSONArray("activity");
            // Same rule as the gift list: only object elements become DuJiaActivity entries.
            if (activities != null) {
                for (int i = 0; i < activities.length(); i++) {
                    final JSONObject cfg = activities.optJSONObject(i);
                    if (cfg != null) activityList.add(new DuJiaActivity(cfg));
                }
            }

            // - activate
            final JSONObject activate = optObject(object, "activate");
            activateMode = activate.optInt("mode");
            // On only for 1; a missing kb_switch defaults to 0, which means off.
            activateKbSwitch = activate.optInt("kb_switch", 0) == 1;

            final JSONObject popup = optObject(activate, "popup");
            activatePopupTitle = popup.optString("title");

            // This "btn_ok" lives under "popup". A second "btn_ok" under "popup_inside" feeds
            // activateBtnOkText and activateBtnOkFunc.
            final JSONObject btnOk = optObject(popup, "btn_ok");
            activatePopupBtnText = btnOk.optString("name");
            activatePopupBtnUrl = btnOk.optString("url", "");

            final JSONObject popupInside = optObject(activate, "popup_inside");
            activateCodeLabel = popupInside.optString("code_label");
            activateTips = popupInside.optString("tips");

            // The "btn_4399game" button carries several alternative targets: circle/forums/tid, a
            // url, a gift or an activity. Ids are kept as strings except gift_id and activity_id,
            // which are read as ints defaulting to 0.
            final JSONObject btn4399game = optObject(popupInside, "btn_4399game");
            activateGetCdkBtnText = btn4399game.optString("name");
            activateGetCdkFunc = btn4399game.optString("func");
            activateGetCdkOpenType = btn4399game.optInt("open_type");
            activateGetCdkCircleId = btn4399game.optString("circle_id");
            activateGetCdkForumsId = btn4399game.optString("forums_id");
            activateGetCdkTid = btn4399game.optString("tid");
            activateGetCdkUrl = btn4399game.optString("url");
            activateGetCdkActivityId = btn4399game.optInt("activity_id");
            activateGetCdkActivityUrl = btn4399game.optString("activity_url");
            activateGetCdkGiftId = btn4399game.optInt("gift_id");
            activateGetCdkGiftUrl = btn4399game.optString("gift_url");

            final JSONObject btnOk2 = optObject(popupInside, "btn_ok");
            activateBtnOkText = btnOk2.optString("name");
            activateBtnOkFunc = btnOk2.optString("func");

            // These switches default to 1, unlike the rest of the file. A missing "switched"
            // object enables all five, and only an explicit non-1 value such as {"gift":0}
            // disables one. The activation switch is read from the key "active".
            final JSONObject switches = optObject(object, "switched");
            giftSwitched = switches.optInt("gift", 1) == 1;
            activitySwitched = switches.optInt("activity", 1) == 1;
            circleSwitched = switches.optInt("circle", 1) == 1;
            updateSwitched = switches.optInt("update", 1) == 1;
            activateSwitched = switches.optInt("active", 1) == 1;
        }

        /**
         * True only when "mode" was exactly 2; a missing mode, which reads as 0, is not popup
         * mode.
         */
        public boolean isPopupMode() {
            return ACTIVATE_MODE_POPUP == activateMode;
        }

        @Override
        @NonNull
        public String toString() {
            return "DuJia{" +
                    "activitySwitched=" + activitySwitched +
                    ", activityList=" + activityList +
                    ", activateSwitched=" + activateSwitched +
                    ", activateMode=" + activateMode +
                    ", activateKbSwitch=" + activateKbSwitch +
                    ", activatePopupTitle='" + activatePopupTitle + '\'' +
                    ", activatePopupBtnText='" + activatePopupBtnText + '\'' +
                    ", activatePopupBtnUrl='" + activatePopupBtnUrl + '\'' +
                    ", activateCodeLabel='" + activateCodeLabel + '\'' +
                    ", activateTips='" + activateTips + '\'' +
                    ", activateGetCdkBtnText='" + activateGetCdkBtnText + '\'' +
                    ", activateGetCdkFunc='" + activateGetCdkFunc + '\'' +
                    ", activateGetCdkOpenType=" + activateGetCdkOpenType +
                    ", activateGetCdkCircleId='" + activateGetCdkCircleId + '\'' +
                    ", activateGetCdkForumsId='" + activateGetCdkForumsId + '\'' +
                    ", activateGetCdkTid='" + activateGetCdkTid + '\'' +
                    ", activateGetCdkUrl='" + activateGetCdkUrl + '\'' +
                    ", activateGetCdkGiftId=" + activateGetCdkGiftId +
                    ", activateGetCdkGiftUrl='" + activateGetCdkGiftUrl + '\'' +
                    ", activateGetCdkActivityId=" + activateGetCdkActivityId +
                    ", activateGetCdkActivityUrl='" + activateGetCdkActivityUrl + '\'' +
                    ", activateBtnOkText='" + activateBtnOkText + '\'' +
                    ", activateBtnOkFunc='" + activateBtnOkFunc + '\'' +
                    ", giftSwitched=" + giftSwitched +
                    ", giftList=" + giftList +
                    ", circleSwitched=" + circleSwitched +
                    ", updateSwitched=" + updateSwitched +
                    '}';
        }
    }

    /**
     * One entry of the "activity" array. type defaults to 0 (TYPE_NORMAL) when absent, and id
     * stays a string even if the server sends a number.
     */
    public static class DuJiaActivity {

        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_URL = 1;

        public final String id;
        public final String url;
        public final int type;

        DuJiaActivity(JSONObject object) {
            id = object.optString("activity_id");
            url = object.optString("activity_url");
            type = object.optInt("type");
        }

        @Override
        @NonNull
        public String toString() {
            return "DuJiaActivity{" +
                    "id='" + id + '\'' +
                    ", url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * One entry of the "gift" array, with the same defaults and type constants as DuJiaActivity.
     */
    public static class DuJiaGift {

        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_URL = 1;

        public final String id;
        public final String url;
        public final int type;

        DuJiaGift(JSONObject object) {
            id = object.optString("gift_id");
            url = object.optString("gift_url");
            type = object.optInt("type");
        }

        @Override
        @NonNull
        public String toString() {
            return "DuJiaGift{" +
                    "id='" + id + '\'' +
                    ", url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * Coupon entry URLs, each "" when absent, plus the plugin switch. The v2 URLs are independent
     * keys, not derived from the first pair.
     */
    public static class CouponConfig extends BaseConfig {

        public final String myEnterUrl;
        public final String moreEnterUrl;
        public final String myEnterUrlV2;
        public final String moreEnterUrlV2;

        CouponConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);

            myEnterUrl = object.optString("my_enter_url");
            moreEnterUrl = object.optString("more_enter_url");
            myEnterUrlV2 = object.optString("my_enter_url_v2");
            moreEnterUrlV2 = object.optString("more_enter_url_v2");
        }

        @Override
        @NonNull
        public String toString() {
            return "Coupon{" +
                    "switched=" + switched +
                    ", myEnterUrl='" + myEnterUrl + '\'' +
                    ", moreEnterUrl='" + moreEnterUrl + '\'' +
                    ", myEnterUrlV2='" + myEnterUrlV2 + '\'' +
                    ", moreEnterUrlV2='" + moreEnterUrlV2 + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Customer-service entry URL from the response and the switch from the plugin object.
     */
    public static class CustomerConfig extends BaseConfig {

        public final String enterUrl;

        CustomerConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);
            enterUrl = object.optString("enter_url");
        }

        @Override
        @NonNull
        public String toString() {
            return "Customer{" +
                    "switched=" + switched +
                    ", enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Unlike other sections, these fields are not final and start with defaults that the
     * constructor overrides only on valid input.
     */
    public static class FcmConfig extends BaseConfig {

        public final String ptId;
        public String secret = "{FCM_SECRET_PLACEHOLDER}";
        /**
         * Becomes true only when the response supplies a non-empty "secret"; otherwise the initial
         * secret value is kept.
         */
        public boolean hasSecret = false;
        /**
         * Used unless the response gives a positive "default_interval".
         */
        public int interval = 75;

        FcmConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject object = optObject(jsonObject, jsonKey);

            ptId = object.optString("ptid");
            final String tmp = object.optString("secret");
            // TextUtils.isEmpty treats both null and "" as empty, and optString yields "" for a
            // missing key. A secret "abc" is stored as "{abc}", wrapped in braces.
            if (!TextUtils.isEmpty(tmp)) {
                secret = "{" + tmp + "}";
                hasSecret = true;
            }
            final int defaultInterval = object.optInt("default_interval", 0);
            // Example: 30 replaces 75, while 0 (also the value when the key is missing) or -5
            // keeps 75.
            if (defaultInterval > 0) {
                interval = defaultInterval;
            }
        }

        @Override
        @NonNull
        public String toString() {
            return "Fcm{" +
                    "switched=" + switched +
                    ", ptId=" + ptId +
                    "} " + super.toString();
        }
    }

    /**
     * Health notice: url and failTimes always come from the section, while title, content and
     * buttons are filled only when a nested "config" object exists.
     */
    public static class HealthConfig extends BaseConfig {

        public final String url;
        public final int failTimes;

        public String title;
        public String content;
        public ButtonEntity[] buttons;

        HealthConfig(JSONObject jsonObject, JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);

            final JSONObject parent = optObject(jsonObject, jsonKey);

            url = parent.optString("url");
            failTimes = parent.optInt("fail_times");

            // Uses optJSONObject rather than optObject so that an absent "config" can be told
            // apart. The early return leaves title, content and buttons null.
            final JSONObject config = parent.optJSONObject("config");
            if (config == null) {
                return;
            }
            title = config.optString("title");
            content = config.optString("content");

            final JSONArray buttonsArray = config.optJSONArray("buttons");
            // Without a "buttons" array, buttons stays null rather than becoming an empty array,
            // so callers must check for null.
            if (buttonsArray == null) {
                return;
            }
            // The array has exactly the JSON array's length. Each element is expected to be a JSON
            // object, because parseJson reads straight from what optJSONObject returns.
            buttons = new ButtonEntity[buttonsArray.length()];
            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = new ButtonEntity();
                buttons[i].parseJson(buttonsArray.optJSONObject(i));
            }
        }

        @Override
        @NonNull
        public String toString() {
            // Arrays.toString prints "null" when buttons was never set.
            return "Health{" +
                    "switched=" + switched +
                    ", url='" + url + '\'' +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", buttons=" + Arrays.toString(buttons) +
                    '}';
        }

        /**
         * One dialog button. Its fields are filled by HealthConfig through the private parseJson,
         * which Java allows because this class is nested.
         */
        public static class ButtonEntity {

            public String action;
            public String name;

            /**
             * The JSON key "func" maps to action; missing keys become "".
             */
            private void parseJson(JSONObject jsonObject) {
                action = jsonObject.optString("func");
                name = jsonObject.optString("name");
            }

            @Override
            @NonNull
            public String toString() {
                return "ButtonEntity{" +
                        "action='" + action + '\'' +
                        ", name='" + name + '\'' +
                        '}';
            }
        }
    }

    /**
     * Carries only the switch read from the plugin object's "fufei" section.
     */
    public static class FuFeiConfig extends BaseConfig {

        FuFeiConfig(JSONObject pluginJsonObject, String jsonKey) {
            super(pluginJsonObject, jsonKey);
        }

        @Override
        @NonNull
        public String toString() {
            return "FuFei{" +
                    "switched=" + switched +
                    "} " + super.toString();
        }
    }
}
