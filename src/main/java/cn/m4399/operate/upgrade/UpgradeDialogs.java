/*
 * Picks and shows the upgrade prompt for an UpgradeModel on the session's current activity.
 * showUpgradeDialog chooses the package-level UpgradeDialog for a non-game-box upgrade,
 * ExternalUpdateDialog for a game-box upgrade without the box, the nested UpgradeDialog for one
 * with the box, and a one-button error dialog when none of these apply. The caller's dismiss
 * listener is attached to whichever dialog is shown. The two nested dialogs share layout, message,
 * date and size binding and differ only in what the positive button does; forced upgrades drop the
 * cancel button and turn a double back press into exiting the app.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.DujiaStats;
import cn.m4399.operate.StatReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialogs {

    static void showUpgradeDialog(UpgradeModel model, DialogInterface.OnDismissListener onDismissListener) {
        Logger.debugFormat("[Upgrade] %s, %s, %s, %s, %s",
                model.apkUrl(), model.patchUrl(), model.gameBoxUpgrade(), model.gameBoxButtonVisibility(), model.wapUrl());

        Dialog dialog;
        Activity context = OperateSession.getInstance().getActivity();
        if (model.isNotGameBoxUpgrade()) {
            // Fully qualified to reach the package-level UpgradeDialog class rather than the
            // nested UpgradeDialogs.UpgradeDialog used in the box branch.
            dialog = new cn.m4399.operate.upgrade.UpgradeDialog(context, model);
        } else if (model.isGameBoxUpgradeWithoutBox()) {
            dialog = new ExternalUpdateDialog(context, model);
        } else if (model.isGameBoxUpgradeWithBox()) {
            dialog = new UpgradeDialogs.UpgradeDialog(context, model);
        } else {
            dialog = createErrorDialog(context);
        }

        // The listener is set before show, so it also fires when the error dialog's confirm button
        // dismisses it.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }

    private static Dialog createErrorDialog(Activity activity) {
        return new ConfirmDialog(activity, new AbsDialog.Params()
                .setTitleRes(ResourceUtils.getStringId("m4399_ope_upd_check_error_unknown"))
                .setPositiveButton(ResourceUtils.getStringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }));
    }


    /**
     * Prompt whose positive button opens the game detail in the game box; subclasses change only
     * that behaviour by overriding bindPositiveButton, which initView calls after the button stubs
     * are inflated.
     */
    static class UpgradeDialog extends AbsDialog {
        private static final long BACK_PRESS_INTERVAL_MS = 2000;
        UpgradeModel info;
        /**
         * Time of the previous back press in a forced upgrade, compared against the next press to
         * detect a double press.
         */
        private long lastBackPressTime = 0;

        public UpgradeDialog(@NonNull Activity activity, UpgradeModel info) {
            // A forced upgrade is made non-cancelable both through Params here and again by
            // setCancelable in initView.
            super(activity, new Params().setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_upgrade_dialog_redirect"))
                    .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium"))
                    .setCancelable2(!info.isCompel()));
            this.info = info;
            setOwnerActivity(activity);
        }

        @Override
        protected void initView() {
            setCancelable(!info.isCompel());
            setCanceledOnTouchOutside(false);

            setTitle(ResourceUtils.getFormattedString(ResourceUtils.getStringId("m4399_ope_upd_title"), info.apkVersionName()));

            // The positive container is always inflated, but the negative button and divider exist
            // only for optional upgrades, so the negative button lookup must stay inside this
            // branch.
            inflateStub(ResourceUtils.getIdByName("m4399_id_stub_positive_container"));
            // Not allows cancel for force upgrade.
            if (!info.isCompel()) {
                inflateStub(ResourceUtils.getIdByName("m4399_id_stub_negative_container"));
                inflateStub(ResourceUtils.getIdByName("m4399_id_stub_vertical_divider"));

                TextView negativeButton = (TextView) findViewById(ResourceUtils.getIdByName("m4399_id_tv_negative"));
                negativeButton.setText(ResourceUtils.getStringId("m4399_ope_upd_action_next_time"));
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                TextView positiveButton = (TextView) findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"));
                // With no negative button, the positive button gets the single-button background
                // so it fills the row alone.
                positiveButton.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
            }

            bindPositiveButton();
        }

        protected void bindMessage() {
            // Update the message.
            TextView message = (TextView) findViewById(ResourceUtils.getIdByName("m4399_ope_upd_tv_message"));
            // CRLF breaks in the upgrade notes become <br/> tags so Html.fromHtml keeps them as
            // line breaks, and the scrolling movement method lets long notes scroll inside the
            // text view.
            message.setText(Html.fromHtml(info.upgradeMsg().replaceAll("\r\n", "<br/>")));
            message.setMovementMethod(ScrollingMovementMethod.getInstance());
            // Update date.
            TextView time = (TextView) findViewById(ResourceUtils.getIdByName("m4399_ope_upd_tv_time"));
            // dateline() is taken as epoch milliseconds for Date and formatted as yyyy-MM-dd in
            // the default locale.
            String dateline = new SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.getDefault()
            ).format(new Date(info.dateline()));
            time.setText(ResourceUtils.getFormattedString(ResourceUtils.getStringId("m4399_ope_upd_time"), dateline));
        }

        protected void bindPositiveButton() {
            TextView positiveButton = (TextView) findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"));
            positiveButton.setText(ResourceUtils.getStringId("m4399_ope_upd_check_external_update"));
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DujiaStats.reportEvent(DujiaStats.UPDATE_YXH_ACTION);
                    // Reports stat 66, the same code ExternalUpdateDialog sends when it falls back
                    // to the game box.
                    StatReporter.report(66);
                    new GameBoxLauncher().withGameDetail().showOnUiThread(getOwnerActivity());
                }
            });

        }

        @Override
        protected void initData() {
            bindMessage();

            // Size in MB with one decimal, e.g. 15,728,640 bytes / 1,048,576 = 15.0, shown as
            // "15.0M" in the primary colour inside the size template.
            String sizeStr = String.format(Locale.getDefault(), "%.1fM", info.apkSizeByte() /
                    Upgrader.BYTES_PER_MB);

            TextView sizeTxtView = (TextView) findViewById(ResourceUtils.getIdByName("m4399_ope_upd_tv_state"));
            sizeTxtView.setVisibility(View.VISIBLE);
            sizeTxtView.setText(StringUtils.getStyledText(ResourceUtils.getStringId("m4399_ope_upd_fmt_apk_size"), new Pair<>(
                    sizeStr,
                    new CharacterStyle[]{new ForegroundColorSpan(ResourceUtils
                            .getColor2(ResourceUtils.getColorId("m4399_ope_color_primary")))})));
        }

        @Override
        public void onBackPressed() {
            // In a forced upgrade the first back press only shows a hint; a second press within
            // 2000 ms dismisses the dialog and exits the app, e.g. presses at 0 and 1500 ms exit,
            // while presses at 0 and 2500 ms just show the hint again.
            if (info.isCompel()) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                    dismiss();
                    AppUtils.exitApp(OperateSession.getInstance().getActivity());
                } else {
                    ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_upd_force_hint"));
                    lastBackPressTime = currentTime;
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Same dialog, but its positive button opens the model's wap URL in a full-screen HTML page
     * titled with the version, falling back to the game box detail when that URL is empty.
     */
    static class ExternalUpdateDialog extends UpgradeDialog {

        public ExternalUpdateDialog(@NonNull Activity activity, UpgradeModel info) {
            super(activity, info);
        }

        @Override
        protected void bindPositiveButton() {
            TextView positiveButton = (TextView) findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"));
            positiveButton.setText(ResourceUtils.getStringId("m4399_ope_upd_check_external_update"));
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The empty-URL branch reports stat 66 and the URL branch stat 67, so the two
                    // paths can be told apart in statistics.
                    if (TextUtils.isEmpty(info.wapUrl())) {
                        DujiaStats.reportEvent(DujiaStats.UPDATE_YXH_WAP_URL_NULL);
                        // Launch gamebox to play
                        StatReporter.report(66);
                        new GameBoxLauncher()
                                .withGameDetail()
                                .showOnUiThread(getOwnerActivity());
                    } else {
                        DujiaStats.reportEvent(DujiaStats.UPDATE_WAP);
                        StatReporter.report(67);
                        HtmlFragment.newBuilder()
                                .fragment(HtmlFullScreenFragment.class)
                                .title(ResourceUtils.getFormattedString(ResourceUtils.getStringId("m4399_ope_upd_title"),
                                        info.apkVersionName()))
                                .url(info.wapUrl())
                                .start(getOwnerActivity(), OperateActivity.class);
                    }
                }
            });
        }
    }
}
