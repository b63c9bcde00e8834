/*
 * Builds the style object for the authorization page from an app layout. buildLayout first parses
 * that layout with XmlAttrReader into the phone, button, text, loading, checkbox and privacy
 * readers. It then copies their values into uiStyle in a fixed order and reads the title size and
 * color from the privacy web layout. inflateExtendView inflates the same layout, detaches its
 * extension container and, when its views bind, places it below the button and attaches it to
 * uiStyle. Both methods share one uiStyle, so buildLayout must run first, or the extension margin
 * uses zeros and the returned object carries none of the parsed styling.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.ExtendViewUtils;
import cn.m4399.operate.PrivacyProtocol;
import cn.m4399.operate.support.ResourceUtils;

import org.json.JSONObject;

/*
 * @description: 使用定制的运营商控件样式。
 */
public class CmAuthViewBuilder {
    /**
     * Each reader holds the values parsed from one view's tag, and stays at field defaults until
     * buildLayout parses the layout.
     */
    final PhoneAttr phoneAttr = new PhoneAttr();

    final ButtonAttr buttonAttr = new ButtonAttr();
    final TextAttr textAttr = new TextAttr();

    final CheckBoxAttr checkBoxAttr = new CheckBoxAttr();
    final PrivacyAttr privacyAttr = new PrivacyAttr();
    final TitleAttr titleAttr = new TitleAttr();

    final LoadingAttr loadingAttr = new LoadingAttr();

    private final XmlAttrReader idResolver = new XmlAttrReader();

    // 最后需要构建的运营商样式
    private final com.cmic.gen.sdk.view.a.b uiStyle = new com.cmic.gen.sdk.view.a.b();

    /**
     * titleAttr is not in the reader list because it reads a different layout later, in
     * applyTitleBar. Each apply step runs after parsing, so it sees the filled fields.
     */
    public void buildLayout(ButtonConfig config) {
        // 解析布局
        idResolver.parse(config.getAuthLayoutId(),
                phoneAttr, buttonAttr, textAttr, loadingAttr, checkBoxAttr, privacyAttr);

        // 构建 CM 授权页 UI
        uiStyle.e(true)
                .b(true)
                .p(0x0103000e)
                .b(0x333333, true);

        applyPhoneStyle(uiStyle);
        applyTextStyle(uiStyle);

        attachLoadingDialog(uiStyle);

        applyPrivacyStyle(uiStyle, config.isProtocolChecked(), config.getLinkPrivacy());

        applyTitleBar(uiStyle, config.getPrivacyWebLayoutId());
    }

    void applyPhoneStyle(com.cmic.gen.sdk.view.a.b uiStyle) {
        // The same phone marginTop, a quarter of the screen height in dp, is passed to two calls.
        uiStyle.a(phoneAttr.textSize, true)
                .l(phoneAttr.textColor)
                .k(phoneAttr.marginTop)
                .j(phoneAttr.marginTop);
    }

    void applyTextStyle(com.cmic.gen.sdk.view.a.b uiStyle) {
        // Mixes two readers: colors, text and size come from textAttr, while background, top
        // margin and height come from buttonAttr. The side margins are sums, so button margins of
        // 20 and text margins of 10 give 30 on each side.
        uiStyle.f(textAttr.textColor)
                // background
                .c(buttonAttr.background)
                .a(textAttr.text, textAttr.textColor, textAttr.textSize, false)
                .e(buttonAttr.marginTop)
                .d(buttonAttr.marginTop)
                .d(-1, buttonAttr.height)
                // (left, right)
                .e(buttonAttr.marginLeft + textAttr.marginLeft,
                        buttonAttr.marginRight + textAttr.marginRight);
    }

    void applyPrivacyStyle(com.cmic.gen.sdk.view.a.b uiStyle, boolean checked, PrivacyProtocol privacyProtocol) {
        uiStyle
                .b(checkBoxAttr.imgChecked)
                .f(checkBoxAttr.imgUnchecked)
                .a(checkBoxAttr.imgChecked, checkBoxAttr.imgUnchecked, 16, 16)
                .d(checked);

        // Must run before the getters below, which read the text, pairs and colors it sets. Only
        // the first four clickable pairs are passed on, and missing positions become empty
        // strings.
        privacyAttr.applyPrivacyPairs(privacyProtocol);
        uiStyle.a(privacyAttr.text,
                privacyAttr.getPrivacyText(0), privacyAttr.getPrivacyUrl(0),
                privacyAttr.getPrivacyText(1), privacyAttr.getPrivacyUrl(1),
                privacyAttr.getPrivacyText(2), privacyAttr.getPrivacyUrl(2),
                privacyAttr.getPrivacyText(3), privacyAttr.getPrivacyUrl(3))
                .a(privacyAttr.textSize, privacyAttr.textColor, privacyAttr.getOpColor(), false,
                        false)
                .c(privacyAttr.textColor, privacyAttr.getApColor());
        uiStyle.f(16, 16)
                .o(24)
                .c(0)
                // checkbox未勾选时的提醒文字
                .a(ResourceUtils.getString3(
                        ResourceUtils.getStringId("umcsdk_privacy_unchecked_toast")))
                .c(false);
    }

    /**
     * loadLayout prints parse and IO errors, leaving titleSize and titleColor at whatever they
     * held, which is 0 on first use.
     */
    void applyTitleBar(com.cmic.gen.sdk.view.a.b uiStyle, int webLayoutId) {
        // 加载 Web 页面样式
        titleAttr.loadLayout(webLayoutId);

        // 设置网页标题栏的样式
        uiStyle.a(ResourceUtils.getLayoutId("umcsdk_title_layout"), "ct_account_webview_return")
                .i(titleAttr.titleSize)
                .h(titleAttr.titleColor);
    }

    /**
     * Inflates the auth layout a second time with no parent, and only the view with the extension
     * container id is kept.
     */
    public com.cmic.gen.sdk.view.a.b inflateExtendView(Activity activity, ButtonConfig config) {
        // 创建扩展 View 样式
        ViewGroup extendContainer = (ViewGroup) activity.getLayoutInflater().inflate(
                config.getAuthLayoutId(), null);
        FrameLayout extendView = (FrameLayout) extendContainer.findViewById(
                ResourceUtils.getIdByName("ct_account_extend_view_container"));
        // A layout without the extension container returns uiStyle unchanged.
        if (extendView != null) {
            // 从原父布局中移除
            ViewParent parent = extendView.getParent();
            // Detached because a view that still has a parent cannot be added to another one.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(extendView);
            }

            // 扩展布局内容填充
            if (ExtendViewUtils.bindViews(extendView, config.getLinks())) {
                ViewGroup.LayoutParams lp = extendView.getLayoutParams();
                // Only margin-capable params are adjusted. Otherwise the view is never attached.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    // Places the view 24 dp below the button: a marginTop of 244 and a height of
                    // 42 give 244 + 42 + 24 = 310 dp, converted to px.
                    mlp.topMargin = Dimens.dpToPx(
                            buttonAttr.marginTop + buttonAttr.height + 24);
                    mlp.height = ViewGroup.MarginLayoutParams.WRAP_CONTENT;
                    extendView.setLayoutParams(mlp);

                    // Add external layout
                    uiStyle.a(extendView);
                }
            }
        }

        return uiStyle;
    }

    /**
     * The anonymous object keeps the dialog between its two overrides. a creates and shows a
     * dialog with the parsed loading icon, and b dismisses it only if it is showing, then clears
     * the field so a repeat call does nothing.
     */
    void attachLoadingDialog(com.cmic.gen.sdk.view.a.b uiStyle) {
        // 自定义异步等待
        uiStyle.a(new com.cmic.gen.sdk.view.f() {
            CmProgressDialog progressDialog;

            @Override
            public void a(Context context, JSONObject data) {
                progressDialog = new CmProgressDialog(context, loadingAttr.iconRes);
                progressDialog.show();
            }

            @Override
            public void b(Context context, JSONObject data) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

}
