/*
 * Returns a device id from one of two stores, substituting a fixed string of 'f' characters when
 * the store yields nothing, so neither method returns null.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * The device id helper.
 */
public class DeviceIdHelper {
    @Deprecated
    public static String getDeviceId(Context context) {
        return readFromDevice(context);
    }

    @Deprecated
    public static String getDeviceIdCompat(Context context) {
        return readForUpdate(context);
    }

    /**
     * Uses the secret of the loaded DeviceRecords record. A null record or an empty secret gives
     * the fixed string.
     */
    private static String readFromDevice(Context mContext) {
        DeviceRecord record = DeviceRecords.load(mContext);
        if (record != null && !StringChecker.isEmpty(record.getSecret())) {
            return record.getSecret();
        }
        return "ffffffffffffffffffffffff";
    }

    /**
     * Reads from the DeviceIdStore singleton; a null or empty id gives the same fixed string.
     */
    private static String readForUpdate(Context context) {
        String cache = null;
        String error = "ffffffffffffffffffffffff";
        cache = DeviceIdStore.getInstance(context).readId();
        if (cache == null || StringChecker.isEmpty(cache)) {
            cache = error;
        }
        return cache;
    }
}
