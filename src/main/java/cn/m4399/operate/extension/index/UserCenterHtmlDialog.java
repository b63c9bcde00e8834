/*
 * Shows a web page in a dialog under a navigation bar whose return button goes back and whose tool
 * button closes the dialog. When the title equals the information-center string, the container
 * renders with a software layer and the dialog adds no URL interceptors. Otherwise, if the game
 * box router is installed, one interceptor turns game-detail page URLs that end in a positive
 * number into a launch of the game box detail tab. dismiss also destroys the inner native WebView.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Web-based dialogs for platform features.
 */
public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    /**
     * Shown in the navigation bar and compared with the information-center string to choose the
     * layer type and the interceptors; it must be non-null because equals is called on it.
     */
    private final String title;

    public UserCenterHtmlDialog(@NonNull Activity activity, String title, String url) {
        super(activity, false, url, 0);
        this.title = title;
    }

    @Override
    protected void initView() {
        super.initView();

        final View container = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_container"));
        // Looks up the localized information-center title at run time, so the match follows the
        // current locale's string.
        if (title.equals(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_uc_information_center")))) {
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The navigation bar.
        new NavigationBar(container)
                .setTitle(title)
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .setToolListener(ResourceUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                close();
                            }
                        });

    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The base class's webView is cast to a RelativeLayout and the real WebView is found
        // inside it. The WebView is destroyed only after super.dismiss has run.
        WebView webView = (WebView) ((RelativeLayout) this.webView).findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected UrlInterceptor[] createJsInterfaces() {
        // Returning null means no interceptors are added, both for the information-center page and
        // when the router action has no handler.
        if (title.equals(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_uc_information_center")))
                || !GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
            return null;
        }

        return new UrlInterceptor[]{
                new UrlInterceptor() {
                    @Override
                    public boolean matches(String url) {
                        // Checked on every match, so installing or removing the game center while
                        // the page is open changes the result.
                        if (!PackageUtils.isGameCenterInstalled()) {
                            return false;
                        }

                        // Only URLs that contain this game-center mobile prefix can match.
                        if (TextUtils.indexOf(url, "http://a.gamecenter.example/mobile") == -1) {
                            return false;
                        }

                        // Example: ".../mobile/123.html" gives the last segment "123.html", then
                        // "123", which matches. ".../mobile/0.html" gives "0" and is rejected by
                        // the > 0 test.
                        String rest = Uri.parse(url)
                                .getLastPathSegment()
                                .replace(".html", "");
                        return TextUtils.isDigitsOnly(rest) && Integer.parseInt(rest) > 0;
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        // Takes the id again the same way as matches, so it relies on matches
                        // having accepted the URL.
                        String rest = Uri.parse(url)
                                .getLastPathSegment()
                                .replace(".html", "");
                        new GameBoxLauncher()
                                .withGameDetailTab(Integer.parseInt(rest))
                                .startGameBox(getOwnerActivity());

                        return false;
                    }
                }
        };
    }
}
