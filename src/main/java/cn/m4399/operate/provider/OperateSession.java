/*
 * Keeps one process-wide session: the server config, the current user, the device description sent
 * with requests, and the game's current activity. init has to run first. It attaches the activity,
 * starts watching the foreground, reloads the cached user, builds the long-lived parts once and
 * then fetches the config; login then authorizes that reloaded user again. Every later change of
 * user goes through setUser, which timestamps, saves and broadcasts the model through
 * UserObservable and then runs the void callback when the user is valid. The device JSON built by
 * getDeviceValue describes the game, the SDK, the installation and a user id for the server.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PopWindowController;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.SerializableCache;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.comment.CommentController;
import cn.m4399.operate.coupon.CouponDelayManager;
import cn.m4399.operate.guard.anti.AntiGuard;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's session: the server config, the logged-in user (kept across starts), the device, the
 * game's current activity, and the parts that live as long as the session.
 */
public class OperateSession {
    public static final String SDK_NAME = "OperateSDK";

    private static final String CONFIG_URL = "https://m.api.example/openapiv2/conf.html";
    private static final String USER_URL = "https://m.sdkapi.example/openapiv2/oauth.html";
    private static final String REFRESH_URL = "https://m.examplesdkapi.example/openapiv2/oauth-getinfobyrefresh.html";
    private static final String KEY_DEVICE_ID = "key_device_id";

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object and
     * needs no locking.
     */
    private static final OperateSession instance = new OperateSession();

    /**
     * Created in init and added as a user observer there, so it sees every model passed to
     * setUser.
     */
    public CommentController commentManager;
    /**
     * On while the under-age confirmation of real-name verification may still be asked.
     */
    public final AtomicBoolean switchState = new AtomicBoolean(true);

    /**
     * Observers added here are told of every setUser; the parts built in init are added to it too.
     */
    private final UserObservable userObservable = new UserObservable();
    /**
     * Ticks once a second; whether the game counts as active comes from the static state that
     * TimeMachine.watch keeps up in init.
     */
    private final TimeMachine timeMachine = new TimeMachine(1);
    /**
     * A weak reference, so holding the session does not keep a finished activity alive;
     * getActivity can return null before attach or after the activity is collected.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Stays null until the first config response parses; init tells a first load from a re-init by
     * this null.
     */
    private ConfigModel config;
    /**
     * setUser swaps a null model for an empty one; an empty model means nobody is logged in.
     */
    private UserModel user = new UserModel();
    /**
     * Milliseconds of the last setUser; 0 until the first one.
     */
    private long userUpdateTime;
    /**
     * Null or empty means getSessionKey falls back to the installation id.
     */
    private String deviceCode;
    private AntiGuard antiGuard;
    private PopWindowController authHelper;
    private CouponDelayManager coupon;
    private ResultCallback<Void> voidCallback;
    private OpeResultListener resultListener;

    /**
     * Observable.setChanged is protected and notifyObservers does nothing unless it was called, so
     * this subclass sets the flag right before each notification.
     */
    private static class UserObservable extends Observable {
        void changed(UserModel user) {
            setChanged();
            notifyObservers(user);
        }
    }

    public static OperateSession getInstance() {
        return instance;
    }

    public static String getVersion() {
        return OperateSdk.getVersion();
    }

    /**
     * Fetches the server config for the game and builds the session's parts. The stored user comes
     * back too, to be logged in again by {@link #login}.
     */
    public void init(Activity activity, final ResultCallback<Void> callback) {
        // watch registers its lifecycle callbacks only on its first call, so a re-init does not
        // count started activities twice.
        attachActivity(activity);
        TimeMachine.watch(activity);
        // Assigned directly rather than through setUser, so reloading neither notifies observers
        // nor changes userUpdateTime.
        user = SerializableCache.load(UserModel.class);
        // The parts follow the user once, also across a re-init.
        if (antiGuard == null) {
            antiGuard = new AntiGuard();
            authHelper = new PopWindowController(userObservable);
            commentManager = new CommentController();
            coupon = new CouponDelayManager();
            userObservable.addObserver(commentManager);
        }

        // Runs after the user is reloaded, so the device description carries the cached user's
        // uid.
        NetworkRequest.post().setUrl(CONFIG_URL)
                .addBodyParam("device", getDeviceInfo())
                .executeAsync(new ResultCallback<HttpResponse2>() {
                    @Override
                    public void onResult(AlResult<HttpResponse2> result) {
                        // A failed request or a failed parse leaves any earlier config in place;
                        // the parts above are already built either way.
                        if (!result.success()) {
                            callback.onResult(new AlResult<Void>(result));
                            return;
                        }
                        AlResult<ConfigModel> parsed = result.data().toResult(ConfigModel.class);
                        if (!parsed.success()) {
                            callback.onResult(new AlResult<Void>(parsed));
                            return;
                        }
                        JSONObject body = result.data().getBodyJson();
                        // A missing plugins object becomes an empty one, so loadConfig never gets
                        // null.
                        JSONObject plugins = body.optJSONObject("result").optJSONObject("plugins");
                        // Computed before config is replaced, so only the first successful load
                        // starts the guard.
                        boolean first = config == null;
                        config = parsed.data();
                        config.loadConfig(plugins != null ? plugins : new JSONObject());
                        if (first) {
                            // The guard's heartbeat reads the config's fcm section.
                            antiGuard.init();
                        }
                        Logger.debug(config);

                        // Success is reported only after config is set, so getConfig is non-null
                        // inside the callback.
                        callback.onResult(AlResult.OK);
                    }
                });
    }

    /**
     * Logs the stored user in again; with no stored user the callback gets an invalid model.
     */
    public void login(Activity activity, ResultCallback<UserModel> callback) {
        // Hands over whatever init loaded from the cache; an empty model is what yields the
        // invalid result.
        AccountApi.authorizeModel(activity, user, AccountApi.TYPE_LOGIN, callback);
    }

    /**
     * Logs a user in by the login state a cloud platform hands over.
     */
    public void loginByToken(String state, String uid, final ResultCallback<UserModel> callback) {
        // The given uid goes into the device description and the state into the body, independent
        // of the current user.
        requestUser(state, uid, callback);
    }

    /**
     * Fetches the current user again, e.g. after a real-name verification changed it.
     */
    public void refreshUser(ResultCallback<UserModel> callback) {
        // With nobody logged in both values are empty strings.
        requestUser(user.state, user.uid, callback);
    }

    /**
     * The device description uses the given uid, not the current user's. On success setUser runs
     * before the callback, so the callback already sees the new model; a failure leaves the
     * current user as it was.
     */
    private void requestUser(String state, String uid, final ResultCallback<UserModel> callback) {
        NetworkRequest.post().setUrl(USER_URL)
                .addBodyParam("device", getDeviceValue(uid))
                .addBodyParam("state", state)
                .executeAsync(UserModel.class, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        if (result.success()) {
                            setUser(result.data());
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * The key is sent as the device's UID; the result goes straight to the callback and does not
     * touch the session's user.
     */
    public void refreshOauth(String refreshToken, String key, ResultCallback<OauthModel> callback) {
        NetworkRequest.post().setUrl(REFRESH_URL)
                .addBodyParam("refresh_token", refreshToken)
                .addBodyParam("device", getDeviceValue(key))
                .executeAsync(OauthModel.class, callback);
    }

    /**
     * Order: timestamp, save, notify observers, then the void callback only for a valid model. For
     * example, logout saves an empty model and tells the observers, and the void callback does not
     * run.
     */
    public void setUser(UserModel model) {
        user = model == null ? new UserModel() : model;
        userUpdateTime = System.currentTimeMillis();
        SerializableCache.save(user);
        userObservable.changed(user);
        if (user.isValid() && voidCallback != null) {
            voidCallback.onResult(AlResult.OK);
        }
    }

    /**
     * Also overwrites the cached user, so the next init reloads nobody.
     */
    public void logout() {
        setUser(new UserModel());
    }

    public UserModel getUserModel() {
        return user;
    }

    public long getUserUpdateTime() {
        return userUpdateTime;
    }

    /**
     * Needs both uid and state to be non-empty.
     */
    public boolean isLoggedIn() {
        return user.isValid();
    }

    public void addUserObserver(Observer observer) {
        userObservable.addObserver(observer);
    }

    public void removeUserObserver(Observer observer) {
        userObservable.deleteObserver(observer);
    }

    /**
     * The callback runs each time a valid user is set, until it is cleared with null.
     */
    public void setVoidCallback(ResultCallback<Void> callback) {
        voidCallback = callback;
    }

    public void setResultListener(OpeResultListener listener) {
        resultListener = listener;
    }

    public ConfigModel getConfig() {
        return config;
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    public void attachActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public boolean hasAppContext() {
        return OperateSdk.getAppContext() != null;
    }

    /**
     * False when OperateCenter has no config yet.
     */
    public boolean isCloudMode() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        return config != null && config.isForCloud();
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }

    /**
     * @return true while the game is in the background, so the time machine counts no play time.
     */
    public boolean isTimeMachineExpired() {
        return !TimeMachine.isActive();
    }

    /**
     * These three parts are null until init first runs and are not rebuilt by a later init.
     */
    public AntiGuard getAntiCheat() {
        return antiGuard;
    }

    public PopWindowController getAuthHelper() {
        return authHelper;
    }

    public CouponDelayManager getCoupon() {
        return coupon;
    }

    /**
     * An id made for this installation and kept across starts.
     */
    public String getDeviceModel() {
        // The first call makes a 32-character hex id (a UUID's 36 characters minus its 4 dashes)
        // and stores it; later calls read it back. A stored empty value gets a new id.
        String id = Preferences.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            Preferences.putString4(KEY_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * The device code the game box or a cloud platform gave; else this installation's id.
     */
    public String getSessionKey() {
        // For example, with deviceCode null or "" this returns the installation id; a code set
        // through setDeviceCode takes its place.
        return TextUtils.isEmpty(deviceCode) ? getDeviceModel() : deviceCode;
    }

    public void setDeviceCode(String code) {
        deviceCode = code;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getDeviceInfo() {
        // Uses the current user's uid, which is "" while logged out.
        return getDeviceValue(user.uid);
    }

    /**
     * The device description the server reads with every request, for the given user.
     */
    public String getDeviceValue(String uid) {
        // A JSONException is only printed; the object is returned with whatever was put before it.
        JSONObject device = new JSONObject();
        try {
            OperateConfig opeConfig = OperateCenter.getInstance().getConfig();
            // GAME_KEY is "" while OperateCenter has no config; a null uid becomes "".
            device.put("GAME_KEY", opeConfig == null ? "" : opeConfig.getGameKey())
                    .put("SDK_VERSION", getVersion())
                    .put("UDID", getSessionKey())
                    .put("UID", uid == null ? "" : uid)
                    .put("DEVICE_MODEL", Build.MODEL)
                    .put("SYSTEM_VERSION", Build.VERSION.RELEASE)
                    .put("NETWORK_TYPE", DeviceInfo.getNetworkType())
                    .put("GAME_VERSION", AppUtils.getVersionName())
                    .put("PACKAGE", OperateSdk.getAppContext().getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device.toString();
    }
}
