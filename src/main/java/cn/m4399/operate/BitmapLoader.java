/*
 * Downloads over HTTP asynchronously and keeps images in an in-memory cache keyed by URL.
 * loadBitmap fetches a URL and decodes the body into a Bitmap. When the bitmap's pixel memory
 * exceeds a fixed cap, it scales the bitmap down before caching it. getBitmap only reads that
 * cache, so it can return the image only after the matching load has completed. downloadFile
 * fetches a URL and hands the raw body to writeFile, which saves it at the given path.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.ImageLoader.BitmapMemoryCache;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.File;
import java.io.FileOutputStream;

class BitmapLoader {
    /**
     * Cap on decoded pixel memory, 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    private static final int MAX_BITMAP_BYTES = 8 * 1024 * 1024;
    private final BitmapMemoryCache memoryCache = new BitmapMemoryCache();

    /**
     * FileUtils.createFile must succeed first, otherwise nothing is written; write errors are only
     * printed, never reported to the caller.
     */
    private void writeFile(String path, byte[] bytes) {
        File file = new File(path);

        if (!FileUtils.createFile(file)) {
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes, 0, bytes.length);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadBitmap(final String url) {
        NetworkRequest.get().setUrl(url).executeAsync(new ResultCallback<HttpResponse2>() {
            @Override
            public void onResult(AlResult<HttpResponse2> response) {
                if (response.data() != null) {
                    byte[] rawBody = response.data().getRawBody();
                    BitmapFactory.Options o = new BitmapFactory.Options();

                    Bitmap bitmap = BitmapFactory.decodeByteArray(rawBody, 0, rawBody.length, o);
                    if (bitmap == null) {
                        return;
                    }
                    int size;

                    // Pixel memory is row bytes times height; e.g. a 2000×2000 ARGB_8888 bitmap
                    // has 8000-byte rows, so 8000 × 2000 = 16,000,000 bytes, above the cap.
                    if ((size = bitmap.getRowBytes() * bitmap.getHeight()) > MAX_BITMAP_BYTES) {
                        // 缩放图像到最大尺寸
                        float ratio = MAX_BITMAP_BYTES / (float) size;
                        // The ratio scales each axis, so the area shrinks by its square:
                        // 16,000,000 bytes gives a ratio of about 0.524 and roughly 1048×1048
                        // pixels, about 4.4 MB.
                        Matrix matrix = new Matrix();
                        matrix.setScale(ratio, ratio);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    // The request URL is the key that getBitmap later looks up.
                    memoryCache.putBitmap(url, bitmap);
                }
            }
        });
    }

    /**
     * Never starts a download; the result depends only on what loadBitmap has already cached.
     */
    Bitmap getBitmap(String url) {
        return memoryCache.get(url);
    }

    void downloadFile(final String path, String url) {
        NetworkRequest.get().setUrl(url).executeAsync(new ResultCallback<HttpResponse2>() {
            @Override
            public void onResult(AlResult<HttpResponse2> response) {
                if (response.data() != null) {
                    byte[] bytes = response.data().getRawBody();
                    writeFile(path, bytes);
                }
            }
        });
    }
}
