package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton entry point; every feature method is a no-op or returns false until sdkEnabled is set
 * by a finished init with the provider switched on.
 */
public class OperateFacade {
    /**
     * Record the code of activation result.
     */
    int errorCode = 0;
    /**
     * Record the detail message of activation result.
     */
    String errorMessage = "unknown";
    /**
     * Record if calling {@link #init} to prevent multiple calling.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Record if calling {@link #activate} to prevent multiple calling. The boolean value
     * is compared to false by {@link AtomicBoolean#compareAndSet(boolean, boolean)}, so
     * it is never reset to false.
     */
    private final static AtomicBoolean activationStarted = new AtomicBoolean(false);
    /**
     * The value represents if the sdk is ready. It is set once {@link #init} finishes
     * and the provider is ready. If it's false, the other methods do nothing.
     */
    static final AtomicBoolean sdkEnabled = new AtomicBoolean(false);

    static class InstanceHolder {
        /**
         * Holder idiom: the instance is created lazily and thread-safely on the first getInstance
         * call.
         */
        private final static OperateFacade instance = new OperateFacade();
    }

    @NonNull
    public static OperateFacade getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * @return true if the session config has the switch turned on.
     */
    final boolean isProviderReady() {
        final ConfigModel config = OperateSession.getInstance().getConfig();
        // Ready only when the session config, its dujia section and the switch are all present and
        // on.
        return null != config && config.dujia != null && config.dujia.switched;
    }

    /**
     * It should be called only once. It initializes {@link OperateCenter}.
     * <p>
     * {@link ExclusiveAgent.OnInitGlobalListener#onInitFinished()} indicates the sdk is
     * ready. {@link ExclusiveAgent.OnInitGlobalListener#onActivationState(int, String)}
     * will be called immediately after.
     *
     * @param activity The host activity
     * @param config   The essential info of the application
     * @param listener The listener to receive the callbacks
     */
    public void init(@NonNull final Activity activity, @NonNull OperateConfig config,
                     @Nullable final ExclusiveAgent.OnInitGlobalListener listener) {
        // Make sure initialize only once
        if (!initStarted.compareAndSet(false, true)) return;

        // Config must be set before center.init, which reads it.
        final OperateCenter center = OperateCenter.getInstance();
        center.setConfig(config);

        center.init(activity, new InitCallback(this, listener, activity));
        GameboxEvents.reportAction("APP_DID_FINISH_LAUNCHING");
    }

    /**
     * Start activation only once and only when the provider is ready; otherwise the
     * listener gets a bad result. The activation result is kept in {@link #errorCode}
     * and {@link #errorMessage}.
     *
     * @param activity The host activity
     * @param listener The listener to receive the callback
     */
    public void activate(@NonNull final Activity activity, @Nullable final ResultCallback<Void> listener) {
        // Provider readiness is checked first, so a call made before the provider is ready does
        // not use up the single activation.
        if (!isProviderReady() || !activationStarted.compareAndSet(false, true)) {
            if (null != listener) {
                listener.onResult(AlResult.BAD);
            }
            return;
        }

        // The listener always gets OK once activation runs; the real outcome is only in errorCode
        // and errorMessage.
        CdKeyActivation.start(activity, new CdKeyActivation.ActivationListener() {
            @Override
            public void onActivated(int code, @NonNull String message) {
                errorCode = code;
                errorMessage = message;
                if (null != listener) {
                    listener.onResult(AlResult.OK);
                }
            }
        });
    }

    /**
     * It needs sdk available.
     *
     * @param context The host activity
     */
    public void launchModule(@NonNull Activity context, @NonNull String listId) {
        // Dropped silently when the SDK is not enabled; the caller gets no callback.
        if (sdkEnabled.get())
            DujiaActivityManager.getInstance().jumpToActivity(context, listId);
    }

    /**
     * It needs sdk available.
     *
     * @param listener The listener to get result.
     */
    public void launchModuleForResult(@NonNull String gameUid, @NonNull String listId, @Nullable OpeResultListener listener) {
        if (sdkEnabled.get())
            DujiaActivityManager.getInstance().checkActivityCode(gameUid, listId, listener);
    }

    /**
     * It needs sdk available.
     */
    public boolean isModuleActive() {
        return sdkEnabled.get() && DujiaActivityManager.getInstance().isEnabled();
    }

    /**
     * It needs sdk available.
     */
    public boolean isModuleVisible() {
        return sdkEnabled.get() && DujiaActivityManager.getInstance().hasActivities();
    }

    /**
     * It needs sdk available.
     *
     * @param context The host activity
     */
    public void launchSecondModule(@NonNull Activity context, @NonNull String packageName) {
        if (sdkEnabled.get()) GiftManager.getInstance().openGift(context, packageName);
    }

    /**
     * It needs sdk available.
     *
     * @param listener The listener to get result.
     */
    public void launchSecondModuleForResult(@NonNull String gameUid, @NonNull String gameKey, @Nullable OpeResultListener listener) {
        if (sdkEnabled.get()) GiftManager.getInstance().checkGiftCode(gameUid, gameKey, listener);
    }

    /**
     * It needs sdk available.
     */
    public boolean isSecondModuleActive() {
        return sdkEnabled.get() && GiftManager.getInstance().isGiftEnabled();
    }

    /**
     * It needs sdk available.
     */
    public boolean isSecondModuleVisible() {
        return sdkEnabled.get() && GiftManager.getInstance().hasGifts();
    }

    /**
     * It needs sdk available.
     *
     * @param context The host activity
     */
    public void showThirdModule(@NonNull Activity context) {
        if (sdkEnabled.get()) LoginHelper.getInstance().openPage(context);
    }

    /**
     * It needs sdk available.
     */
    public boolean isThirdModuleActive() {
        return sdkEnabled.get() && LoginHelper.getInstance().isEnabled();
    }


    /**
     * It needs sdk available.
     *
     * @param context The host activity
     */
    public void showGameDetail2(@NonNull Activity context) {
        if (sdkEnabled.get()) OperateCenter.getInstance().showGameDetail(context);
    }
}
