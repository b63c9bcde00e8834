package cn.m4399.operate;

import android.content.Context;

/**
 * The device id kept in the private preferences "device_id".
 */
public final class DeviceIdStore {
    private final Context context;

    private DeviceIdStore(Context context) {
        this.context = context;
    }

    public static DeviceIdStore getInstance(Context context) {
        // A new store on each call; it holds nothing but the context.
        return new DeviceIdStore(context);
    }

    /**
     * The id, or null when none is kept.
     */
    public String readId() {
        return PrefsUtils.getPreference(context, "device_id", "id", null);
    }
}
