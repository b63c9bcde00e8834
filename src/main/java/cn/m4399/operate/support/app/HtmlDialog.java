/*
 * Dialog that shows one entry URL in an embedded web view with an optional navigation bar.
 * initView builds the title bar from navMode and installs DialogPageClient, which resets the bar's
 * return and close buttons after each page. It then loads the entry URL with the interceptors from
 * createJsInterfaces. A load error swaps the web view for an error view that offers a retry and a
 * shortcut to system settings. The native web view is destroyed when the dialog leaves the window.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebPageListener;

public class HtmlDialog extends AbsDialog implements WebPageListener {
    protected final String url;
    private final int navMode;
    /**
     * Set in initView. DialogPageClient and bindCloseButton both use it, so neither may run before
     * initView.
     */
    private NavigationBar titleBar;
    public AlWebView webView;
    /**
     * Inflated from its stub on the first load error and reused after that, because a stub
     * inflates only once.
     */
    protected View errorView;

    public HtmlDialog(@NonNull Activity activity, String url, int navMode, Params params) {
        super(activity, params);
        this.url = url;
        this.navMode = navMode;
    }

    /**
     * Modes other than default and inside-nav get an empty bar whose button setters do nothing,
     * and the title goes to the dialog window instead. When both a title string and a title
     * resource are given, the resource is applied last and wins.
     */
    private NavigationBar createTitleBar() {
        boolean intervene = navMode == NavigationBar.MODE_DEFAULT || navMode == NavigationBar.MODE_INSIDE_NAV;
        if (!intervene) {
            if (params.title != null) {
                setTitle(params.title);
            }
            if (params.titleRes > 0) {
                setTitle(params.titleRes);
            }
            return new NavigationBar.EmptyNavigationBar(getContext());
        }
        boolean insideNav = navMode == NavigationBar.MODE_INSIDE_NAV;
        // Default mode uses the outside-nav stub. Inflating the chosen stub is what adds the
        // navigation bar to the layout, so the bar lookup below depends on it.
        int viewStubId = insideNav ? ResourceUtils.getIdByName("m4399_webview_stub_inside_nav")
                : ResourceUtils.getIdByName("m4399_webview_stub_outside_nav");
        ViewStub viewStub = findViewById(viewStubId);
        viewStub.inflate();
        NavigationBar titleBar = new NavigationBar(findViewById(ResourceUtils.getIdByName("m4399_navigation_bar")));
        // Inside-nav mode leaves the bar's title untouched; only the default and outside-nav
        // layouts get the params title.
        if (!insideNav) {
            if (params.title != null) {
                titleBar.setTitle(params.title);
            }
            if (params.titleRes > 0) {
                titleBar.setTitle(params.titleRes);
            }
        }
        return titleBar;
    }

    /**
     * Makes the return button close the dialog. It is used when the page has no history and after
     * a load error.
     */
    final void bindCloseButton() {
        titleBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    // Gives the page client access to the private title bar.
    static NavigationBar getTitleBar(HtmlDialog dialog) {
        return dialog.titleBar;
    }

    @Override
    protected void initData() {
        applyWidth();
    }

    @Override
    protected void initView() {
        // Order matters here: the page client installed below reads titleBar in onPageFinished, so
        // titleBar must be set before loading starts.
        titleBar = createTitleBar();

        webView = findViewById(ResourceUtils.getIdByName("m4399_webview_parent"));
        webView.setWebViewClient(new DialogPageClient(this, getContext(), webView));
        webView.loadEntry(url, this, createJsInterfaces());
    }

    /**
     * Hook for subclasses to supply the interceptors passed to loadEntry; the default supplies
     * none.
     */
    protected UrlInterceptor[] createJsInterfaces() {
        return new UrlInterceptor[0];
    }

    protected void addJsInterface(Object object, String name) {
        // Looks the web view up again so this works even when called before initView has assigned
        // the field.
        webView = findViewById(ResourceUtils.getIdByName("m4399_webview_parent"));
        webView.addJsInterface(object, name);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        WebView nativeWebView = webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        if (nativeWebView != null) {
            nativeWebView.destroy();
        }
    }

    @Override
    public void onLoadError(String failedUrl, final String description) {
        if (errorView == null) {
            ViewStub viewStub = findViewById(ResourceUtils.getIdByName("m4399_webview_stub_error_view"));
            errorView = viewStub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // After an error, the return button closes the dialog instead of navigating back.
        bindCloseButton();

        errorView.findViewById(ResourceUtils.getIdByName("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        // Retry shows the web view again and reloads the entry URL, not failedUrl.
                        webView.loadUrl(url);
                    }
                });
        errorView.findViewById(ResourceUtils.getIdByName("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    protected void applyTitleStyle() {
        titleBar.adjustTitleStyle();
    }

    /**
     * Subclasses may override this. bindCloseButton and DialogCloseClickListener both close the
     * dialog through this method.
     */
    protected void close() {
        dismiss();
    }
}
