package cn.com.chinatelecom.account.api;

import android.content.Context;

/**
 * Stand-in for the China Telecom one-key login SDK's shared constants, which cannot be had here.
 * The SDK sets the context when it starts; nothing starts it here, so it stays null.
 */
public final class ApiConstants {
    public static Context appContext;
}
