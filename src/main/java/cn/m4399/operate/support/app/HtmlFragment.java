/*
 * Fragment that shows an entry URL in a web view, either as a dialog or inside a container
 * activity, and is configured through a Bundle filled by its Builder. onCreate reads the entry URL
 * and orientation from the arguments. initViews builds the title bar and installs
 * FragmentPageClient along with a file-choosing chrome client, and onViewCreated starts the load.
 * As in HtmlDialog, page clients rebind the title bar buttons after each page and a load error
 * shows an error view with a retry. close dismisses the dialog, or goes back when the fragment is
 * not shown as one.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebPageListener;

public class HtmlFragment extends AbsFragment implements WebPageListener {
    /**
     * Argument keys that Builder writes and that isReady, createTitleBar and onCreate read back.
     */
    static final String ENTRY_URL_KEY = "HtmlFragment.KEY_ENTRY_URL";
    static final String NAVIGATION_KEY = "HtmlFragment.KEY_NAVIGATION";
    static final String ORIENTATION_KEY = "HtmlFragment.KEY_ORIENTATION";
    /**
     * Package-visible so the page clients can rebind its buttons; set in initViews.
     */
    NavigationBar titleBar;
    protected FileChooseWebChromeClient chromeClient;
    protected View errorView;
    /**
     * Read from the arguments in isReady; it is an empty string when none were given.
     */
    protected String entryUrl;
    public AlWebView webView;

    public static Builder newBuilder() {
        return new Builder();
    }

    private NavigationBar createTitleBar() {
        Bundle args = getArguments();
        // With no arguments at all the mode is outside-nav, which yields an empty bar. Arguments
        // without a mode fall back to default mode, which uses the outside-nav stub with a title.
        int navMode = args == null ? NavigationBar.MODE_OUTSIDE_NAV
                : getArguments().getInt(NAVIGATION_KEY, NavigationBar.MODE_DEFAULT);

        boolean intervene = navMode == NavigationBar.MODE_DEFAULT || navMode == NavigationBar.MODE_INSIDE_NAV;
        if (!intervene) {
            return new NavigationBar.EmptyNavigationBar(getContext());
        }
        boolean insideNav = navMode == NavigationBar.MODE_INSIDE_NAV;
        int viewStubId = insideNav ? ResourceUtils.getIdByName("m4399_webview_stub_inside_nav")
                : ResourceUtils.getIdByName("m4399_webview_stub_outside_nav");
        ViewStub viewStub = findView(viewStubId);
        viewStub.inflate();
        // The bar is found inside rootView, which now holds the stub's inflated layout. An empty
        // or missing title leaves the bar's text as the layout sets it.
        NavigationBar titleBar = new NavigationBar(rootView);
        String title = getTitle();
        if (!insideNav && !TextUtils.isEmpty(title)) {
            titleBar.setTitle(title);
        }
        return titleBar;
    }

    final void bindCloseButton() {
        titleBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called for its side effect of loading entryUrl; its result is ignored here.
        isReady();
        // The SDK theme id set at init is the dialog style's theme.
        setStyle(STYLE_NORMAL, OperateSdk.getThemeId());
        // Orientation is applied only when Builder.setOrientation stored a value; otherwise the
        // screen orientation is left alone.
        if (getArguments() != null && getArguments().containsKey(ORIENTATION_KEY)) {
            setScreenOrientation(getArguments().getInt(ORIENTATION_KEY));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view may never have been created, for example if the fragment is destroyed before
        // initViews ran.
        if (webView == null) {
            return;
        }
        WebView nativeWebView = webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        if (nativeWebView != null) {
            nativeWebView.destroy();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Not cancelable, so back presses and outside touches cannot dismiss the dialog; it closes
        // only through the fragment's own close paths.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // Window animations come from the dialog style in the SDK options.
            window.setWindowAnimations(OperateSdk.getOptions().dialogStyle);
        }
        return dialog;
    }

    @Override
    protected boolean isReady() {
        // Never fails: a missing argument Bundle or key gives an empty entry URL rather than null.
        entryUrl = getArguments() == null ? "" : getArguments().getString(ENTRY_URL_KEY, "");
        return true;
    }

    /**
     * When shown as a dialog it dismisses; when embedded in an activity it goes back instead.
     */
    protected void close() {
        if (getDialog() != null) {
            dismiss();
        } else {
            goBack();
        }
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_support_fragment_html");
    }

    @Override
    protected void initViews() {
        // titleBar must exist before the page client is installed, because the client's
        // onPageFinished uses it.
        titleBar = createTitleBar();
        webView = findView(ResourceUtils.getIdByName("m4399_webview_parent"));
        webView.setWebViewClient(new FragmentPageClient(this, getContext(), webView));
        // Kept in a field because onActivityResult forwards file chooser results to it.
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Loading starts only after initViews has installed both clients, so the first page
        // already reaches them.
        webView.loadEntry(entryUrl, this, createJsInterfaces());
    }

    protected UrlInterceptor[] createJsInterfaces() {
        return new UrlInterceptor[0];
    }

    @Override
    public boolean interceptBack() {
        return false;
    }

    @Override
    public void onLoadError(String failedUrl, final String description) {
        // The error view is inflated once and reused on later errors.
        if (errorView == null) {
            ViewStub viewStub = findView(ResourceUtils.getIdByName("m4399_webview_stub_error_view"));
            errorView = viewStub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        bindCloseButton();

        errorView.findViewById(ResourceUtils.getIdByName("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        // Retry shows the web view again and reloads entryUrl, not the failed URL.
                        webView.loadUrl(entryUrl);
                    }
                });
        errorView.findViewById(ResourceUtils.getIdByName("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwards results so the file chooser started by the chrome client can deliver the picked
        // files; chromeClient is set in initViews.
        chromeClient.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Replaces FragmentPageClient with a ResultPageClient that also reports each page start to cb.
     * It does nothing before initViews has set webView, or when the callback is null.
     */
    protected void setPageLoadCallback(ResultCallback<Void> cb) {
        if (webView == null || cb == null) {
            return;
        }
        webView.setWebViewClient(new ResultPageClient(this, getContext(), webView, cb));
    }

    public static class Builder {
        /**
         * Defaults to HtmlFragment; fragment() swaps in a subclass, which build then creates with
         * the same arguments.
         */
        protected Class<? extends HtmlFragment> targetClass = HtmlFragment.class;
        protected final Bundle args;

        protected Builder() {
            this.args = new Bundle();
        }

        public Builder fragment(Class<? extends HtmlFragment> targetClass) {
            this.targetClass = targetClass;
            return this;
        }

        public Builder url(String url) {
            args.putString(ENTRY_URL_KEY, url);
            return this;
        }

        /**
         * Both title overloads write the same key, so whichever one runs last decides the title.
         */
        public Builder title(String titleStr) {
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", titleStr);
            return this;
        }

        public Builder title(Integer titleRes) {
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", titleRes);
            return this;
        }

        public Builder mode(int mode) {
            args.putInt(NAVIGATION_KEY, mode);
            return this;
        }

        public Builder setOrientation(int orientation) {
            args.putInt(ORIENTATION_KEY, orientation);
            return this;
        }

        public AbsFragment build() {
            return create(targetClass, args);
        }

        /**
         * The fragment is shown as a dialog tagged with the target class name; this relies on the
         * built fragment being a DialogFragment.
         */
        public void showAsDialog(FragmentActivity fm) {
            AbsFragment absFragment = build();
            ((DialogFragment) absFragment).show(fm.getSupportFragmentManager(), targetClass.getName());
        }

        /**
         * Does nothing unless the activity is an AbsActivity, which rules out null as well;
         * padding is passed to showFragment unchanged.
         */
        public void addToStack(@Nullable FragmentActivity activity, boolean padding) {
            if (activity instanceof AbsActivity) {
                AbsFragment absFragment = build();
                ((AbsActivity) activity).showFragment(absFragment, padding);
            }
        }

        /**
         * Uses the same guard as addToStack but adds the fragment through addFragment.
         */
        public void addTo(@Nullable FragmentActivity activity) {
            if (activity instanceof AbsActivity) {
                AbsFragment absFragment = build();
                ((AbsActivity) activity).addFragment(absFragment);
            }
        }

        /**
         * Starts the container with the platform's full-screen black theme that has no title bar.
         */
        public void start(Activity ctx, Class<? extends AbsActivity> containerActivity) {
            start(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen, containerActivity);
        }

        /**
         * The int argument goes to withTheme. The container is told which fragment class to host
         * and receives the collected args.
         */
        public void start(Activity ctx, int layoutId, Class<? extends AbsActivity> containerActivity) {
            AbsActivity.builder(ctx, containerActivity)
                    .withFragment(targetClass)
                    .withTheme(layoutId)
                    .setArgs(args)
                    .start();
        }
    }
}
