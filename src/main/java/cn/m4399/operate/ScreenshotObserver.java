package cn.m4399.operate;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;

/**
 * Watches an image collection and posts what=2002, with the path under CAPTURE_SCREEN_PATH_KEY,
 * when the newest image there is a screenshot taken in the last few seconds.
 */
class ScreenshotObserver extends ContentObserver {
    private static final int MSG_SCREENSHOT = 2002;
    private static final String PATH_KEY = "CAPTURE_SCREEN_PATH_KEY";
    /**
     * A screenshot more than 10 s old when the change arrives is ignored.
     */
    private static final long MAX_AGE_SECONDS = 10;
    private final Uri uri;
    private final Handler handler;
    /**
     * The path of the last screenshot posted; null until the first one.
     */
    private String lastPath;

    ScreenshotObserver(Uri uri, Handler handler) {
        super(handler);
        this.uri = uri;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        String[] columns = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};
        Cursor cursor = null;
        try {
            // Newest first, so only the latest image is looked at, not every row that changed.
            cursor = OperateSdk.getAppContext().getContentResolver().query(uri, columns, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            // DATE_ADDED is in seconds, hence the millis divided by 1000; e.g. added at 1000 with
            // now at 1008 gives 8, within the limit.
            long age = System.currentTimeMillis() / 1000 - cursor.getLong(1);
            // One screenshot can raise several changes; it is posted once.
            if (path != null && path.toLowerCase().contains("screenshot")
                    && age <= MAX_AGE_SECONDS && !path.equals(lastPath)) {
                lastPath = path;
                Message msg = handler.obtainMessage(MSG_SCREENSHOT);
                Bundle data = new Bundle();
                data.putString(PATH_KEY, path);
                msg.setData(data);
                // Sent to the handler the observer was built with, the same one onChange runs on.
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Without permission to read images there is nothing to watch.
            Logger.debugFormat("Query screenshot failed: %s", e.getMessage());
        } finally {
            // Closed on every path, the early return included.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
