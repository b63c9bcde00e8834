package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The image popups of the game after login: the server lists them, their pictures are loaded (a
 * GIF into a file, a PNG into the memory cache), then PopImageDialog shows them one by one.
 */
public class PopImageManager {
    private static final String POPUPS_URL = "https://m.openapi.example/openapiv2/popup-image.html";
    /**
     * The loads are checked this often, at most this many times, before the dialog shows.
     */
    private static final int CHECK_INTERVAL_MS = 300;
    /**
     * 20 checks 300 ms apart: the dialog shows at most about 6 s after the list arrives, whether
     * the pictures are ready or not.
     */
    private static final int CHECK_TIMES = 20;

    /**
     * The popups still to show; the head is the one on screen.
     */
    static final List<PopupImage> popups = new ArrayList<>();
    /**
     * Holds the PNG bitmaps under their URLs; GIFs go to files instead.
     */
    static final BitmapLoader imageCache = new BitmapLoader();

    static class PopupImage {
        String id;
        /**
         * The GIF's file, or the URL a PNG is cached under.
         */
        String imagePath;
        String url;
        String title;
        String activityId;
    }

    public static void show(final Activity activity) {
        OperateSession session = OperateSession.getInstance();
        NetworkRequest.post().setUrl(POPUPS_URL)
                .addBodyParam("device", session.getDeviceInfo())
                .addBodyParam("state", session.getUserModel().state)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        // Only a successful answer with code 200 counts; anything else leaves the
                        // last list as it is.
                        JSONArray list = result.success() && result.code() == 200
                                ? result.data().getData().optJSONArray("list") : null;
                        // An empty or missing list keeps the earlier popups and schedules nothing.
                        if (list == null || list.length() == 0) {
                            return;
                        }
                        // Cleared only here, once a new non-empty list has come.
                        popups.clear();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject item = list.optJSONObject(i);
                            PopupImage popup = new PopupImage();
                            popup.id = item.optString("id");
                            popup.url = item.optString("url");
                            popup.title = item.optString("title");
                            popup.activityId = item.optString("activity_id");
                            String pic = item.optString("pic");
                            // A URL ending in "gif" is saved as a file; every other one is loaded
                            // as a bitmap.
                            if (pic.endsWith("gif")) {
                                // One file per popup id in the cache dir, so the same id reuses
                                // its file.
                                popup.imagePath = new File(activity.getCacheDir(), "m4399_popup_" + popup.id + ".gif").getPath();
                                imageCache.downloadFile(popup.imagePath, pic);
                            } else {
                                popup.imagePath = pic;
                                imageCache.loadBitmap(pic);
                            }
                            popups.add(popup);
                        }
                        showWhenLoaded(activity, CHECK_TIMES);
                    }
                });
    }

    private static boolean isLoaded(PopupImage popup) {
        // A GIF counts as loaded once its file has any bytes, a PNG once its bitmap is in the
        // cache.
        return popup.imagePath.endsWith("gif") ? new File(popup.imagePath).length() > 0
                : imageCache.getBitmap(popup.imagePath) != null;
    }

    /**
     * Shows the dialog once every picture is loaded, or after the last check; the dialog skips
     * pictures that are not there.
     */
    private static void showWhenLoaded(final Activity activity, final int checksLeft) {
        // Runs on the main thread, where the dialog is shown; each round waits CHECK_INTERVAL_MS
        // first, so even a ready list shows after 300 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean loaded = true;
                for (PopupImage popup : popups) {
                    // Every popup is checked; one missing picture keeps the whole list waiting.
                    loaded &= isLoaded(popup);
                }
                // With checksLeft at 1 the waiting ends; starting from 20, the last check runs at
                // about 6000 ms.
                if (!loaded && checksLeft > 1) {
                    showWhenLoaded(activity, checksLeft - 1);
                } else if (!popups.isEmpty() && PackageUtils.isActivityAlive(activity)) {
                    new PopImageDialog(activity, "about:blank", NavigationBar.MODE_OUTSIDE_NAV, new AbsDialog.Params()
                            .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_pop_image_dialog"))).show();
                }
            }
        }, CHECK_INTERVAL_MS);
    }
}
