/*
 * Shows the queue in PopImageManager.popups one image at a time, always the head at index 0. A gif
 * file is drawn in the web view through a small HTML page, and a png is taken from the image cache
 * into an ImageView. Any other path is skipped. Closing advances the queue through showNext, which
 * drops the head and loads the next image, or clears the queue and dismisses the dialog. A tap
 * launches the popup's page and sets clickedPending, and the next loss of window focus then
 * advances the queue.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import java.io.File;

import org.json.JSONObject;

class PopImageDialog extends HtmlDialog {
    // 图片弹窗点击了图片跳转到H5，则在WindowFocus变化时需要显示下一个图片
    private boolean clickedPending;

    public PopImageDialog(@NonNull Activity activity, String url, int title, AbsDialog.Params params) {
        super(activity, url, title, params);
        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        // The queue must be non-empty here, because the next step reads popups.get(0).
        super.initView();

        // 加载队列中的第一张弹窗图片
        loadPopupImage(PopImageManager.popups.get(0).imagePath);
    }

    private void loadPopupImage(String path) {
        // An empty path, a gif that is missing or zero-length, or a png not in the cache all skip
        // straight to the next popup.
        if (TextUtils.isEmpty(path)) {
            showNext();
            return;
        }

        if (path.endsWith("gif") && new File(path).exists()
                && new File(path).length() > 0) {
            // 收到的是真gif
            webView.setVisibility(View.VISIBLE);
            webView.prepare();
            webView.findViewById(ResourceUtils.getIdByName("m4399_smooth_progress_bar"))
                    .setVisibility(View.GONE);

            WebView wv = (WebView) webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
            String data = buildHtml("file://" + path);
            wv.loadDataWithBaseURL(null, data, null, null, null);

            findViewById(ResourceUtils.getIdByName("m4399_ope_special_shaped_iv_pic")).setVisibility(View.GONE);
            bindCloseAndTouch(ResourceUtils.getIdByName("m4399_native_webview"));
        } else if (path.endsWith("png") && PopImageManager.imageCache.getBitmap(path) != null) {
            webView.setVisibility(View.GONE);

            // png图
            ImageView ivPath = (ImageView) findViewById(ResourceUtils.getIdByName("m4399_ope_special_shaped_iv_pic"));
            ivPath.setVisibility(View.VISIBLE);
            ivPath.setImageBitmap(PopImageManager.imageCache.getBitmap(path));
            bindCloseAndTouch(ResourceUtils.getIdByName("m4399_ope_special_shaped_iv_pic"));
        } else {
            showNext();
        }
    }

    private void bindCloseAndTouch(int id) {
        // The close button is shown and rebound every time an image loads, and it reports event 71
        // before advancing.
        setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_special_shaped_iv_close"), true);
        setOnClick(ResourceUtils.getIdByName("m4399_ope_special_shaped_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportEvent(71);
                showNext();
            }
        });

        findViewById(id).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a press triggers the launch, and returning false leaves the event to the
                // view's own handling.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }

                // An empty queue closes out here instead of reading index 0.
                if (PopImageManager.popups.size() == 0) {
                    showNext();
                    return false;
                }
                new GameBoxLauncher()
                        .withFullScreen(true)
                        .withHtmlUrl(PopImageManager.popups.get(0).url)
                        .withTitle(PopImageManager.popups.get(0).title)
                        .withActivityDetail(Integer.parseInt(PopImageManager.popups.get(0).activityId), PopImageManager.popups.get(0).url)
                        .showOnUiThread(getOwnerActivity());
                // Event 69 or 70 records whether the game center was installed at the moment of
                // the tap.
                if (PackageUtils.isGameCenterInstalled()) {
                    reportEvent(69);
                } else {
                    reportEvent(70);
                }
                // Advancing waits until the window loses focus, which onWindowFocusChanged
                // handles.
                clickedPending = true;
                return false;
            }
        });
    }

    private void showNext() {
        // Cleared first so a later focus loss cannot advance the queue a second time.
        clickedPending = false;

        // With two or more entries the head is removed and the new head is loaded, which can chain
        // through further skips. With one or none left, the queue is emptied.
        if (PopImageManager.popups.size() > 1) {
            PopImageManager.popups.remove(0);
            loadPopupImage(PopImageManager.popups.get(0).imagePath);
        } else {
            PopImageManager.popups.clear();
            // Dismiss is posted to the main looper, so it runs after the current call stack
            // unwinds, including when showNext is reached from initView.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    /**
     * Reports the current head's id. A failure to add the id is printed, and the report is still
     * sent.
     */
    private void reportEvent(int eventId) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", PopImageManager.popups.get(0).id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatReporter.report(eventId, jo.toString());
    }

    public void onCallback(String token, String ps) {
    }

    /**
     * Stretches the image to the full page width and height.
     */
    private String buildHtml(String imgUrl) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + imgUrl + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && clickedPending) {
            showNext();
        }
    }
}
