/*
 * Shows one image full screen on a black page inside a WebView, and closes on any tap or on the
 * back button. The constructor keeps the base and image URLs. When the parent dialog builds its
 * view, it calls setupContent, which generates a small HTML page around the image and loads it
 * against the base URL, so a relative image path resolves there.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Fullscreen dialog for displaying big img.
 */
public class FullscreenImgDialog extends FullscreenDialog {
    private final String baseUrl;
    private final String imageUrl;

    /**
     * Dialog to show large image in fullscreen.
     *
     * @param context  The context.
     * @param baseUrl  The base url for the page showing the image
     * @param imageUrl Image url, resolved against the baseUrl
     */
    public FullscreenImgDialog(@NonNull Context context, @Nullable String baseUrl, @NonNull String imageUrl) {
        super(context);
        this.baseUrl = baseUrl;
        this.imageUrl = imageUrl;
    }

    @NonNull
    private String buildHtml(@NonNull String imageUrl) {
        // The image URL is HTML-escaped before it goes into the src attribute, and a null value
        // becomes the text "null". The CSS scales the image to the page width, caps it at the full
        // height and centers it vertically.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + TextUtils.htmlEncode(String.valueOf(imageUrl)) + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void setupContent(@NonNull FrameLayout container) {
        // Makes the dialog cancelable once its content is set up.
        setCancelable(true);

        WebView web = new WebView(container.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Every touch is consumed, so the page never scrolls or zooms, and lifting the
                // finger dismisses the dialog.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        };
        // A null MIME type and encoding fall back to the WebView defaults, and the base URL
        // resolves a relative image path.
        web.loadDataWithBaseURL(baseUrl, buildHtml(imageUrl), null, null, null);
        container.addView(web);
    }

    @Override
    protected void onBackClick() {
        dismiss();
    }
}
