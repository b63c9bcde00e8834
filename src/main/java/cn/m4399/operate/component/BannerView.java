/*
 * Builds a floating banner from a caller-supplied view and attaches it to the current session
 * activity's window as a non-focusable panel, with at most one banner on screen at a time. The
 * static shown flag is shared by all instances: show attaches only when it is clear, and otherwise
 * puts the banner in the shared BannerQueue. dismiss removes the view, clears the flag and shows
 * the next queued banner, so banners appear one after another. setView must come before the
 * countdown setters, which look up child views without a null check.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

public class BannerView {

    private final WindowManager.LayoutParams params;
    /**
     * True while this instance's view is attached; dismiss does nothing when it is false, so the
     * countdown and the click handler can both call it.
     */
    private boolean attached;
    /**
     * Set by showDelayed; it keeps a zero x offset from being replaced by the default margin, and
     * makes a banner taken from the queue close itself five seconds after it appears.
     */
    private boolean delayedClose;
    private View bannerView;
    private WindowManager windowManager;
    /**
     * Shared by all instances: true while any banner is attached, which sends further show calls
     * to the queue.
     */
    private static boolean shown;
    private static boolean alignLeft;
    private static final long DELAY_UNIT_MS = 1000;
    public final static String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";
    public final static int MAX_CLOSE_COUNT = 3;


    /**
     * Defaults to a wrap-content window in the top end corner with the banner animation style;
     * show fills in type, flags, token and position.
     */
    private BannerView() {
        params = new WindowManager.LayoutParams();
        params.width = (WindowManager.LayoutParams.WRAP_CONTENT);
        params.height = (WindowManager.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.END;
        params.windowAnimations = ResourceUtils.getStyleId("m4399AnimBanner");
    }

    public static BannerView create() {
        return new BannerView();
    }

    /**
     * Slides the window in from the left by moving x one eighth of staticLeft every 20 ms, after a
     * first 10 ms delay, and re-lays out the view at each step.
     */
    private void slide(final int staticLeft, final int orgLeft) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                final int step = 8;
                // Example: staticLeft 320 and a start of -320 move x by 40 per frame; the eighth
                // step reaches 0, which is not below -1, so x snaps to orgLeft and the loop stops.
                params.x += staticLeft / step;
                params.x = params.x < -1 ? params.x : orgLeft;

                try {
                    windowManager.updateViewLayout(bannerView, params);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (params.x < -1) {
                    handler.postDelayed(this, 20);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        }, 10);
    }

    public BannerView setView(View view) {
        bannerView = view;
        return this;
    }

    public BannerView setWindowAnimations(int windowAnimations) {
        params.windowAnimations = windowAnimations;
        return this;
    }

    public BannerView setGravity(int gravity) {
        params.gravity = gravity;
        return this;
    }

    public BannerView setWidth(int width) {
        params.width = width;
        return this;
    }

    public BannerView setX(int x) {
        params.x = x;
        return this;
    }

    public BannerView setPositiveAction(View.OnClickListener listener) {
        return setActionListener(
                ResourceUtils.getIdByName("m4399_ope_id_banner_action_positive"),
                listener);
    }

    public void setPositiveAction(Spanned spanned, View.OnClickListener listener) {
        if (bannerView != null) {
            TextView button = bannerView.findViewById(ResourceUtils.getIdByName(
                    "m4399_ope_id_banner_action_positive"));
            if (button == null) {
                return;
            }
            if (!TextUtils.isEmpty(spanned)) {
                button.setText(spanned);
            }
            button.setOnClickListener(listener);
        }
    }

    /**
     * The seconds value is divided by DELAY_UNIT_MS, so it is read as milliseconds and the format
     * receives whole seconds as a long.
     */
    public BannerView setNegativeCountdown(final String format, final long seconds) {
        final TextView negative = bannerView.findViewById(
                ResourceUtils.getIdByName("m4399_ope_id_banner_action_negative"));
        if (negative == null) {
            return this;
        }

        if (seconds > 0) {
            // Example: 5000 shows 5 at once, then 4, 3, 2 and 1 one second apart; the tick after 1
            // schedules dismiss one second later. A value under 1000 gives 0, so the tick changes
            // nothing and the banner does not close on its own.
            negative.setText(Html.fromHtml(String.format(format, seconds / DELAY_UNIT_MS)));

            final Runnable tick = new Runnable() {
                long remaining = seconds / DELAY_UNIT_MS;

                @Override
                public void run() {
                    if (remaining > 1) {
                        negative.setText(Html.fromHtml(String.format(format, --remaining)));
                        negative.postDelayed(this, DELAY_UNIT_MS);
                    } else if (remaining == 1) {
                        negative.removeCallbacks(this);
                        dismissDelayed(DELAY_UNIT_MS);
                    }
                }
            };

            negative.postDelayed(tick, DELAY_UNIT_MS);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    negative.removeCallbacks(tick);
                    dismiss();
                }
            });
        } else {
            negative.setText(format);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        return this;
    }

    /**
     * Uses the same tick scheme as setNegativeCountdown, but with the close-count string resource;
     * seconds is again divided by 1000.
     */
    public BannerView setCloseCountdown(final long seconds, final boolean countClose) {
        final TextView negative = bannerView.findViewById(
                ResourceUtils.getIdByName("m4399_ope_id_banner_action_negative"));
        if (negative == null) return this;

        negative.setText(ResourceUtils.getFormattedString(
                ResourceUtils.getStringId("m4399_ope_close_count"),
                seconds / DELAY_UNIT_MS));

        final Runnable tick = new Runnable() {
            long remaining = seconds / DELAY_UNIT_MS;

            @Override
            public void run() {
                if (remaining > 1) {
                    negative.setText(ResourceUtils.getFormattedString(
                            ResourceUtils.getStringId("m4399_ope_close_count"),
                            --remaining));
                    negative.postDelayed(this, DELAY_UNIT_MS);
                } else if (remaining == 1) {
                    negative.removeCallbacks(this);
                    dismissDelayed(DELAY_UNIT_MS);
                }
            }
        };

        negative.postDelayed(tick, DELAY_UNIT_MS);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With countClose set, a manual close adds one to the stored counter, which stops
                // growing at MAX_CLOSE_COUNT; closes caused by the countdown are never counted.
                if (countClose && Preferences.getInt(
                        CLOSE_COUNTER_KEY, 0) < MAX_CLOSE_COUNT) {
                    Preferences.putInt3(CLOSE_COUNTER_KEY, Preferences.getInt(
                            CLOSE_COUNTER_KEY, 0) + 1);
                }
                negative.removeCallbacks(tick);
                dismiss();
            }
        });

        return this;
    }

    public BannerView setActionListener(int id, View.OnClickListener listener) {
        if (bannerView != null) {
            View button = bannerView.findViewById(id);
            if (button != null) {
                button.setOnClickListener(listener);
            }
        }
        return this;
    }

    /**
     * Attaches the banner if none is showing and queues it otherwise; a null view or a dead
     * activity returns without showing or queueing, and any exception is printed and swallowed.
     */
    public BannerView show(boolean alignLeft) {
        try {
            // Stored before any check, so even a rejected or queued call changes the alignment
            // that dismiss later passes to the next banner.
            BannerView.alignLeft = alignLeft;

            Activity activity = OperateSession.getInstance().getActivity();
            if (bannerView == null) return this;

            if (!PackageUtils.isActivityAlive(activity)) return this;

            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // Show the banner
            if (!shown) {
                // Without a window manager nothing is attached, and the banner is neither shown
                // nor queued.
                if (windowManager != null) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    params.format = PixelFormat.TRANSLUCENT;
                    params.token = activity.getWindow().getDecorView().getWindowToken();

                    int windowWith = activity.getResources().getDimensionPixelOffset(
                            ResourceUtils.getDimenId("m4399_ope_banner_width"));
                    // A zero x means no caller offset; it becomes the left margin unless
                    // showDelayed marked this banner.
                    if (0 == params.x && !delayedClose) {
                        params.x = activity.getResources().getDimensionPixelOffset(
                                ResourceUtils.getDimenId("m4399_ope_banner_margin_left"));
                    }
                    int orgLeft = params.x;
                    if (BannerView.alignLeft) {
                        params.x = -windowWith;
                    }
                    params.y = activity.getResources().getDimensionPixelOffset(
                            ResourceUtils.getDimenId("m4399_ope_banner_margin_left"));

                    // In portrait, moves the banner below the status bar when NotchHelper reports
                    // a height, or on one listed device model.
                    if (OperateCenter.getInstance().getConfig().isPortrait()) {
                        if (NotchHelper.getStatusBarHeight() != 0) {
                            params.y += NotchHelper.readStatusBarHeight(activity);
                        } else if (DeviceInfo.MODEL.equals("ZTE A7000")) {
                            params.y += NotchHelper.readStatusBarHeight(activity);
                        }
                    }
                    params.setTitle("BannerNotification:" + System.currentTimeMillis());

                    windowManager.addView(bannerView, params);

                    if (BannerView.alignLeft) {
                        slide(windowWith, orgLeft);
                    }

                    // Set only after addView succeeds; if addView throws, both flags stay false.
                    shown = true;
                    attached = true;
                }

                return this;
            }

            // If a banner is displayed, add to queue.
            BannerQueue.getInstance().enqueue(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Shows the banner on the main looper after delayMillis, always without left alignment, and
     * marks it delayedClose.
     */
    public BannerView showDelayed(long delayMillis) {
        delayedClose = true;
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, delayMillis);
        return this;
    }

    public BannerView dismiss() {
        if (!attached) return this;

        if (windowManager != null && bannerView != null) {
            try {
                windowManager.removeView(bannerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even if removeView failed, so the next queued banner can still be attached.
        shown = false;
        attached = false;

        // Shows the oldest queued banner; if showDelayed marked it, it is dismissed five seconds
        // later, provided it is still attached then.
        final BannerView next = BannerQueue.getInstance().dequeue();
        if (next != null) {
            next.show(alignLeft);
            if (next.delayedClose) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                    @Override
                    public void run() {
                        if (next.attached) {
                            next.dismiss();
                        }
                    }
                }, 5 * 1000);
            }
        }
        return this;
    }

    public BannerView dismissDelayed(long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delayMillis);
        return this;
    }

    /**
     * Empties the queue first so that the following dismiss finds no next banner to show.
     */
    public void clearAll() {
        BannerQueue.getInstance().clear();
        dismiss();
    }
}
