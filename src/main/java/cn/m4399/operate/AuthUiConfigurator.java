package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.PrivacySpanFormatter;
import cn.m4399.operate.support.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class builds the UI configuration for quick login.
 */
class AuthUiConfigurator {
    /**
     * Used both to inflate a throwaway copy of the auth layout for inspection and, through the
     * built config, by the login page itself.
     */
    private final LayoutInflater inflater;

    /**
     * Set only by buildViewConfig, and only ever to true; it stays false until that method has run
     * once.
     */
    boolean hasOtherLoginWay;
    private MNC operator;

    AuthUiConfigurator(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Inflates the layout without a parent only to read its views; this copy is never shown. The
     * steps before build() all feed the same builder.
     */
    public AuthViewConfig buildViewConfig(ButtonConfig config) {
        ViewGroup group = (ViewGroup) inflater.inflate(config.getAuthLayoutId(), null);
        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();

        setupLogo(builder, config, group);
        setupPrivacy(builder, config);
        setupClickListeners(builder, config);

        // Check if there is view of other login way.
        View view = group.findViewById(ResourceUtils.getIdByName("ct_account_other_login_way"));
        // A view that is present but GONE or INVISIBLE does not count as another login way.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            hasOtherLoginWay = true;
        }

        return builder.build();
    }

    /**
     * The layout must contain ct_account_app_logo, since its layout params are read without a null
     * check.
     */
    private void setupLogo(AuthViewConfig.Builder builder, ButtonConfig config, ViewGroup group) {
        ImageView logo = group.findViewById(ResourceUtils.getIdByName("ct_account_app_logo"));
        ViewGroup.LayoutParams layoutParams = logo.getLayoutParams();

        // replace the logo drawable and keep the width and height of the layout
        if (config.getLogoId() != 0) {
            // A non-zero logo id always wins over any drawable already set in the layout.
            builder.setLogoView(
                    ResourceUtils.getIdByName("ct_account_app_logo"),
                    config.getLogoId(),
                    layoutParams.width,
                    layoutParams.height,
                    false,
                    0
            );
        } else {
            // use the operator's default logo when the layout has none
            if (logo.getDrawable() == null) {
                // When the layout already has a drawable and no logo id is set, the logo is left
                // untouched.
                builder.setLogoView(
                        ResourceUtils.getIdByName("ct_account_app_logo"),
                        getOperator().defaultAppLogo(),
                        layoutParams.width,
                        layoutParams.height,
                        false,
                        0
                );
            }
        }
    }

    private void setupPrivacy(AuthViewConfig.Builder builder, ButtonConfig config) {
        // Setup the privacy protocol text view
        SpannableStringBuilder privacyText = new PrivacySpanFormatter() {
            @Override
            public Activity findActivity(View widget) {
                // Returns null when the widget's context is not an Activity, for example a wrapped
                // context.
                if (widget.getContext() instanceof Activity) {
                    return (Activity) widget.getContext();
                }
                return null;
            }

            @Override
            protected void onSpanClicked(Activity activity, PrivacyProtocol.ClickableSegment segment) {
                openPrivacyPage(activity, segment);
            }
        }.buildText(config);
        // The span click handlers route to openPrivacyPage, so both the auth page and the prompt
        // dialog open the same web page.
        builder.setPrivacyTextView(
                ResourceUtils.getIdByName("ct_auth_privacy_text"),
                privacyText
        );

        // Set the privacy protocol page layout
        builder.setPrivacyWebviewActivity(
                ResourceUtils.getIdByName("ct_account_webview_nav_layout"),
                ResourceUtils.getIdByName("ct_account_webview_title")
        );
    }

    /**
     * The extra keys must match what PrivacyWebviewActivity reads; renaming them leaves the page
     * without a URL or title.
     */
    void openPrivacyPage(Activity activity, PrivacyProtocol.ClickableSegment segment) {
        Intent intent = new Intent(activity, PrivacyWebviewActivity.class);
        intent.putExtra("privacyProtocolUrl", segment.getUrl());
        intent.putExtra("privacyProtocolTitle", segment.getText());
        activity.startActivity(intent);
    }

    private void setupClickListeners(AuthViewConfig.Builder builder, ButtonConfig config) {
        final ButtonConfig.ActionItem[] links = config.getLinks();

        // Collect view ids, which is used to setup onClicking listener later.
        List<Integer> clickableIds = new ArrayList<>();
        // The login button is always first and always registered, even when there are no links.
        clickableIds.add(ResourceUtils.getIdByName("ct_account_login_btn"));
        if (links != null) {
            // At most three links get listeners; with five links, only links[0] to links[2] are
            // clickable, and null entries are skipped.
            for (int i = 0; i < 3 && i < links.length; ++i) {
                ButtonConfig.ActionItem item = links[i];
                if (item != null) {
                    clickableIds.add(item.id);
                }
            }
        }

        builder.setViewClickListener(clickableIds, new LoginClickListener(this, config, links));
    }

    /**
     * Resolved lazily once and cached, so the operator is fixed for the life of this configurator.
     */
    private MNC getOperator() {
        if (operator == null) {
            operator = MNC.current();
        }
        return operator;
    }

    /**
     * Build the configuration of auth page.
     *
     * @param config custom settings for auth page
     * @return an instance of {@link AuthPageConfig}
     */
    AuthPageConfig buildPageConfig(ButtonConfig config) {
        // The view ids for the auth activity
        AuthPageConfig.Builder builder = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(config.getAuthLayoutId())
                .setAuthActivityViewIds(
                        ResourceUtils.getIdByName("ct_account_nav_return"),
                        ResourceUtils.getIdByName("ct_account_insensitive_phone"),
                        ResourceUtils.getIdByName("ct_account_brand_view"),
                        ResourceUtils.getIdByName("ct_account_login_btn"),
                        ResourceUtils.getIdByName("ct_account_login_loading"),
                        ResourceUtils.getIdByName("ct_account_login_text"),
                        ResourceUtils.getIdByName("ct_account_other_login_way"),
                        ResourceUtils.getIdByName("ct_auth_privacy_checkbox"),
                        ResourceUtils.getIdByName("ct_auth_privacy_text")
                )

                // The view ids for the privacy dialog.
                .setPrivacyDialogLayoutId(config.getPrivacyDialogLayoutId())
                .setPrivacyDialogViewIds(
                        ResourceUtils.getIdByName("ct_account_dialog_privacy"),
                        ResourceUtils.getIdByName("ct_account_dialog_cancel"),
                        ResourceUtils.getIdByName("ct_account_dialog_confirm")
                )

                // The view ids for the privacy webview activity.
                .setWebviewActivityLayoutId(config.getPrivacyWebLayoutId())
                .setWebviewActivityViewIds(
                        ResourceUtils.getIdByName("ct_account_webview_return"),
                        ResourceUtils.getIdByName("ct_account_progressbar_gradient"),
                        ResourceUtils.getIdByName("ct_account_webview")
                );

        // Set the transitions of activities.
        builder.setStartActivityTransition(config.getOpenEnterAnimId(), config.getOpenExitAnimId())
                .setFinishActivityTransition(config.getCloseEnterAnimId(), config.getCloseExitAnimId());

        // The view ids given above must exist in the layouts from config, or their lookups yield
        // no views.
        return builder.build();
    }
}
