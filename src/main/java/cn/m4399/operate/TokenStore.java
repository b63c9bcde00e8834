package cn.m4399.operate;

import android.content.Context;

/**
 * The token a tracking server issues for the device. The code names no tracking server, so there
 * is no token: getToken gives "".
 */
public final class TokenStore {

    public static String getToken(Context context) {
        // The context is not read; every call gives "".
        return "";
    }
}
