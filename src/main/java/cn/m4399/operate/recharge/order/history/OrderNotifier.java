/*
 * Shows a system notification about an order's outcome, using the session's current activity.
 * deliver checks that the activity is alive, builds the notification and posts it, swallowing any
 * exception from the manager. Building picks the success or failure texts from the record's
 * status. It uses a compat builder below Android O, or a package-named channel from O onward. A
 * static counter numbers every notification built and also serves as its id, so each post adds a
 * new entry rather than replacing the previous one.
 */
package cn.m4399.operate.recharge.order.history;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

class OrderNotifier {
    /**
     * Status value that selects the success texts; any other status selects the failure texts.
     */
    private final static int PENDING = 0;
    /**
     * Shared by all instances and never reset. It is incremented before use, so the first
     * notification gets 1 and the next gets 2.
     */
    private static int notificationCount = 0;

    static void deliver(OrderRecord record) {
        final Activity activity = OperateSession.getInstance().getActivity();
        if (!PackageUtils.isActivityAlive(activity)) {
            Logger.wtfFormat("Notify delivering goods failed: Activity not valid");
            return;
        }
        // A new instance is made on each call; only the static counter carries over between calls.
        Notification notify = new OrderNotifier().buildNotification(activity, record);
        if (notify != null) {
            try {
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is its number, so the third notification built in the
                // process is posted with id 3.
                if (manager != null)
                    manager.notify(notify.number, notify);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Falls back to 0 when the package lookup fails.
     */
    private int getAppIconId(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            return info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private String buildTicker(boolean success) {
        int key = success ? ResourceUtils.getStringId("m4399_pay_ntf_ticker_text_success") :
                ResourceUtils.getStringId("m4399_pay_ntf_ticker_text_failed");
        Object appName = OperateSession.getInstance().getConfig().basic.gameName;
        return ResourceUtils.getFormattedString(key, new Object[]{appName});
    }

    private String buildTitle(boolean success) {
        int key = success ? ResourceUtils.getStringId("m4399_pay_ntf_content_title_success") :
                ResourceUtils.getStringId("m4399_pay_ntf_content_title_failed");
        return ResourceUtils.getString3(key);
    }

    /**
     * Replaces every plus sign in the commodity text with the localized separator before
     * formatting, so "A+B" becomes A, then the separator, then B.
     */
    private String buildContent(String goods, boolean successOrFailed) {
        int format = successOrFailed ?
                ResourceUtils.getStringId("m4399_pay_ntf_content_success_text") :
                ResourceUtils.getStringId("m4399_pay_ntf_content_failed_text");
        int separatorKey = ResourceUtils.getStringId("m4399_pay_ntf_content_and");
        String separator = ResourceUtils.getString3(separatorKey);
        String replaced = goods.replace("+", separator);
        return ResourceUtils.getFormattedString(format, new Object[]{replaced});
    }

    Notification buildNotification(Context context, OrderRecord record) {
        final boolean isSuccess = record.status == PENDING;

        // Below O the compat builder also sets a ticker, the app icon as large icon, the default
        // sound, vibration and lights, and auto-cancel; the O branch sets none of these.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                    // 设置弹框显示的内容
                    .setTicker(buildTicker(isSuccess))
                    // 在通知拉下栏显示的小图标
                    .setSmallIcon(ResourceUtils.getDrawableId("m4399_pay_small_ftnn_logo"))
                    // 用于在通知拉下栏显示的大图标
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getAppIconId(context)))
                    // 设置通知的标题
                    .setContentTitle(buildTitle(isSuccess))
                    // 设置通知的内容
                    .setContentText(buildContent(record.commodity, isSuccess))
                    // 添加默认的通知声音，
                    .setDefaults(Notification.DEFAULT_ALL)
                    // 设置通知显示的时间
                    .setWhen(System.currentTimeMillis())
                    // 设置通知拉下界面点击消除方式
                    .setAutoCancel(true)
                    // 通知的个数
                    .setNumber(++notificationCount);
            return builder.build();
        } else {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = context.getPackageName();
            // The channel id is the package name and its display name is the ticker text. Creating
            // a channel with an existing id updates its name rather than adding a second channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    buildTicker(isSuccess), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            return new Notification.Builder(context, channelId)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(ResourceUtils.getDrawableId("m4399_pay_small_ftnn_logo"))
                    .setContentTitle(buildTitle(isSuccess))
                    .setContentText(buildContent(record.commodity, isSuccess))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(++notificationCount)
                    .build();
        }
    }
}
