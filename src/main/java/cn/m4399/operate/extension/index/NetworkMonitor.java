/*
 * Keeps one process-wide connectivity receiver that passes network-type changes to a single
 * listener and drops any broadcast whose type equals the last one delivered. register stores the
 * listener and registers the shared receiver on the application context. unregister removes the
 * receiver only if register has run, and swallows any exception. All state is static, so a later
 * register call replaces the earlier listener.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.support.DeviceInfo;

public class NetworkMonitor {
    /**
     * Set by register; unregister checks it so that it skips the unregister call when register has
     * never run.
     */
    private static boolean registered = false;
    private static Listener listener;
    /**
     * Null until the first delivery, so the first connectivity broadcast that finds a listener is
     * always passed on.
     */
    private static String lastNetworkType;
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // If the type delivered last time equals the current type, the broadcast is
                // dropped and the listener is not called again.
                if (lastNetworkType != null && lastNetworkType.equals(DeviceInfo.getNetworkType())) {
                    // Do nothing for the duplicated network type changed events.
                    return;
                }

                if (listener != null) {
                    listener.onNetworkChanged(DeviceInfo.getNetworkType());
                    // Updated only after a delivery, so broadcasts that arrive while no listener
                    // is set leave the last type unchanged.
                    lastNetworkType = DeviceInfo.getNetworkType();
                }
            }
        }
    };

    public interface Listener {
        void onNetworkChanged(String networkType);
    }

    public static void register(Context context, Listener listener) {
        NetworkMonitor.listener = listener;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering on the application context ties the receiver to the application rather than
        // to the caller's component.
        context.getApplicationContext().registerReceiver(receiver, filter);
        registered = true;
    }

    public static void unregister(Context context) {
        try {
            if (registered) {
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception ignored) {
        }
    }
}
