/*
 * Holds the one-key auth page's settings: the caller sets the agreement check, privacy link and
 * extra links through chained setters, and the login reads them back. Layout and animation ids are
 * resolved by resource name at each call.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the one-key auth page: its layouts, logo, transitions, agreement line and extra
 * links. Unset values fall back to the SDK's own layouts and slide transitions.
 */
public class ButtonConfig {
    /**
     * false unless setProtocolChecked is called.
     */
    private boolean protocolChecked;
    private PrivacyProtocol linkPrivacy;
    private ActionItem[] links;
    /**
     * Created once and never replaced; getExtraParams hands out this same map, so callers add
     * parameters by putting entries into it.
     */
    private final Map<String, String> extraParams = new HashMap<>();

    /**
     * A view of the auth layout and what a click on it does.
     */
    public static class ActionItem {
        /**
         * A view id in the auth layout.
         */
        public final int id;
        public final View.OnClickListener listener;

        public ActionItem(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    /**
     * Setters return this, so calls can be chained.
     */
    public ButtonConfig setProtocolChecked(boolean checked) {
        this.protocolChecked = checked;
        return this;
    }

    public ButtonConfig setLinkPrivacy(PrivacyProtocol protocol) {
        this.linkPrivacy = protocol;
        return this;
    }

    /**
     * Stores the given array itself, so later changes to it show through getLinks.
     */
    public ButtonConfig setLinks(ActionItem[] links) {
        this.links = links;
        return this;
    }

    public boolean isProtocolChecked() {
        return protocolChecked;
    }

    public PrivacyProtocol getLinkPrivacy() {
        return linkPrivacy;
    }

    public ActionItem[] getLinks() {
        return links;
    }

    /**
     * Treats null and a zero-length array alike.
     */
    public boolean isLinksEmpty() {
        return links == null || links.length == 0;
    }

    /**
     * Extra parameters sent with the token exchange.
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    /**
     * Ids are looked up by name on every call, so each getter returns whatever id the resources
     * hold for that name.
     */
    public int getAuthLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_onekey_auth");
    }

    public int getPrivacyDialogLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_onekey_privacy_dialog");
    }

    public int getPrivacyWebLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_onekey_privacy_web");
    }

    /**
     * The logo drawable of the auth page; 0 keeps the layout's logo or the carrier's default.
     */
    public int getLogoId() {
        return 0;
    }

    /**
     * Enter animation of the auth page.
     */
    public int getOpenEnterAnimId() {
        // On opening, the auth page slides in from the right while the page below slides out to
        // the left; the two close animations reverse this.
        return ResourceUtils.getAnimId("m4399_ope_support_slide_in_right");
    }

    /**
     * Exit animation of the page below when the auth page opens.
     */
    public int getOpenExitAnimId() {
        return ResourceUtils.getAnimId("m4399_ope_support_slide_out_left");
    }

    /**
     * Enter animation of the page below when the auth page closes.
     */
    public int getCloseEnterAnimId() {
        return ResourceUtils.getAnimId("m4399_ope_support_slide_in_left");
    }

    /**
     * Exit animation of the auth page.
     */
    public int getCloseExitAnimId() {
        return ResourceUtils.getAnimId("m4399_ope_support_slide_out_right");
    }
}
