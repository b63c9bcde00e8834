/*
 * Receives broadcasts and, whatever the intent, asks the check fragment to refresh its steps;
 * openNetworkSettings sends the user to the system wireless settings screen.
 */
package cn.m4399.operate.flavor.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the check's steps when the network or an installed package changes.
 */
class NetworkCheck extends BroadcastReceiver {
    private final CheckFragment fragment;

    NetworkCheck(CheckFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected, so every broadcast this receiver gets causes a refresh.
        fragment.refreshStatus();
    }

    static void openNetworkSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
