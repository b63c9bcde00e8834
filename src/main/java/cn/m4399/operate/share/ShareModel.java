/*
 * Handles the share data: it posts device and user state to the share endpoint and parses the
 * reply into a ShareEntity, and it manages a pictures folder under the SDK main directory. Picture
 * files are named from the last path segment of the image URL, with ".jpg" appended when no jpg,
 * jpeg or png suffix is present, the same rule the fragment uses to find the file it shares.
 * saveToGallery requires that cached file to exist before it writes the in-memory bitmap to the
 * media store. Both entity types are Serializable so the parsed entity can travel in fragment
 * arguments.
 */
package cn.m4399.operate.share;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

class ShareModel {
    private static final String SHARE_URL = "https://m.api.example/openapiv2/share.html";

    /**
     * Sends device info and the user's state as POST body params; the result arrives
     * asynchronously at callback after passing ShareEntity's isSuccess and parse.
     */
    static void requestShareInfo(ResultCallback<ShareEntity> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("state", OperateSession.getInstance().getUserModel().state);
        NetworkRequest.post().setUrl(SHARE_URL).addBodyParams(params).executeAsync(ShareEntity.class, callback);
    }

    /**
     * Deletes the whole pictures directory, so gallery saves report BAD until saveBitmapToCache
     * writes the file again.
     */
    static void clearPictureCache() {
        String picDir = OperateSdk.getOptions().getMainDir() + File.separator + "pictures";
        FileUtils.deleteFile(picDir);
    }

    /**
     * Writes the bitmap at most once per file name: an existing file is left untouched, so "img/a"
     * and "other/a" both map to "a.jpg" and share whichever was written first. A directory that
     * cannot be created ends the call quietly, and any exception while writing is swallowed, so
     * callers get no signal either way.
     */
    static void saveBitmapToCache(String url, Bitmap bitmap) {
        String fileName = url.substring(url.lastIndexOf("/")).replace("/", "");
        if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
            fileName += ".jpg";
        }
        String path = OperateSdk.getOptions().getMainDir() + File.separator + "pictures";
        if (!FileUtils.createDir(path)) {
            return;
        }
        File file = new File(path, fileName);
        try {
            if (!file.exists()) {
                FileOutputStream iout = new FileOutputStream(file);
                // Encoded as PNG whatever the file suffix; the quality value 100 has no effect for
                // the lossless PNG format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, iout);
                iout.flush();
                iout.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports through callback: BAD for a null bitmap, a missing cached file, a missing storage
     * permission, a null insert or a stream that cannot be opened, otherwise OK or BAD from
     * compress.
     */
    static void saveToGallery(Context context, Bitmap bitmap, String url, ResultCallback<Void> callback) {
        if (bitmap == null) {
            callback.onResult(AlResult.BAD);
            return;
        }
        // Same name rule as saveBitmapToCache, so the lookup finds the file that method wrote for
        // this URL.
        final String pic = url.substring(url.lastIndexOf("/")).replace("/", "");
        String name = pic;
        if (!url.endsWith(".jpg") && !url.endsWith(".jpeg") && !url.endsWith(".png")) {
            name += ".jpg";
        }
        String path = OperateSdk.getOptions().getMainDir() + File.separator + "pictures";
        File file = new File(path, name);

        // The cached file only gates the save; its contents are not read, and the bitmap argument
        // is what gets written.
        if (file.exists()) {
            // On API 23 and later the write permission must be granted at runtime; below that the
            // SDK_INT condition is false and the save goes ahead.
            if (!PackageUtils.hasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                callback.onResult(AlResult.BAD);
            } else {
                // Inserts an empty row with no name or MIME type. If the insert returns null,
                // the save is reported as failed.
                Uri saveUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new ContentValues());
                if (saveUri == null) {
                    callback.onResult(AlResult.BAD);
                    return;
                }
                OutputStream imageOut = null;
                try {
                    // "rw" opens the new row for writing; a FileNotFoundException here is reported
                    // as BAD.
                    imageOut = context.getContentResolver().openOutputStream(saveUri, "rw");
                    boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                    callback.onResult(ok ? AlResult.OK : AlResult.BAD);
                } catch (FileNotFoundException e) {
                    callback.onResult(AlResult.BAD);
                    e.printStackTrace();
                } finally {
                    // The stream is closed whether compress returned or threw; a close failure is
                    // ignored.
                    if (imageOut != null) {
                        try {
                            imageOut.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } else {
            callback.onResult(AlResult.BAD);
        }
    }

    /**
     * Response model for the share request; parse fills four channel lists plus the text fields,
     * and the whole object is passed to the fragment through its arguments.
     */
    static class ShareEntity implements ResponseParser, Serializable {
        /**
         * Skips absent channels, so each list holds only the keys present, in the fixed order used
         * in parse. Example: an "other" object with only "qq" and "wxpyq" yields a two-item list,
         * qq then wxpyq.
         */
        private void add(ArrayList<ItemEntity> items, JSONObject obj) {
            if (obj != null) {
                ItemEntity entity = new ItemEntity();
                entity.parse(obj);
                items.add(entity);
            }
        }

        /**
         * Detail lists come from the "detail" object and picture lists from "pic"; the fragment
         * shows a detail list when it is non-empty, otherwise the matching picture list.
         */
        ArrayList<ItemEntity> detailsInternal = new ArrayList<>();
        ArrayList<ItemEntity> detailsExternal = new ArrayList<>();
        ArrayList<ItemEntity> picsInternal = new ArrayList<>();
        ArrayList<ItemEntity> picsExternal = new ArrayList<>();

        String title;

        /**
         * Messages from the "share" object; missing keys become empty strings through optString,
         * and all stay null when "share" is absent.
         */
        String shareSuccess, saveSuccess, saveFail, notGameBox, notQQ, notWeChat, notQZone;

        String url; // Picture url
        String config; // Share config

        @Override
        public boolean isSuccess(int originStatusCode, JSONObject json) {
            return new JsonChecker().equalsTo(200, "code").notEmpty("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            if (json != null) {
                JSONObject obj = json.optJSONObject("detail");
                if (obj != null) {
                    JSONObject detail4399 = obj.optJSONObject("4399");
                    if (detail4399 != null) {
                        add(detailsInternal, detail4399.optJSONObject("feed"));
                        add(detailsInternal, detail4399.optJSONObject("group"));
                        add(detailsInternal, detail4399.optJSONObject("pm"));
                    }
                    JSONObject detailOther = obj.optJSONObject("other");
                    if (detailOther != null) {
                        add(detailsExternal, detailOther.optJSONObject("make"));
                        add(detailsExternal, detailOther.optJSONObject("qq"));
                        add(detailsExternal, detailOther.optJSONObject("qzone"));
                        add(detailsExternal, detailOther.optJSONObject("wxhy"));
                        add(detailsExternal, detailOther.optJSONObject("wxpyq"));
                    }
                }

                obj = json.optJSONObject("pic");
                if (obj != null) {
                    JSONObject pic4399 = obj.optJSONObject("4399");
                    if (pic4399 != null) {
                        add(picsInternal, pic4399.optJSONObject("feed"));
                        add(picsInternal, pic4399.optJSONObject("group"));
                        add(picsInternal, pic4399.optJSONObject("pm"));
                    }
                    JSONObject picOther = obj.optJSONObject("other");
                    if (picOther != null) {
                        add(picsExternal, picOther.optJSONObject("save"));
                        add(picsExternal, picOther.optJSONObject("qq"));
                        add(picsExternal, picOther.optJSONObject("qzone"));
                        add(picsExternal, picOther.optJSONObject("wxhy"));
                        add(picsExternal, picOther.optJSONObject("wxpyq"));
                    }

                    // url is set only when "pic" exists; optString gives an empty string for a
                    // missing key, which upload rejects just as it does null.
                    url = obj.optString("url");
                }

                obj = json.optJSONObject("share");
                if (obj != null) {
                    title = obj.optString("title");
                    notGameBox = obj.optString("not_gamebox");
                    notQQ = obj.optString("not_qq");
                    notQZone = obj.optString("not_qq_space");
                    notWeChat = obj.optString("not_weixin");
                    saveSuccess = obj.optString("save_success");
                    saveFail = obj.optString("save_fail");
                    shareSuccess = obj.optString("share_success");
                }

                // config is read from the top level and becomes the share data placed in the share
                // intent.
                config = json.optString("config");
            }
        }
    }

    /**
     * One channel: display name, the func string that routes taps, and the drawable id for its
     * icon.
     */
    static class ItemEntity implements Serializable {
        String name;
        String func;
        int icon;

        /**
         * func from optString is not null, so the switch on it cannot throw for a missing key; an
         * unknown or empty func leaves icon at 0.
         */
        void parse(JSONObject obj) {
            name = obj.optString("name");
            func = obj.optString("func");

            switch (func) {
                case "feed":
                    icon = ResourceUtils.getDrawableId("m4399_ope_share_feed_icon");
                    break;
                case "pm":
                    icon = ResourceUtils.getDrawableId("m4399_ope_share_pm_icon");
                    break;
                case "group":
                    icon = ResourceUtils.getDrawableId("m4399_ope_share_group_icon");
                    break;
                case "wxpyq":
                    icon = ResourceUtils.getDrawableId("m4399_ope_share_wzone_icon");
                    break;
                case "wxhy":
                    icon = ResourceUtils.getDrawableId("m4399_ope_share_wechat_icon");
                    break;
                case "qq":
                    icon = ResourceUtils.getDrawableId("m4399_ope_share_qq_icon");
                    break;
                case "qzone":
                    icon = ResourceUtils.getDrawableId("m4399_ope_share_qzone_icon");
                    break;
                case "make":
                    icon = ResourceUtils.getDrawableId("m4399_ope_share_generate_icon");
                    break;
                case "save":
                    icon = ResourceUtils.getDrawableId("m4399_ope_share_save_icon");
                    break;
                default:
                    break;
            }
        }
    }
}
