/*
 * Shows a guest identity-verification dialog whose texts, links and visibility all come from a
 * GuestAuthConfig, and submits the entered name and ID number for checking. Callers set the close,
 * account and touch listeners and the optional result callback before the dialog is created,
 * because onCreate reads them once: it records whether a callback exists, binds view state, then
 * wires listeners. Taps on the commit, foreign and feedback views arrive in onClick, while labels
 * inside AlignTextViews come back through onResult and go to LabelClickHandler. A successful check
 * notifies the callback and shows a toast; a failure with a message rewrites the warning line.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.GuestAuthConfig;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

/** 游客验证页 */
class GuestAuthDialog extends CloseDialog implements View.OnClickListener, ResultCallback<String> {
    /**
     * Read-only source of every text, link, flag and dim value the dialog shows.
     */
    private final GuestAuthConfig model;
    private ResultCallback<Void> callback;
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;
    /**
     * Consulted only for ACTION_DOWN events in onTouchEvent; may stay null.
     */
    private TouchListener touchListener;
    private ImageView warnIcon;
    private AlignTextView warnTip;
    private TextView commitButton;
    private EditText nameInput;
    private EditText identifyInput;
    /**
     * Taken once in onCreate from whether a callback was set; it picks which account info is shown
     * and gates the success notification, so a callback set after onCreate is never invoked.
     */
    private boolean hasCallback;

    GuestAuthDialog(Activity activity, GuestAuthConfig model) {
        // Width is chosen from the orientation at construction time, so it does not follow a later
        // rotation.
        super(activity, new AbsDialog.Params().setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_auth_dialog"))
                .setWidthRes(OperateCenter.getInstance().getConfig().isPortrait()
                        ? ResourceUtils.getDimenId("m4399_ope_aga_guest_auth_w_port")
                        : ResourceUtils.getDimenId("m4399_ope_aga_guest_auth_w_land")));

        // The owner activity is what verification, label handling and the full-screen pages are
        // started from.
        setOwnerActivity(activity);
        this.model = model;
    }

    /**
     * Needs the dialog window to exist, which is why it is only called from onCreate.
     */
    private void setDimAmount(float dim) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dim;
        window.setAttributes(lp);
    }

    /**
     * True only for an https URL on the fixed host (case-insensitive) whose path starts with
     * "/feedback/"; null, another scheme or another host gives false, e.g. an http URL with the
     * same host and path returns false.
     */
    private static boolean isFeedbackUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        return "https".equalsIgnoreCase(scheme)
                && "my.portal.example".equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith("/feedback/");
    }

    /**
     * Null or empty text uses GONE, so the view also gives up its layout space.
     */
    private void setTextOrHide(TextView view, String state) {
        if (TextUtils.isEmpty(state)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(state);
        }
    }

    private void bindViewState(@NonNull ImageView imgClose,
                               @NonNull LinearLayout viewAccount,
                               @NonNull TextView tvAccount,
                               @NonNull AlignTextView title,
                               @NonNull AlignTextView warnTip,
                               @NonNull TextView tvName,
                               @NonNull TextView tvIdentify,
                               @NonNull AlignTextView tip,
                               @NonNull AlignTextView foreignLink,
                               @NonNull AlignTextView etsLink,
                               @NonNull AlignTextView destroyView) {
        // The close icon appears only when the close link has a URL; its listener is still bound
        // either way.
        imgClose.setVisibility(TextUtils.isEmpty(model.closeLink.url) ? View.GONE : View.VISIBLE);

        // 有回调时展示另一组账号信息
        GuestAuthConfig.AccountInfo account = hasCallback ? model.callbackAccount : model.account;
        // INVISIBLE rather than GONE keeps the account row's space so the layout does not shift.
        viewAccount.setVisibility(account.visible ? View.VISIBLE : View.INVISIBLE);
        tvAccount.setText(account.text);
        // 标题
        title.bindContent(model.title, ResourceUtils.getColorId("m4399_ope_color_333333"), 3f, 15);

        // Kept as a field because the verification callback checks its visibility again later.
        warnIcon = findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_warn_tip"));
        warnTip.bindContent(model.warnTip, ResourceUtils.getColorId("m4399_ope_color_ff5b45"), 2f, 12);
        warnIcon.setVisibility(model.warnIconFlag == 1 ? View.VISIBLE : View.GONE);
        // The warning row is shown when either the icon or the text ended up visible after
        // binding, so an absent icon and an absent tip hide the whole row.
        View warnContainer = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_warn_tip"));
        warnContainer.setVisibility(
                (warnIcon.getVisibility() == View.VISIBLE || warnTip.getVisibility() == View.VISIBLE)
                        ? View.VISIBLE : View.GONE);

        // 输入框
        setTextOrHide(tvName, model.nameLabel);
        setTextOrHide(tvIdentify, model.identifyLabel);
        // Each input copies its label's visibility, so an empty label also hides the field.
        nameInput.setVisibility(tvName.getVisibility());
        identifyInput.setVisibility(tvIdentify.getVisibility());
        nameInput.setHint(model.nameHint);
        identifyInput.setHint(model.identifyHint);
        // 提示
        tip.bindContent(model.tip, ResourceUtils.getColorId("m4399_ope_color_bbbbbb"), 2f, 13);

        // 海外链接
        foreignLink.bindContent(model.foreignLink.text, ResourceUtils.getColorId("m4399_ope_color_primary"), 2f, 13);
        // 反馈链接
        etsLink.bindContent(model.feedbackLink.text, ResourceUtils.getColorId("m4399_ope_color_primary"), 2f, 13);
        View viewLine = findViewById(ResourceUtils.getIdByName("m4399_ope_id_view_line"));
        // The divider needs both links visible, while the link row needs just one; with only the
        // foreign link visible the row shows without a divider.
        viewLine.setVisibility(foreignLink.getVisibility() == View.VISIBLE
                && etsLink.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
        View linkContainer = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_link"));
        linkContainer.setVisibility(
                (foreignLink.getVisibility() == View.VISIBLE || etsLink.getVisibility() == View.VISIBLE)
                        ? View.VISIBLE : View.GONE);

        // 提交验证
        setTextOrHide(commitButton, model.commitLink.text);
        // 小号注销
        destroyView.bindContent(model.destroyLink.text, ResourceUtils.getColorId("m4399_ope_color_bbbbbb"), 2f, 11);
    }

    private void bindClickListeners(@NonNull ImageView imgClose,
                                    @NonNull LinearLayout viewAccount,
                                    @NonNull AlignTextView title,
                                    @NonNull AlignTextView warnTip,
                                    @NonNull AlignTextView tip,
                                    @NonNull AlignTextView etsLink,
                                    @NonNull AlignTextView foreignLink,
                                    @NonNull AlignTextView destroyView) {
        // 关闭
        imgClose.setOnClickListener(closeListener);
        // 游客登陆
        viewAccount.setOnClickListener(accountListener);
        // One watcher serves both inputs; commit is enabled only when neither is empty. It runs
        // only on text changes, so the starting enabled state is whatever the layout sets.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText())
                        && !TextUtils.isEmpty(identifyInput.getText()));
            }
        };
        nameInput.addTextChangedListener(textWatcher);
        identifyInput.addTextChangedListener(textWatcher);

        // These views get both a plain click handled in onClick and label clicks handled in
        // onResult.
        etsLink.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        foreignLink.setOnClickListener(this);

        // 点击：标题
        title.setOnALabelClick(this);
        // 点击：警告
        warnTip.setOnALabelClick(this);
        // 点击：提示
        tip.setOnALabelClick(this);
        // 点击：反馈链接
        etsLink.setOnALabelClick(this);
        // 点击：海外链接
        foreignLink.setOnALabelClick(this);
        // 点击：小号注销
        destroyView.setOnALabelClick(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tap outside does not dismiss; closing goes through the close icon's listener.
        setCanceledOnTouchOutside(false);
        // Must be set before bindViewState, which reads it to pick the account info.
        hasCallback = callback != null;

        ImageView imgClose = findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_close"));
        LinearLayout viewAccount = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_account"));
        TextView tvAccount = findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_account"));

        AlignTextView alignTitle = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_title"));
        warnTip = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_warn_tip"));
        TextView tvName = findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_name"));
        TextView tvIdentify = findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_identify"));
        AlignTextView alignTip = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_tip"));
        AlignTextView foreignLink = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_foreign"));
        AlignTextView etsLink = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_link"));

        // These fields have to be assigned before bindViewState and bindClickListeners, which use
        // them directly.
        commitButton = findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_commit"));

        nameInput = findViewById(ResourceUtils.getIdByName("m4399_ope_id_edt_name"));
        identifyInput = findViewById(ResourceUtils.getIdByName("m4399_ope_id_edt_identify"));
        AlignTextView destroyView = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_destroy"));

        // 初始化界面
        bindViewState(imgClose, viewAccount, tvAccount, alignTitle, warnTip, tvName, tvIdentify, alignTip, foreignLink,
                etsLink, destroyView);

        // 绑定点击事件
        bindClickListeners(imgClose, viewAccount, alignTitle, warnTip, alignTip, etsLink, foreignLink, destroyView);

        // 背景遮罩透明度
        setDimAmount(model.dimAmount);

        // Reported to the auth helper only after the views are bound and listeners attached.
        OperateSession.getInstance().getAuthHelper().onAuthDialogCreated();
    }

    /**
     * Setters return this for chaining and take effect only if called before onCreate binds the
     * listeners.
     */
    GuestAuthDialog setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
        return this;
    }

    GuestAuthDialog setAccountListener(View.OnClickListener listener) {
        this.accountListener = listener;
        return this;
    }

    GuestAuthDialog setTouchListener(TouchListener listener) {
        this.touchListener = listener;
        return this;
    }

    void setCallback(ResultCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Receives the data string of a clicked label and hands it, with the owner activity and
        // this dialog, to LabelClickHandler.
        LabelClickHandler.handle(getOwnerActivity(), this, result.data());
    }

    @Override
    public void onClick(View v) {
        // Ids are looked up by resource name on each click and compared with the clicked view.
        if (v.getId() == ResourceUtils.getIdByName("m4399_ope_id_tv_commit")) {
            // 提交
            IdentityVerifier.verify(getOwnerActivity(), nameInput.getText().toString(), identifyInput.getText().toString(), this, null, new ResultCallback<IdentityVerifier.VerifyResult>() {
                @Override
                public void onResult(AlResult<IdentityVerifier.VerifyResult> result) {
                    if (result.success()) {
                        // The caller is notified only when a callback existed at creation; the
                        // toast with the result message is shown in every success case.
                        if (hasCallback) {
                            callback.onResult(AlResult.OK);
                        }
                        ActivityUtils.showToast(result.message());
                    } else if (!TextUtils.isEmpty(result.message())) {
                        // A failure with an empty message leaves the warning untouched; otherwise
                        // the tip is rewritten in red and the row's visibility recomputed.
                        warnTip.setContent(result.message(), ResourceUtils.getColorId("m4399_ope_color_ff5b45"), 2f, 12);
                        View warnContainer = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_warn_tip"));
                        warnContainer.setVisibility(
                                (warnIcon.getVisibility() == View.VISIBLE || warnTip.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } else if (v.getId() == ResourceUtils.getIdByName("m4399_ope_id_atv_foreign")) {
            // 海外验证
            OperateSession sess = OperateSession.getInstance();
            UserModel user = sess.getUserModel();

            // The foreign link URL is used as a format string whose first three placeholders
            // receive uid, access token and game key in that order, e.g. "…?u=%s&t=%s&k=%s"
            // becomes "…?u=U&t=T&k=K".
            HtmlFullScreenFragment54.newBuilder().fragment(ForeignFragment.class).mode(1)
                    .url(String.format(model.foreignLink.url, user.uid, user.accessToken, sess.getConfig().gameKey))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResourceUtils.getIdByName("m4399_ope_id_atv_link")) {
            // 反馈渠道
            LinkInfo info = model.feedbackLink;
            // 反馈页需补充 udid、uid 与 accessToken；其他地址直接打开。
            final String url = isFeedbackUrl(info.url)
                    ? info.url
                    + "&udid=" + OperateSession.getInstance().getSessionKey()
                    + "&uid=" + OperateSession.getInstance().getUserModel().uid
                    + "&accessToken=" + OperateSession.getInstance().getUserModel().accessToken
                    : info.url;
            // For a matching feedback URL such as ".../feedback/a?x=1", the value opened is
            // ".../feedback/a?x=1&udid=S&uid=U&accessToken=T"; any other URL opens unchanged.
            HtmlFullScreenFragment54.newBuilder().fragment(UCFragment.class)
                    .mode(1)
                    .url(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only the initial press is forwarded, and the default handling still runs afterwards in
        // every case.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.handleTouch(event);
        }

        return super.onTouchEvent(event);
    }
}
