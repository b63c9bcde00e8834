package cn.m4399.operate;

import android.content.Context;

/**
 * Loads the device record kept in the private preferences "device_record".
 */
public final class DeviceRecords {

    /**
     * The record, or null when none is kept.
     */
    public static DeviceRecord load(Context context) {
        String secret = PrefsUtils.getPreference(context, "device_record", "secret", null);
        // A missing secret yields null, not a record whose secret is null.
        return secret != null ? new DeviceRecord(secret) : null;
    }
}
