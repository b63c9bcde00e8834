/*
 * Shows a manual identity-review popup built from a ManualCheckPopup. onCreate looks up the
 * layout's views, fillViews binds their texts, colours and visibility, and bindListeners wires
 * their clicks. Clicks on the review text, the support link and the feedback link open a
 * full-screen web page in OperateActivity, with session credentials added to the URL. Label clicks
 * inside the rich-text views come back through onResult and go to LabelClickHandler. The close and
 * account actions and the touch hook come from chained setters, which must be called before the
 * dialog is first shown because onCreate is the only place their values are read.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.CloseButtonInfo;
import cn.m4399.operate.GuestAuthConfig;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.ManualCheckPopup;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Extends CloseDialog and acts as both the plain click listener for three views and the
 * label-click callback for the AlignTextViews.
 */
class AuthManualCheckDialog extends CloseDialog
        implements View.OnClickListener, ResultCallback<String> {

    /**
     * Popup content; fillViews and onClick dereference its nested fields (closeInfo, accountInfo,
     * links, review, destroyTip) without null checks.
     */
    private final ManualCheckPopup data;
    /**
     * Caller-supplied handlers; a null close or account listener leaves that view without a
     * handler, and a null touchListener is skipped in onTouchEvent.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;
    private TouchListener touchListener;

    /**
     * The width comes from a portrait or landscape dimension, chosen by the SDK config's
     * orientation; the owner activity is stored so onClick and onResult can start activities from
     * it.
     */
    AuthManualCheckDialog(Activity activity, ManualCheckPopup vo) {
        super(activity, new AbsDialog.Params()
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_auth_manual_check_dialog"))
                .setWidthRes(OperateCenter.getInstance().getConfig().isPortrait()
                        ? ResourceUtils.getDimenId("m4399_ope_aga_guest_auth_w_port")
                        : ResourceUtils.getDimenId("m4399_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);
        data = vo;
    }

    private void fillViews(ImageView closeIcon, LinearLayout accountLayout, TextView accountInfo,
            AlignTextView title, AlignTextView manualTip, AlignTextView tipInfo,
            TextView preVisitor, AlignTextView exitReview, AlignTextView uc, AlignTextView support) {
        // The close icon appears only when the close info carries a URL; an empty or null URL
        // removes it entirely.
        closeIcon.setVisibility(TextUtils.isEmpty(data.closeInfo.url) ? View.GONE : View.VISIBLE);
        GuestAuthConfig.AccountInfo accountData = data.accountInfo;
        CloseButtonInfo closeButtonInfo = accountData;
        // INVISIBLE rather than GONE keeps the account row's space, so the layout does not shift
        // when the row is hidden.
        accountLayout.setVisibility(accountData.visible ? View.VISIBLE : View.INVISIBLE);
        accountInfo.setText(closeButtonInfo.text);
        title.bindContent(data.title, ResourceUtils.getColorId("m4399_ope_color_333333"), 3.0f, 15);
        // warning info
        ImageView warnIcon =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_warn_tip"));
        manualTip.bindContent(data.warnTip, ResourceUtils.getColorId("m4399_ope_color_ff5b45"), 2.0f,
                12);
        warnIcon.setVisibility(data.warnIcon == 1 ? View.VISIBLE : View.GONE);
        View atvWarnTipLL = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_warn_tip"));
        // The warning row stays visible if either its icon or its text is showing; it reads the
        // visibility left by the bindContent call above, so it must run after that call.
        atvWarnTipLL.setVisibility(
                warnIcon.getVisibility() == View.VISIBLE || manualTip.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);

        // tips
        tipInfo.bindContent(data.tip, ResourceUtils.getColorId("m4399_ope_color_bbbbbb"), 2.0f, 13);
        support.bindContent(data.foreignLink.text, ResourceUtils.getColorId("m4399_ope_color_primary"), 2.0f,
                13);
        uc.bindContent(data.ucLink.text, ResourceUtils.getColorId("m4399_ope_color_primary"), 2.0f, 13);

        // below actions
        View line = findViewById(ResourceUtils.getIdByName("m4399_ope_id_view_line"));
        // The divider between the two links is shown only when both links are visible, while the
        // row that holds them shows if at least one is.
        line.setVisibility(
                support.getVisibility() == View.VISIBLE && uc.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        View llActions = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_link"));
        llActions.setVisibility(
                support.getVisibility() == View.VISIBLE || uc.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        // The review entry is a plain TextView, so setTextOrHide removes it when the review text
        // is empty rather than leaving a blank clickable view.
        setTextOrHide(preVisitor, data.review.text);
        exitReview.bindContent(data.destroyTip.text, ResourceUtils.getColorId("m4399_ope_color_bbbbbb"), 2.0f,
                11);
    }

    /**
     * Null or empty text gives GONE; otherwise the view is made visible and filled, so a view
     * hidden earlier is restored.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Changes the dim level behind the dialog; the attributes must be written back with
     * setAttributes for the change to take effect.
     */
    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = amount;
        window.setAttributes(layoutParams);
    }

    /**
     * Close and account handlers come from the setters; the review, feedback and support views
     * send plain clicks to onClick, and all six AlignTextViews send embedded label clicks to
     * onResult.
     */
    private void bindListeners(ImageView closeIcon, LinearLayout accountLayout, AlignTextView title,
            AlignTextView warnMsg, AlignTextView atvTips, TextView preVisitor,
            AlignTextView atvLinks, AlignTextView atvSupport, AlignTextView atvExitReview) {
        closeIcon.setOnClickListener(closeListener);
        accountLayout.setOnClickListener(accountListener);
        atvLinks.setOnClickListener(this);
        preVisitor.setOnClickListener(this);
        atvSupport.setOnClickListener(this);
        title.setOnALabelClick(this);
        warnMsg.setOnALabelClick(this);
        atvTips.setOnALabelClick(this);
        atvLinks.setOnALabelClick(this);
        atvSupport.setOnALabelClick(this);
        atvExitReview.setOnALabelClick(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not dismiss it.
        setCanceledOnTouchOutside(false);
        final ImageView closeIcon =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_close"));
        LinearLayout accountLayout =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_account"));
        TextView accountInfo =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_account"));
        AlignTextView titleAct =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_title"));
        AlignTextView warnAtv = findViewById(
                ResourceUtils.getIdByName("m4399_ope_id_atv_warn_tip"));
        AlignTextView atvTips =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_tip"));
        final AlignTextView atvSupport =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_foreign"));
        final AlignTextView atvUC =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_link"));
        TextView preVisitor = findViewById(
                ResourceUtils.getIdByName("m4399_ope_id_tv_review"));
        AlignTextView exitReview =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_destroy"));
        // Contents are bound before listeners, and both methods use the views looked up above; the
        // argument order must match each parameter list, and the two lists are ordered
        // differently.
        fillViews(closeIcon, accountLayout, accountInfo, titleAct, warnAtv, atvTips, preVisitor,
                exitReview, atvUC, atvSupport);
        bindListeners(closeIcon, accountLayout, titleAct, warnAtv, atvTips, preVisitor, atvUC,
                atvSupport, exitReview);
        // The auth helper is notified only after the views are populated and wired.
        OperateSession.getInstance().getAuthHelper().onAuthDialogCreated();
    }

    @Override
    public void onClick(View view) {
        // Resource ids are resolved by name on every click and compared in turn; a view that
        // matches none of them does nothing.
        if (view.getId() == ResourceUtils.getIdByName("m4399_ope_id_tv_review")) {
            final OperateSession session = OperateSession.getInstance();
            final UserModel account = session.getUserModel();
            // The uid, the access token and the game key fill the URL format string's placeholders
            // in that order; String.format ignores extra arguments, so a URL without placeholders
            // passes through unchanged.
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(ForeignFragment.class).mode(1)
                    .url(String.format(data.review.url, account.uid, account.accessToken,
                            session.getConfig().gameKey))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (view.getId() == ResourceUtils.getIdByName("m4399_ope_id_atv_foreign")) {
            final OperateSession session = OperateSession.getInstance();
            final UserModel account = session.getUserModel();
            // Works the same way as the review branch, but uses the support link's URL format.
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(ForeignFragment.class).mode(1)
                    .url(String.format(data.foreignLink.url, account.uid, account.accessToken,
                            session.getConfig().gameKey))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (view.getId() == ResourceUtils.getIdByName("m4399_ope_id_atv_link")) {
            // 问题反馈链接需附带设备和用户信息
            LinkInfo linkInfo = data.ucLink;
            String directUrl = linkInfo.url;
            // Only https feedback URLs get the session key, uid and access token appended; the base
            // URL must already contain a query string, because the parameters are joined with "&".
            if (directUrl != null && directUrl.startsWith("https://")
                    && directUrl.contains("support.example/feedback/")) {
                directUrl = linkInfo.url + "&udid=" + OperateSession.getInstance().getSessionKey()
                        + "&uid=" + OperateSession.getInstance().getUserModel().uid
                        + "&accessToken=" + OperateSession.getInstance().getUserModel().accessToken;
            }
            // The feedback page opens in UCFragment rather than ForeignFragment; a URL that did
            // not qualify above is passed on unchanged.
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(UCFragment.class).mode(1).url(directUrl)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // Only the initial press is forwarded to the touch hook; the event still goes through the
        // default handling, so the return value is unchanged.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchListener != null) {
                touchListener.handleTouch(motionEvent);
            }
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Each setter returns this for chaining and stores the value for onCreate; it does not rebind
     * a dialog that has already been created.
     */
    AuthManualCheckDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    AuthManualCheckDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    AuthManualCheckDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }

    @Override
    public void onResult(AlResult<String> alResult) {
        // alResult.data() carries the clicked label's payload, which LabelClickHandler handles
        // against the owner activity.
        LabelClickHandler.handle(getOwnerActivity(), this, alResult.data());
    }
}
