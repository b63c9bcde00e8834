/*
 * Native upgrade dialog that takes the user through check, download and install, using three
 * UpgradeState objects that each reset the shared views, title and positive button. initView
 * applies CheckState. A successful source check replaces upgradeModel and moves to InstallState
 * when a prepared file exists, or to DownloadState otherwise. startDownload feeds a
 * ProgressUpdater and then applies an auto-installing InstallState or offers a retry, and installs
 * report through installProgress. A compulsory model disables cancelling and turns Back into a
 * double-press exit.
 */
package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.DujiaStats;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.StatReporter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialog extends AbsDialog {
    /**
     * Two back presses on a compulsory upgrade must fall within this many milliseconds to exit the
     * app.
     */
    private static final long BACK_PRESS_INTERVAL_MS = 2000;
    /**
     * Static, so it is shared by every instance of the dialog and stays set while the class is
     * loaded. Only InstallState's constructor sets it, and nothing here clears it.
     */
    private static boolean downloadStarted;
    /**
     * A single counter covers both download and install failures.
     */
    private final RetryCounter retryCounter = new RetryCounter();
    /**
     * Not final because a successful source check replaces it with the model returned by
     * Upgrader.checkSource.
     */
    private UpgradeModel upgradeModel;
    private final View.OnClickListener upgradeClickListener;
    /**
     * Download callbacks. The progress values are the current and total byte counts, as
     * ProgressUpdater's constructor reads them.
     */
    private final UpgradeProgress<Void> downloadProgress;
    private final View.OnClickListener installClickListener;
    /**
     * Install callbacks, passed to every Upgrader.install call in this class.
     */
    private final UpgradeProgress<Void> installProgress;
    /**
     * Time of the last back press that showed the exit hint. It is zero until then, so the first
     * press always falls outside the window.
     */
    private long lastBackPressTime;

    public UpgradeDialog(@NonNull Activity activity, UpgradeModel model) {
        // The dialog can be cancelled only when the upgrade is not compulsory. Width and layout
        // come from resources looked up by name.
        super(activity, new Params()
                .setCancelable2(!model.isCompel())
                .setWidthRes(ResourceUtils
                        .getDimenId("m4399_dialog_width_medium"))
                .setLayoutRes(ResourceUtils
                        .getLayoutId("m4399_ope_upgrade_dialog_native")));
        upgradeClickListener = new UpgradeClickListener(this);
        downloadProgress = new UpgradeProgress<Void>() {
            private ProgressUpdater progressUpdater;

            @Override
            public void onStart() {
                // Hides the info block once the download reports that it has begun.
                setVisibleOrInvisible(ResourceUtils
                        .getIdByName("m4399_ope_upd_ll_container_info"), false);
            }

            @Override
            public void onProgress(long... progress) {
                // Initialize progress updater
                if (progressUpdater == null) {
                    // Created once, on the first callback, with the bytes already present and the
                    // total. schedule starts its own refresh loop, so later callbacks only store
                    // the new byte count.
                    progressUpdater = new ProgressUpdater(progress[0], progress[1]);
                    progressUpdater.schedule();
                }

                progressUpdater.setProgress(progress[0]);
            }

            @Override
            public void onFinished(int code, String message, Void extra) {
                // Zero and -1 both count as success and lead to an InstallState that installs by
                // itself after a delay.
                if (code == 0 || code == -1) {
                    applyState(new InstallState(true));
                } else {
                    // On failure the spinner gives way to the positive button again, which is
                    // relabelled as retry.
                    showProgress(false);
                    ActivityUtils.showToast(message);

                    // canRetry holds while the count is 0 to 5, so up to six retries reuse the
                    // original download listener, including its mobile-data check. After that the
                    // button only shows a limit toast.
                    if (retryCounter.canRetry()) {
                        retryCounter.increment();
                        setButton(ResourceUtils
                                .getStringId("m4399_action_retry"), upgradeClickListener);
                    } else {
                        setButton(ResourceUtils
                                .getStringId("m4399_action_retry"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityUtils.showToastRes(ResourceUtils
                                        .getStringId("m4399_ope_upd_retry_exceed"));
                            }
                        });
                    }
                }
            }
        };
        // Install button used when the install flow reports state 5 and after a failed install.
        installClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Upgrader.install(upgradeModel, installProgress);
            }
        };
        installProgress = new UpgradeProgress<Void>() {
            @Override
            public void onStart() {
                // Shows the preparing hint as soon as installation begins.
                setTextRes(ResourceUtils
                        .getIdByName("m4399_ope_upd_tv_state"), ResourceUtils
                        .getStringId("m4399_ope_upd_install_state_preparing"));
            }

            @Override
            public void onProgress(long... progress) {
                // In this callback progress[0] carries a state code rather than a byte count.
                long state = progress[0];
                // 4: merging patch, 5: ready to install
                if (state == 4L) {

                    setTextRes(ResourceUtils
                            .getIdByName("m4399_ope_upd_tv_state"), ResourceUtils
                            .getStringId("m4399_ope_upd_state_merge"));
                } else if (state == 5L) {

                    // State 5 hides the spinner and clears the hint, so the user can start
                    // installation with the button.
                    showProgress(false);

                    // Remove hint
                    setText(ResourceUtils
                            .getIdByName("m4399_ope_upd_tv_state"), "");
                    setButton(ResourceUtils
                            .getStringId("m4399_ope_upd_install_now"), installClickListener);
                }
            }

            @Override
            public void onFinished(int state, String message, Void extra) {
                // Any non-zero state is a failure, and its message is toasted first.
                if (state != 0) {

                    ActivityUtils.showToast(message);

                    // Install failed
                    if (retryCounter.canRetry()) {

                        // The counter is only read here and never incremented, so install failures
                        // alone never use it up. Once the download retries have used it up, this
                        // branch is skipped and the button is not restored.
                        showProgress(false);

                        setButton(ResourceUtils
                                .getStringId("m4399_ope_upd_install_now"), installClickListener);
                    }
                }
            }
        };

        // The owner activity is read back by the mobile-data warning dialog and by the game box
        // launcher.
        setOwnerActivity(activity);
        // Assigned last, because the listeners above read upgradeModel only when they run, not at
        // construction.
        upgradeModel = model;
    }

    /**
     * Re-enables the shared positive button and swaps its label and listener, so each state
     * controls what the button does until the next call.
     */
    private void setButton(int resId, View.OnClickListener clickListener) {
        TextView button = (TextView) findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"));
        button.setEnabled(true);
        button.setText(resId);
        button.setOnClickListener(clickListener);
    }

    /**
     * Called directly on non-mobile networks or after the mobile-data confirmation. The progress
     * block and spinner are shown after the download request is made.
     */
    final void startDownload() {
        StatReporter.report(68);

        Upgrader.download(upgradeModel, downloadProgress);
        setVisibleOrInvisible(ResourceUtils
                .getIdByName("m4399_ope_upd_ll_container_progress"), true);
        showProgress(true);
    }

    private void showProgress(boolean show) {
        // Within this method the spinner and the positive button are never visible together:
        // showing one hides the other.
        setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_id_tv_positive"), !show);

        ImageView progressImageView = (ImageView) findViewById(ResourceUtils.getIdByName("m4399_id_iv_cpb"));
        if (show) {
            ProgressAnimator.start(progressImageView);
            setVisibleOrInvisible(ResourceUtils
                    .getIdByName("m4399_id_iv_cpb"), true);
        } else {
            setVisibleOrInvisible(ResourceUtils
                    .getIdByName("m4399_id_iv_cpb"), false);
            // Clears the image's drawable when it is hidden. onWindowFocusChanged restarts the
            // animator only while the image is visible.
            progressImageView.setImageDrawable(null);
        }
    }

    /**
     * Single switch point for the UI states; each state rewrites the views itself.
     */
    private void applyState(UpgradeState state) {
        state.apply();
    }

    /**
     * Formats with the device's default locale, so the decimal separator follows the user's
     * settings, for example 1.5 or 1,5.
     */
    private String format(String fmt, Object... args) {
        return String.format(Locale.getDefault(), fmt, args);
    }

    @Override
    protected void initData() {
        // Touching outside never dismisses the dialog, even for optional upgrades.
        setCanceledOnTouchOutside(false);

        // The positive button stub is always inflated. The negative button and the divider are
        // inflated only when the upgrade is optional.
        inflateStub(ResourceUtils.getIdByName("m4399_id_stub_positive_container"));

        if (!upgradeModel.isCompel()) {
            inflateStub(ResourceUtils.getIdByName("m4399_id_stub_negative_container"));

            inflateStub(ResourceUtils.getIdByName("m4399_id_stub_vertical_divider"));

            final TextView cancelBtn = (TextView) findViewById(ResourceUtils.getIdByName("m4399_id_tv_negative"));
            cancelBtn.setText(ResourceUtils.getStringId("m4399_ope_upd_action_next_time"));

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The next-time button only closes the dialog.
                    UpgradeDialog.this.dismiss();
                }
            });
        } else {
            // Change positive background to blue
            View positiveBtn = findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"));

            // A single button gets its own background because no negative button sits beside it.
            positiveBtn.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    @Override
    protected void initView() {
        // Setup box upgrade
        View boxUpgradeView = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_box_upgrade"));
        // The game box entry is shown only when the server config enabled it.
        boxUpgradeView.setVisibility(upgradeModel.gameBoxButtonVisibility() ? View.VISIBLE : View.GONE);
        boxUpgradeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DujiaStats.reportEvent(DujiaStats.UPDATE_YXH_LABEL);

                StatReporter.report(68);

                // Reports two stats, then opens the game detail through GameBoxLauncher on the UI
                // thread with the owner activity.
                new GameBoxLauncher().withGameDetail().showOnUiThread(getOwnerActivity());
            }
        });

        // Show upgrade message
        TextView textView = (TextView) findViewById(ResourceUtils
                .getIdByName("m4399_ope_upd_tv_message"));
        // HTML collapses raw line breaks, so each CRLF pair becomes a br tag before Html.fromHtml
        // parses the message. A lone newline is not replaced.
        textView.setText(Html.fromHtml(upgradeModel.upgradeMsg()
                .replaceAll("\r\n", "<br/>")));

        // Lets a long changelog scroll inside the fixed text view.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Show update time
        TextView timeView = (TextView) findViewById(ResourceUtils
                .getIdByName("m4399_ope_upd_tv_time"));

        // dateline is in milliseconds because UpgradeModel.parse multiplies the server's seconds
        // by 1000. It is shown as a date only, in the default locale.
        String updateDate = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault()).format(new Date(upgradeModel.dateline()));
        timeView.setText(ResourceUtils
                .getFormattedString(ResourceUtils.getStringId("m4399_ope_upd_time"), updateDate));

        // When opening dialog, check source firstly.
        applyState(new CheckState());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On a focus change this restarts a visible spinner and reapplies the downloaded hint.
        super.onWindowFocusChanged(hasFocus);

        ImageView progressImageView = (ImageView) findViewById(ResourceUtils
                .getIdByName("m4399_id_iv_cpb"));

        // Only a visible spinner is restarted; a hidden one stays stopped.
        if (progressImageView != null && progressImageView.getVisibility() == View.VISIBLE) {
            ProgressAnimator.start(progressImageView);
        }

        // Restore the downloaded hint once the install state has been reached.
        if (downloadStarted) {
            // Because downloadStarted is static, this rewrite also runs in a later dialog once any
            // earlier one reached InstallState. It overwrites whatever hint the current state set.
            int primaryColor = ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_ope_color_primary"));

            // Example: an upgradeSize of 15728640 bytes divided by 1048576 gives 15.0M.
            String apkSize = format("%.1fM", upgradeModel.upgradeSize() / (1024f * 1024f));

            setText(ResourceUtils.getIdByName("m4399_ope_upd_tv_state"),
                    StringUtils.getStyledText(ResourceUtils.getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                            new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(primaryColor)}),
                            new Pair<CharSequence, CharacterStyle[]>(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_upd_fmt_downloaded")), new CharacterStyle[]{new ForegroundColorSpan(primaryColor)})));
        }
    }

    @Override
    public void onBackPressed() {
        // Optional upgrades use the normal Back behaviour, which cancels the dialog.
        if (upgradeModel.isCompel()) {
            long nowMs = System.currentTimeMillis();
            // Example: a press at 0 ms shows the hint. A second press at 1500 ms exits, while one
            // at 2500 ms shows the hint again and restarts the window.
            if (nowMs - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                // The dialog is dismissed before the session's activity is passed to
                // AppUtils.exitApp.
                dismiss();

                //noinspection ConstantConditions
                AppUtils.exitApp(OperateSession.getInstance().getActivity());
            } else {
                ActivityUtils.showToastRes(ResourceUtils
                        .getStringId("m4399_ope_upd_force_hint"));
                // Only a press that shows the hint updates the timestamp, so exiting always takes
                // two presses within 2000 ms.
                lastBackPressTime = nowMs;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each implementation rewrites the title, state text, containers and positive button for one
     * step.
     */
    private interface UpgradeState {
        void apply();
    }

    /**
     * Samples the latest byte count every 600 ms on the speed view's message queue and redraws
     * speed, size and progress bar from it. setProgress only stores the count; the loop does all
     * the drawing.
     */
    private class ProgressUpdater {
        public static final int REFRESH_INTERVAL_MS = 600;
        private final TextView speedView;
        private final TextView sizeView;
        private final ProgressBar progressBar;
        /**
         * Kept as a float so that currentBytes / totalSize is a float division for the percentage.
         */
        private final float totalSize;
        /**
         * Byte count at the previous tick. Speed is the difference to currentBytes over one
         * interval.
         */
        private long lastBytes;
        private long currentBytes;

        public ProgressUpdater(long initBytes, float total) {
            totalSize = total;
            // Prepare views
            speedView = (TextView) findViewById(ResourceUtils.getIdByName("m4399_ope_upd_tv_speed"));
            sizeView = (TextView) findViewById(ResourceUtils.getIdByName("m4399_ope_upd_tv_completed_size"));
            progressBar = (ProgressBar) findViewById(ResourceUtils.getIdByName("m4399_ope_upd_progress"));

            lastBytes = initBytes;
            currentBytes = initBytes;
        }

        private void updateViews() {
            speedView.setText(formatSpeed());
            sizeView.setText(format("%.1fM / %.1fM",
                    currentBytes / (1024f * 1024f),
                    totalSize / (1024f * 1024f)));
            // Example: 5242880 of 20971520 bytes gives 0.25, so the bar shows 25.
            progressBar.setProgress((int) ((currentBytes / totalSize) * 100));
        }

        private String formatSpeed() {
            // 600 ms as seconds times 1024 gives 614.4, so dividing one tick's byte delta by it
            // yields KB per second.
            float KILO = (float) REFRESH_INTERVAL_MS / 1000 * 1024;
            float speed = (currentBytes - lastBytes) / KILO;
            String text;
            // Example: a delta of 1228800 bytes gives 2000 KB/S, which is at least 1024, so it is
            // shown as 2.0 M/S.
            if (speed < 1024) {
                text = format("%.1f KB/S", speed);
            } else {
                text = format("%.1f M/S", speed / 1024);
            }
            return text;
        }

        void schedule() {
            // The first run is posted with no delay, and each run reposts itself after
            // REFRESH_INTERVAL_MS.
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateViews();

                    // Must follow updateViews, so the speed just shown used the previous tick's
                    // byte count.
                    lastBytes = currentBytes;

                    // The loop stops only when currentBytes reaches totalSize.
                    if (currentBytes < totalSize) {
                        speedView.postDelayed(this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        void setProgress(long progress) {
            // Called from onProgress; the views pick up the value at the next tick.
            currentBytes = progress;
        }
    }

    private class CheckState implements UpgradeState {
        @Override
        public void apply() {
            // Shows the info block with an empty hint and hides the progress block, resetting
            // whatever a previous state left.
            setVisibleOrInvisible(ResourceUtils
                    .getIdByName("m4399_ope_upd_ll_container_info"), true);
            setText(ResourceUtils
                    .getIdByName("m4399_ope_upd_tv_state"), "");
            setVisibleOrInvisible(ResourceUtils
                    .getIdByName("m4399_ope_upd_ll_container_progress"), false);

            setTitle(ResourceUtils
                    .getFormattedString(ResourceUtils
                            .getStringId("m4399_ope_upd_title"), upgradeModel.apkVersionName()));

            // The upgrade-now button starts a source check, not a download.
            setButton(ResourceUtils
                    .getStringId("m4399_ope_upd_now"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkUpgrade();
                }
            });
        }

        private void checkUpgrade() {
            // Result codes: 10501 and 610 are only logged, 200 moves on, and any other code offers
            // a retry.
            Upgrader.checkSource(new UpgradeProgress<UpgradeInfo>() {
                @Override
                public void onStart() {
                    showProgress(true);

                    setTextRes(ResourceUtils
                            .getIdByName("m4399_ope_upd_tv_state"), ResourceUtils
                            .getStringId("m4399_ope_upd_check_state"));
                }

                @Override
                public void onFinished(int state, String message, UpgradeInfo upgradeInfo) {
                    // These two codes log the message and leave the views as they are.
                    if (state == 10501 || state == 610) {
                        // Errors.
                        Logger.wtfFormat(message);
                    } else {
                        if (state == 200) {
                            // The check returns a fresh model. It replaces the one the dialog was
                            // built with and is used by all later steps.
                            upgradeModel = (UpgradeModel) upgradeInfo;

                            // A prepared local file skips the download and shows a manual install
                            // button.
                            if (upgradeModel.havePreparedFile()) {
                                applyState(new InstallState(false));
                            } else {
                                applyState(new DownloadState());
                            }
                        } else {
                            ActivityUtils.showToast(message);

                            // Only the label changes. The button keeps its listener, so pressing
                            // it runs checkUpgrade again.
                            setTextRes(ResourceUtils.getIdByName("m4399_id_tv_positive"), ResourceUtils.getStringId("m4399_action_retry"));

                            // Restore status.
                            showProgress(false);
                        }
                    }
                }
            });
        }
    }

    private class DownloadState implements UpgradeState {
        @Override
        public void apply() {
            // Resets to the info view, sets the size hint and offers a download button wired to
            // UpgradeClickListener, which checks for mobile data first.
            setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_upd_ll_container_progress"), false);

            setTitle(ResourceUtils.getFormattedString(ResourceUtils.getStringId("m4399_ope_upd_title"), upgradeModel.apkVersionName()));

            ((TextView) findViewById(ResourceUtils.getIdByName("m4399_ope_upd_tv_state")))
                    .setText(buildSizeText());

            showProgress(false);
            setButton(ResourceUtils.getStringId("m4399_ope_upd_action_download"), upgradeClickListener);
        }

        private CharSequence buildSizeText() {
            // Example: an apkSizeByte of 31457280 gives 30.0M.
            String apkSize = format("%.1fM", upgradeModel.apkSizeByte() / (1024f * 1024f));
            int primaryColor = ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_ope_color_primary"));

            CharSequence styledText;
            // A patch shows its own size highlighted, next to the full size struck through.
            if (upgradeModel.isPatchUpgrade()) {
                String patchSize = format("%.1fM", upgradeModel.patchSizeByte() / (1024f * 1024f));
                styledText = StringUtils.getStyledText(ResourceUtils.getStringId("m4399_ope_upd_fmt_patch_size"),
                        new Pair<CharSequence, CharacterStyle[]>(patchSize, new CharacterStyle[]{new ForegroundColorSpan(primaryColor)}),
                        new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(primaryColor), new StrikethroughSpan()}));
            } else {
                styledText = StringUtils.getStyledText(ResourceUtils.getStringId("m4399_ope_upd_fmt_apk_size"),
                        new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{new ForegroundColorSpan(primaryColor)}));
            }
            return styledText;
        }
    }

    private class InstallState implements UpgradeState {
        /**
         * True after a finished download; false when the check found a prepared file.
         */
        private final boolean autoInstall;

        public InstallState(boolean autoInstall) {
            this.autoInstall = autoInstall;
            // Set at construction, before apply, and never reset; onWindowFocusChanged reads it.
            UpgradeDialog.downloadStarted = true;
        }

        @Override
        public void apply() {
            setTitle(ResourceUtils
                    .getFormattedString(ResourceUtils
                            .getStringId("m4399_ope_upd_install_title"), upgradeModel.apkVersionName()));

            setVisibleOrInvisible(ResourceUtils
                    .getIdByName("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResourceUtils
                    .getIdByName("m4399_ope_upd_ll_container_progress"), false);

            TextView stateTv = (TextView) findViewById(ResourceUtils
                    .getIdByName("m4399_ope_upd_tv_state"));
            // Here the size comes from upgradeSize, not from apkSizeByte as in DownloadState.
            String fullSize = format("%.1fM", upgradeModel.upgradeSize() / (1024f * 1024f));
            int primaryColor = ResourceUtils
                    .getColor2(ResourceUtils.getColorId("m4399_ope_color_primary"));

            stateTv.setText(StringUtils
                    .getStyledText(ResourceUtils.getStringId("m4399_ope_upd_fmt_apk_size_downloaded"),
                            new Pair<CharSequence, CharacterStyle[]>(fullSize, new CharacterStyle[]{new ForegroundColorSpan(primaryColor)}),
                            new Pair<CharSequence, CharacterStyle[]>(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_upd_fmt_downloaded")), new CharacterStyle[]{new ForegroundColorSpan(primaryColor)})));

            // Auto-install waits 1000 ms on the main looper before calling Upgrader.install.
            // Manual mode hides the spinner and offers an install button.
            if (autoInstall) {
                // Install after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Upgrader.install(upgradeModel, installProgress);
                    }
                }, 1000);
            } else {
                showProgress(false);

                // Setup install button
                setButton(ResourceUtils.getStringId("m4399_ope_upd_install_now"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Upgrader.install(upgradeModel, installProgress);
                    }
                });
            }
        }
    }

    private static class RetryCounter {
        /**
         * Because canRetry uses <=, counts 0 through 5 allow a retry, which is six retries in all.
         */
        private static final int MAX_RETRY = 5;
        private int retryCount;

        public boolean canRetry() {
            return retryCount <= MAX_RETRY;
        }


        public void increment() {
            ++retryCount;
        }
    }
}
