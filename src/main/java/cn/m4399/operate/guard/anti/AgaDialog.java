/*
 * Shows an anti-addiction notice dialog built from either a PopupNotice or an AntiAddictionModel,
 * with a title, content, an optional detail row and up to two buttons. Any text holding the
 * %before_start% marker is filled with a formatted remaining time. While time is left,
 * startCountdown keeps that text live with TimeMachine tasks, sharing the timeMachine/timeTask
 * pair with stopTimer. When a countdown ends, onTimeUp requests a heartbeat and closes the dialog
 * on a non-failed result. initView builds the body, initData then makes URL spans in button texts
 * clickable, and dismiss closes only after a delay, stopping the timer just before.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.PopConfig;
import cn.m4399.operate.PopupNotice;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.recharge.order.post.AntiAddictionModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Acts as its own ResultCallback<String> so the title and content views can hand clicked label
 * data back through onResult.
 */
public class AgaDialog extends ActionDialog implements ResultCallback<String> {
    /**
     * Created by the first startCountdown and reused by later calls; stopTimer resets it to null
     * together with timeTask.
     */
    private TimeMachine timeMachine;
    /**
     * Holds the most recently registered countdown task; stopTimer acts only when both this and
     * timeMachine are set.
     */
    private TimeMachine.AbsoluteConditionTask timeTask;
    /**
     * Receives ACTION_DOWN events from onTouchEvent; set through setListener and may stay null.
     */
    private TouchListener listener;

    private final String detail;
    private final String content;
    private final View.OnClickListener detailClickListener;
    private final CharSequence negativeText, positiveText;
    /**
     * Written to the window's dimAmount at the end of initView.
     */
    private final float dimAmount;

    public String title;
    /**
     * Seconds left before the event; only a value above zero starts the live countdowns in
     * initView.
     */
    public long remainSec;
    /**
     * At or above this, the remaining section opens with reachedText and switches to pendingText
     * once the countdown drops below it.
     */
    public long thresholdSec;
    /**
     * Template for formatTime wherever the marker is refilled; afterFormat replaces it for the
     * remaining message once the countdown is below thresholdSec.
     */
    public String timeFormat;
    public String afterFormat;
    public String remainingTimeText;
    public String reachedText;
    public String pendingText;

    /**
     * Builds from a PopupNotice; the wider width dimen is used whenever the notice has tips.
     */
    AgaDialog(Activity ctx, PopupNotice v, View.OnClickListener detailListener,
              DialogInterface.OnClickListener listener0, DialogInterface.OnClickListener listener1) {
        super(ctx, new Params()
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_aga_dialog"))
                .setWidthRes(TextUtils.isEmpty(v.tips) ?
                        ResourceUtils.getDimenId("m4399_dialog_width_normal") : ResourceUtils.getDimenId("m4399_ope_dialog_width_big"))
                .setNegativeButton(v.getNegativeText(), listener0)
                .setPositiveButton(v.getPositiveText(), listener1)
        );
        // Touches outside do nothing, so closing is left to the buttons, the countdown or the
        // caller.
        setCanceledOnTouchOutside(false);
        // The owner activity is later handed to LabelClickHandler by link and label clicks.
        setOwnerActivity(ctx);

        negativeText = v.getNegativeText();
        positiveText = v.getPositiveText();
        title = v.title;
        content = v.tips;
        // A missing link yields an empty detail, and initView then skips the detail row.
        detail = v.link == null ? "" : v.link.text;
        detailClickListener = detailListener;
        remainSec = v.beforeStart;
        thresholdSec = v.beforeStartCountdown;
        timeFormat = v.beforeStartFormat;
        afterFormat = v.beforeStartCountdownFormat;
        reachedText = v.beforeStartTitle;
        pendingText = v.beforeStartCountdownTitle;
        remainingTimeText = v.beforeStartText;
        dimAmount = v.transparency;
    }

    /**
     * Builds from an AntiAddictionModel, using the content argument as the title and the model's
     * tips as the body.
     */
    public AgaDialog(Activity ctx, AntiAddictionModel v, String content,
                     View.OnClickListener detailListener, DialogInterface.OnClickListener listener1) {
        super(ctx, new Params()
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_aga_dialog"))
                .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_normal"))
                .setNegativeButton(Html.fromHtml(v.button1Content), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button only cancels the dialog, regardless of the model's
                        // data.
                        dialog.cancel();
                    }
                })
                .setPositiveButton(Html.fromHtml(v.button2Content), listener1));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(ctx);

        // Parsed again so initView and initData can check the button texts for emptiness.
        negativeText = Html.fromHtml(v.button1Content);
        positiveText = Html.fromHtml(v.button2Content);
        title = content;
        this.content = v.tips;
        // The detail label is a fixed localized string, shown only when the model carries a detail
        // URL.
        detail = TextUtils.isEmpty(v.detailUrl) ? "" :
                ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_remain_time_check_detail"));
        detailClickListener = detailListener;
        remainSec = v.beforeStart;
        thresholdSec = v.beforeStartCountdown;
        timeFormat = v.beforeStartFormat;
        afterFormat = v.beforeStartCountdownFormat;
        reachedText = v.beforeStartTitle;
        pendingText = v.beforeStartCountdownTitle;
        remainingTimeText = v.beforeStartText;
        dimAmount = v.transparency;
    }

    /**
     * Stops the shared machine, detaches the current task and clears both, so the next
     * startCountdown creates a new machine.
     */
    private void stopTimer() {
        if (timeMachine != null && timeTask != null) {
            timeMachine.stop();
            timeMachine.removeTickListener(timeTask);
            timeMachine = null;
            timeTask = null;
        }
    }

    private void setDimAmount(float am) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = am;
        // The attributes must be written back; changing the returned params alone does not update
        // the window.
        window.setAttributes(params);
    }

    /**
     * Only acts when the label's HTML produced URLSpans; a label without them keeps its normal
     * text and click behaviour.
     */
    private void linkifyTextView(TextView textView) {
        CharSequence text = textView.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        URLSpan[] urlSpans = builder.getSpans(0, text.length(), URLSpan.class);
        if (urlSpans.length > 0) {
            for (URLSpan span : urlSpans) {
                replaceUrlSpan(builder, span);
            }
            textView.setText(builder);
            textView.setHighlightColor(ResourceUtils.getColor2(android.R.color.transparent));
            // LinkMovementMethod delivers taps to the ClickableSpan, the transparent highlight
            // hides the press flash, and clearing the click listener leaves the span as the
            // label's only tap handler.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setOnClickListener(null);
        }
    }

    /**
     * Replaces a URLSpan with a ClickableSpan that passes the URL to LabelClickHandler and draws
     * without underline; the new span runs from 0 to the builder's end with the old span's flags,
     * so it covers the whole label.
     */
    private void replaceUrlSpan(SpannableStringBuilder builder, final URLSpan urlSpan) {
        int spanStart = 0;
        int spanEnd = builder.length();
        int spanFlags = builder.getSpanFlags(urlSpan);
        ClickableSpan mClickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                LabelClickHandler.handle(getOwnerActivity(), this, urlSpan.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        builder.setSpan(mClickableSpan, spanStart, spanEnd, spanFlags);
        // Removing the URLSpan keeps its default URL action from firing alongside the new span.
        builder.removeSpan(urlSpan);
    }

    /**
     * Splits seconds into days, hours within a day, minutes and seconds, then fills %day%, %hour%,
     * %min% and %sec%. For example, 90061 with "%day%d %hour%:%min%:%sec%" gives "1d 1:1:1", and
     * 3725 with "%hour%h%min%m" gives "1h2m". Units are not zero-padded, and a unit without a
     * placeholder is dropped, so 90061 with "%hour%h" yields "1h".
     */
    private String formatTime(long remainSec, String templateText) {
        long days = remainSec / 86400;
        long hours = remainSec % 86400 / 3600;
        long minutes = remainSec % 3600 / 60;
        long seconds = remainSec % 60;
        String text = "";
        // An empty or null template gives an empty string.
        if (TextUtils.isEmpty(templateText)) {
            return text;
        }
        // A template with no placeholder is returned unchanged as plain text.
        if (!templateText.contains("%day%") && !templateText.contains("%hour%")
                && !templateText.contains("%min%") && !templateText.contains("%sec%")) {
            return templateText;
        }
        if (templateText.contains("%day%")) {
            text = templateText.replace("%day%", days + "");
        }
        if (templateText.contains("%hour%")) {
            // Empty text means no earlier placeholder was filled, so start from the template;
            // otherwise keep building on the partly filled text.
            if (text.isEmpty()) {
                text = templateText.replace("%hour%", hours + "");
            } else {
                text = text.replace("%hour%", hours + "");
            }
        }
        if (templateText.contains("%min%")) {
            if (text.isEmpty()) {
                text = templateText.replace("%min%", minutes + "");
            } else {
                text = text.replace("%min%", minutes + "");
            }
        }
        if (templateText.contains("%sec%")) {
            if (text.isEmpty()) {
                text = templateText.replace("%sec%", seconds + "");
            } else {
                text = text.replace("%sec%", seconds + "");
            }
        }
        return text;
    }

    /**
     * Registers a countdown task on the shared TimeMachine and starts it. text is the raw template
     * whose marker is refilled on each tick. target0 is the remaining-section title to switch when
     * crossing thresholdSec, or null.
     */
    private void startCountdown(final TextView target0, final View target,
                                long countdown, final String text, final String before) {
        if (timeMachine == null) {
            timeMachine = new TimeMachine(1);
        }
        // Each call replaces timeTask with the new task.
        timeTask = new TimeMachine.AbsoluteConditionTask(countdown) {
            @Override
            public void onTick(boolean active, long now, long elapsedSec, long tickSec) {
                Logger.debugFormat("====== AbsoluteConditionTask %s: Do task when threshold(%s sec) reached, now elapsedSec: %s sec",
                        hashCode(), threshold, elapsedSec);
                // Once elapsed time reaches the threshold, the timer is torn down and the
                // heartbeat request starts; the code below still runs once more, showing zero.
                if (elapsedSec >= threshold) {
                    stopTimer();
                    onTimeUp();
                }
                // Negative remainders are clamped to 0 before formatting.
                long remainSec = threshold - elapsedSec;
                // The title and content views are refilled from their raw template on every tick.
                if (target instanceof AlignTextView) {
                    AlignTextView view = (AlignTextView) target;
                    if (text.contains(before)) {
                        view.setContent(
                                text.replaceAll(before, formatTime(remainSec < 0 ? 0 : remainSec, timeFormat)),
                                ResourceUtils.getColorId("m4399_ope_color_666666"), 4, 14);
                    }
                } else if (target instanceof TextView) {
                    TextView view = (TextView) target;
                    if (target0 != null) {
                        // target0 is passed only when the countdown began at or above
                        // thresholdSec. Only the tick where remainSec equals thresholdSec - 1
                        // (e.g. 599 for 600) swaps the title to pendingText.
                        if (remainSec == thresholdSec - 1) {
                            target0.setText(pendingText);
                        }
                        // Until then the message keeps the text initView set; below the threshold
                        // it shows afterFormat alone instead of the remainingTimeText template.
                        if (remainSec < thresholdSec) {
                            view.setText(Html.fromHtml(formatTime(remainSec < 0 ? 0 : remainSec, afterFormat)));
                        }
                    } else if (text.contains(before)) {
                        view.setText(Html.fromHtml(
                                text.replaceAll(before, formatTime(remainSec < 0 ? 0 : remainSec, timeFormat))));
                    }
                }
            }
        };
        timeMachine.addTickListener(timeTask);
        timeMachine.startImmediately();
    }

    /**
     * Requests a heartbeat for the current user. Unless the result counts as a login failure, it
     * stops the anti-cheat, clears login state for logged-in or pending results, and dismisses. A
     * failed result only shows a toast and leaves the dialog open.
     */
    private void onTimeUp() {
        // Refresh the user's state once the countdown has ended
        OperateSession.getInstance().getAntiCheat().requestHeartbeat(OperateSession.getInstance().getUserModel(), true, false,
                new ResultCallback<PopConfig>() {

                    @Override
                    public void onResult(AlResult<PopConfig> result) {
                        if (LoginResults.isLoginFailed(result)) {
                            ActivityUtils.showToast(result.message());
                        } else {
                            OperateSession.getInstance().getAntiCheat().stop();
                            if (LoginResults.isLoginOrPending(result)) {
                                LoginResults.clearLoginState();
                            }
                            dismiss();
                        }
                    }
                });
    }

    @Override
    protected void initView() {
        MaxHeightScrollView scrollView = findViewById(ResourceUtils.getIdByName("m4399_ope_id_mhs"));
        int dimenId;
        boolean forced = !TextUtils.isEmpty(negativeText) || !TextUtils.isEmpty(positiveText);
        if (forced) {
            dimenId = ResourceUtils.getDimenId("m4399_ope_aga_auth_dialog_height");
        } else {
            dimenId = ResourceUtils.getDimenId("m4399_ope_aga_dialog_height");
        }
        scrollView.setMaxHeight(dimenId);

        // set title
        String before = "%before_start%";
        AlignTextView titleView = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_title"));
        // Empty titles pass through unchanged; the first text uses the current remainSec so the
        // view is filled before any tick.
        String titleText = TextUtils.isEmpty(title) ? title :
                (title.contains(before) ? title.replaceAll(before, formatTime(remainSec, timeFormat)) : title);
        titleView.bindContent(titleText,
                ResourceUtils.getColorId("m4399_ope_color_666666"), 4, 15);
        // No countdown starts when no time remains or the title lacks the marker.
        if (remainSec > 0) {
            if (!TextUtils.isEmpty(title) && title.contains(before)) {
                startCountdown(null, titleView, remainSec, title, before);
            }
        }
        // config content
        AlignTextView contentView = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_content"));
        String contentText = TextUtils.isEmpty(content) ? content :
                (content.contains(before) ? content.replaceAll(before, formatTime(remainSec, timeFormat)) : content);
        contentView.bindContent(contentText,
                ResourceUtils.getColorId("m4399_ope_color_888888"), 3, 12);
        if (remainSec > 0) {
            if (!TextUtils.isEmpty(content) && content.contains(before)) {
                startCountdown(null, contentView, remainSec, content, before);
            }
        }

        // set label listener
        titleView.setOnALabelClick(this);
        contentView.setOnALabelClick(this);

        // Appears only when both values are positive; e.g. remainSec 700 with threshold 600 starts
        // with reachedText, while 500 starts with pendingText.
        if (remainSec > 0 && thresholdSec > 0) {
            TextView remainingTitle = findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_remaining_title"));
            TextView remainingMsg = findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_remaining_time"));
            boolean reached = remainSec >= thresholdSec;
            String title = reached ? reachedText : pendingText;
            remainingTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(title)) {
                remainingTitle.setText(Html.fromHtml(title));
            }

            boolean validMsg = !TextUtils.isEmpty(remainingTimeText);
            remainingMsg.setVisibility(validMsg ? View.VISIBLE : View.GONE);
            if (validMsg) {
                CharSequence timeText = remainingTimeText.contains(before) ?
                        remainingTimeText.replaceAll(before, formatTime(remainSec, timeFormat)) : remainingTimeText;
                remainingMsg.setText(Html.fromHtml(timeText.toString()));

                // The title view is passed only when the countdown starts at or above the
                // threshold, so a tick can switch it to pendingText later.
                startCountdown(reached ? remainingTitle : null, remainingMsg, remainSec, remainingTimeText, before);
            }
            // The wrapper is hidden when neither the title nor the message ended up visible.
            boolean visible = !(remainingTitle.getVisibility() != View.VISIBLE && remainingMsg.getVisibility() != View.VISIBLE);
            findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_remaining")).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // config detail
        TextView detail0 = findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_detail"));
        // An empty detail leaves the row's visibility as the layout defines it and attaches no
        // listener.
        if (!TextUtils.isEmpty(detail)) {
            detail0.setText(detail);
            View detailView = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_detail"));
            detailView.setVisibility(View.VISIBLE);
            detailView.setOnClickListener(detailClickListener);
        }
        setDimAmount(dimAmount);
        // Reports creation to the auth helper only after all views are set up.
        OperateSession.getInstance().getAuthHelper().onAuthDialogCreated();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.handleTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void dismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                AgaDialog.super.dismiss();
            }
        }, 800);
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public AgaDialog setListener(TouchListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onResult(AlResult<String> result) {
        LabelClickHandler.handle(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initData() {
        // Base setup runs first; only buttons with non-empty text are then linkified.
        super.initData();

        if (!TextUtils.isEmpty(negativeText)) {
            linkifyTextView(findViewById(ResourceUtils.getIdByName("m4399_id_tv_negative")));
        }
        if (!TextUtils.isEmpty(positiveText)) {
            linkifyTextView(findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive")));
        }
    }
}
