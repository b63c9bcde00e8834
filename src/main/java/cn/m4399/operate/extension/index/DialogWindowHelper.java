/*
 * Sizes and wires a side panel UI that is shown either in a Dialog or in an Activity, using screen
 * shares computed by getDimension, and ties every close gesture to a set of three broadcasts. The
 * layout methods look up views by resource name and size them for portrait (a bottom panel sized
 * by height) or landscape (a panel offset from the left edge). The listeners they attach call
 * sendCloseBroadcasts. A host registers a receiver for one of the three actions with
 * registerCloseReceiver, which dismisses the dialog or finishes the activity, and later passes
 * that same receiver to unregisterCloseReceiver. getDimension caches its base width and height
 * once they are measured, so later sizes derive from that first measurement.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResourceUtils;

public class DialogWindowHelper {

    /**
     * Each action has the game key appended, so a receiver only matches the close broadcasts built
     * for the same game key. These initializers read OperateCenter's config when the class loads,
     * so that config must exist before any method here is first used.
     */
    private static final String userCenterCloseAction = "new.handler.close.user.center"
            + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String personalCenterCloseAction = "new.handler.close.personal.center"
            + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String viceCloseAction = "new.handler.close.vice"
            + OperateCenter.getInstance().getConfig().getGameKey();

    /**
     * Time of the most recent ACTION_DOWN on either parent view. Being static, it is shared by
     * both touch listeners and by every dialog set up here.
     */
    private static long lastTouchTime;

    /**
     * Sizes the main and placeholder containers of an inflated dialog and turns a quick tap on
     * either parent view into a close. All six looked-up views must exist in the layout, because
     * none is null-checked.
     */
    public static void layoutDialogViews(final Dialog dialog) {
        View container =
                dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_id_container"));
        View closeIv =
                dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_close"));

        View containerForPlaceholder =
                dialog.findViewById(
                        ResourceUtils.getIdByName("m4399_ope_id_placeholder_container"));
        View closeIvForPlaceholder =
                dialog.findViewById(
                        ResourceUtils.getIdByName("m4399_ope_id_iv_placeholder_close"));

        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();

        Window window = dialog.getWindow();
        // In landscape the container is as wide as the left margin from getDimension plus 16 dp
        // and takes the full height. In portrait it takes the full width, and its height is 13/16
        // of the base height plus 20 dp. The placeholder container below gets the same size.
        RelativeLayout.LayoutParams llp1 =
                (RelativeLayout.LayoutParams) (container.getLayoutParams());
        llp1.width =
                (isPortrait)
                        ? RelativeLayout.LayoutParams.MATCH_PARENT
                        : getDimension(window, "left") + ResourceUtils.dpToPx(32 / 2.0F);
        llp1.height =
                (isPortrait)
                        ? getDimension(window, "height") + ResourceUtils.dpToPx(40 / 2.0F)
                        : RelativeLayout.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(llp1);

        RelativeLayout.LayoutParams llp2 =
                (RelativeLayout.LayoutParams) (containerForPlaceholder.getLayoutParams());
        llp2.width =
                (isPortrait)
                        ? RelativeLayout.LayoutParams.MATCH_PARENT
                        : getDimension(window, "left") + ResourceUtils.dpToPx(32 / 2.0F);
        llp2.height =
                (isPortrait)
                        ? getDimension(window, "height") + ResourceUtils.dpToPx(40 / 2.0F)
                        : RelativeLayout.LayoutParams.MATCH_PARENT;
        containerForPlaceholder.setLayoutParams(llp2);

        View parent =
                dialog.findViewById(
                        ResourceUtils.getIdByName("m4399_ope_id_parent"));
        parent.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A DOWN followed by an UP within 200 ms counts as a tap and closes the
                        // panels. For example, DOWN at 1000 and UP at 1150 closes, while UP at
                        // 1250 does not. Returning false lets the event continue to the view's own
                        // touch handling.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                lastTouchTime = System.currentTimeMillis();
                                break;
                            case MotionEvent.ACTION_UP:
                                long now = System.currentTimeMillis();
                                if (now - lastTouchTime < 200) {
                                    DialogWindowHelper.sendCloseBroadcasts(
                                            dialog.getOwnerActivity());
                                }
                                break;
                        }
                        return false;
                    }
                });

        View parentForContainer =
                dialog.findViewById(
                        ResourceUtils.getIdByName("m4399_ope_id_placeholder_parent"));
        parentForContainer.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                lastTouchTime = System.currentTimeMillis();
                                break;
                            case MotionEvent.ACTION_UP:
                                long now = System.currentTimeMillis();
                                if (now - lastTouchTime < 200) {
                                    DialogWindowHelper.sendCloseBroadcasts(
                                            dialog.getOwnerActivity());
                                }
                                break;
                        }
                        return false;
                    }
                });

        // area of close press
        ViewGroup.LayoutParams lp = closeIvForPlaceholder.getLayoutParams();
        // The close hit area is 64 by 20 dp in portrait and 16 by 48 dp in landscape. The one
        // LayoutParams object taken from the placeholder close view is set on both close views, so
        // a later change to it affects both.
        lp.width =
                ResourceUtils.dpToPx(
                        isPortrait ? 128 / 2.0F : 32 / 2.0F);
        lp.height = ResourceUtils.dpToPx(isPortrait ? 40 / 2.0F : 96 / 2.0F);
        closeIv.setLayoutParams(lp);
        closeIvForPlaceholder.setLayoutParams(lp);
    }

    /**
     * Positions the dialog's own window and wires click-to-close; it does nothing when the dialog
     * has no window. FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind
     * it, and FLAG_WATCH_OUTSIDE_TOUCH still reports them to this window as ACTION_OUTSIDE.
     */
    @SuppressLint("RtlHardcoded")
    public static void configureDialogWindow(
            final Dialog dialog,
            boolean isSystemOverlay,
            final boolean shouldShowCloseBtn) {
        final Window window = dialog.getWindow();

        if (window == null) return;
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        WindowManager.LayoutParams wl = window.getAttributes();
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Portrait anchors the window to the bottom with x equal to 0. Landscape anchors it to the
        // left and shifts it by the left margin, for example x = 660 when the base width is 1920.
        // On API 26 and above, a window that is not a system overlay gets an extra 0.5 dp of
        // width.
        wl.gravity = isPortrait ? Gravity.BOTTOM : Gravity.LEFT;
        wl.x = getDimension(dialog.getWindow(), "left");
        wl.width = (isPortrait)
                ? RelativeLayout.LayoutParams.MATCH_PARENT
                : getDimension(dialog.getWindow(), "viceWidth")
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isSystemOverlay ? ResourceUtils.dpToPx(0.5F) : 0);
        wl.height = (isPortrait)
                ? getDimension(dialog.getWindow(), "height") + ResourceUtils.dpToPx(40 / 2.0F)
                : RelativeLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);

        // close
        final View closeIv =
                dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_close"));

        View closeIvForPlaceholder = dialog
                .findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_placeholder_close"));

        // area of close press
        ViewGroup.LayoutParams lp = closeIvForPlaceholder.getLayoutParams();
        lp.width =
                ResourceUtils.dpToPx(
                        isPortrait ? 128 / 2.0F : 32 / 2.0F);
        lp.height = ResourceUtils.dpToPx(isPortrait ? 40 / 2.0F : 96 / 2.0F);
        closeIv.setLayoutParams(lp);
        closeIvForPlaceholder.setLayoutParams(lp);

        // A hidden close button is only made fully transparent, so it stays laid out and
        // clickable, and a tap on its area still closes the panels.
        float alpha = shouldShowCloseBtn ? 1.0F : 0.0F;
        closeIv.setAlpha(alpha);
        closeIvForPlaceholder.setAlpha(alpha);

        closeIv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogWindowHelper.sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });

        View container =
                dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_id_container"));
        // A click on the container itself also closes the panels.
        container.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogWindowHelper.sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });

        closeIvForPlaceholder.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogWindowHelper.sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                });
    }

    /**
     * Activity counterpart of the dialog setup, which does nothing for a null activity. In
     * portrait the parent view becomes a tap-to-close backdrop and the container gets the 13/16
     * height plus 20 dp. In landscape both containers are instead inset with left and right
     * padding from getDimension.
     */
    public static void layoutActivityViews(final Activity holder) {
        if (holder == null) return;

        View container = holder.findViewById(ResourceUtils.getIdByName("m4399_ope_id_container"));
        View closeIv = holder.findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_close"));

        View containerForPlaceholder =
                holder.findViewById(
                        ResourceUtils.getIdByName("m4399_ope_id_placeholder_container"));
        View closeIvForPlaceholder =
                holder.findViewById(
                        ResourceUtils.getIdByName("m4399_ope_id_iv_placeholder_close"));

        int margin = getDimension(holder.getWindow(), "left");
        int rightMargin = getDimension(holder.getWindow(), "right");
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();

        if (isPortrait) {
            Window window = holder.getWindow();

            View parent =
                    holder.findViewById(ResourceUtils.getIdByName("m4399_ope_id_parent"));
            parent.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogWindowHelper.sendCloseBroadcasts(holder);
                        }
                    });

            WindowManager.LayoutParams wl = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            wl.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            wl.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height =
                    getDimension(window, "height") + ResourceUtils.dpToPx(40 / 2.0F);
            container.setLayoutParams(lp);
        } else {
            // With a base width of 1920 px, this gives 660 px of left padding and 480 px minus 16
            // dp of right padding.
            container.setPadding(margin, 0, rightMargin, 0);
            containerForPlaceholder.setPadding(margin, 0, rightMargin, 0);
        }

        closeIv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogWindowHelper.sendCloseBroadcasts(holder);
                    }
                });

        holder.findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_placeholder_close"))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogWindowHelper.sendCloseBroadcasts(holder);
                            }
                        });

        // The close views get the same hit-area sizes and the same shared LayoutParams object as
        // in the dialog methods.
        ViewGroup.LayoutParams lp = closeIvForPlaceholder.getLayoutParams();
        lp.width =
                ResourceUtils.dpToPx(isPortrait ? 128 / 2.0F : 32 / 2.0F);
        lp.height = ResourceUtils.dpToPx(isPortrait ? 40 / 2.0F : 96 / 2.0F);
        closeIv.setLayoutParams(lp);
        closeIvForPlaceholder.setLayoutParams(lp);
    }

    /**
     * This is null-safe: a layout without the placeholder parent is left untouched. visibility
     * takes the View constants VISIBLE, INVISIBLE or GONE.
     */
    public static void setPlaceholderParentVisibility(final Dialog dialog, int visibility) {
        View placeholderParent = dialog
                .findViewById(ResourceUtils.getIdByName("m4399_ope_id_placeholder_parent"));
        if (placeholderParent != null) {
            placeholderParent.setVisibility(visibility);
        }
    }

    /**
     * topMargin only chooses the visibility. Above 99 the placeholder container is hidden (100
     * gives GONE), and 99 or less shows it. Unlike the method above, this one requires the view to
     * exist.
     */
    public static void setPlaceholderContainerVisibility(final Dialog dialog, int topMargin) {
        View placeholderContainer = dialog
                .findViewById(ResourceUtils.getIdByName("m4399_ope_id_placeholder_container"));
        placeholderContainer.setVisibility(topMargin > 99 ? View.GONE : View.VISIBLE);
    }

    /**
     * Base width and height cached by getDimension; a base width of zero means nothing has been
     * measured yet.
     */
    private static int baseWidth = 0;
    private static int baseHeight = 0;

    /**
     * Returns a pixel size named by side, derived from the visible frame of the session activity's
     * decor view and from the screen height. OperateSession must hold an activity, and an unknown
     * side returns 0. In landscape with base 1920 by 1080 and 16 dp equal to 48 px: left 660,
     * right 432, width 1488, viceWidth 828, mainRight 1212, height 877. Portrait zeroes both
     * margins.
     */
    public static int getDimension(Window window, String side) {
        Activity activity = OperateSession.getInstance().getActivity();
        View contentView = activity.getWindow().getDecorView();
        Rect contentFrame = new Rect();
        contentView.getWindowVisibleDisplayFrame(contentFrame);
        int contentLeft = contentFrame.left;
        int contentRight = contentFrame.right;
        Rect windowFrame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(windowFrame);
        int windowRight = windowFrame.right;
        // Measurement happens only while baseWidth is zero. The window argument is used only on
        // that call and only on API 26, and later size or orientation changes are not picked up.
        if (baseWidth == 0) {
            // below API 28 the width is taken from the left edge of the content frame;
            // API 26 measures the right edge on the given window instead
            baseWidth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? contentRight
                    : Math.abs(Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                            ? windowRight
                            : contentRight) - contentLeft;
            baseHeight = ResourceUtils.getScreenHeight();
        }

        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Landscape gives 11/32 of the base width to the left margin and a quarter of it, less 16
        // dp, to the right margin.
        int margin = isPortrait ? 0 : baseWidth * 11 / 32;
        int rightMargin = isPortrait ? 0 : (baseWidth / 4 - ResourceUtils.dpToPx(32 / 2.0F));

        int result = 0;
        switch (side) {
            case "left":
                result = margin;
                break;
            case "width":
                result = baseWidth - rightMargin;
                break;
            case "right":
                result = rightMargin;
                break;
            case "height":
                result = baseHeight * 13 / 16;
                break;
            case "viceWidth":
                result = baseWidth - margin - rightMargin;
                break;
            case "mainRight":
                result = isPortrait ? 0 : baseWidth - margin - ResourceUtils.dpToPx(32 / 2.0F);
                break;
        }
        return result;
    }

    private static void sendUserCenterCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(userCenterCloseAction));
    }

    public static void sendPersonalCenterCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(personalCenterCloseAction));
    }

    public static void sendViceCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(viceCloseAction));
    }

    /**
     * Sends all three close actions, so every registered panel receiver closes, whichever single
     * action it listens for. sendBroadcast is asynchronous, so this call returns before any
     * receiver runs.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendUserCenterCloseBroadcast(activity);
        sendPersonalCenterCloseBroadcast(activity);
        sendViceCloseBroadcast(activity);
    }

    /**
     * Registers, on the activity, a receiver for one close action, named as in buildCloseFilter.
     * On receipt it dismisses the dialog, or finishes the activity when the dialog is null; any
     * throwable from that is printed and swallowed. Keep the returned receiver to pass to
     * unregisterCloseReceiver.
     */
    public static BroadcastReceiver registerCloseReceiver(
            final Activity activity, final Dialog dialog, final String action) {
        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (dialog == null) {
                                activity.finish();
                            } else {
                                dialog.dismiss();
                            }
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                    }
                };
        activity.registerReceiver(receiver, buildCloseFilter(action));
        return receiver;
    }

    /**
     * A null activity or receiver is ignored. An exception, such as the one from unregistering a
     * receiver twice, is printed instead of thrown.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity != null && receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Maps userCenter, personalCenter or vice to the matching game-keyed action. Any other name
     * leaves the filter empty, so a receiver registered with it gets none of these broadcasts. A
     * null action throws, as switching on a null String does.
     */
    public static IntentFilter buildCloseFilter(String action) {
        IntentFilter filter = new IntentFilter();
        switch (action) {
            case "userCenter":
                filter.addAction(userCenterCloseAction);
                break;
            case "personalCenter":
                filter.addAction(personalCenterCloseAction);
                break;
            case "vice":
                filter.addAction(viceCloseAction);
                break;
        }
        return filter;
    }

    /**
     * Acts only on API 28 and above in landscape. It lets the window extend into the cutout on the
     * short edges and lays content out fullscreen behind the system bars; a null window is
     * ignored.
     */
    public static void enableLandscapeCutout(Window window) {
        final boolean isLandscape = OperateCenter.getInstance().getConfig().isLandscape();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !isLandscape) return;

        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);

            final View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Applies short-edge cutout mode on API 28 and above in either orientation. The portrait
     * branch removes only the two layout flags and keeps any other visibility flags already set.
     */
    public static void enablePortraitCutout(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;

        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);

            final View decorView = window.getDecorView();
            // landscape lays the content out behind the system bars
            if (OperateCenter.getInstance().getConfig().isLandscape()) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            } else {
                // portrait keeps the content clear of the system bars
                decorView.setSystemUiVisibility(
                        decorView.getSystemUiVisibility()
                                & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            }
        }
    }

    /** Allow application draw navigation area */
    public static void setTranslucentNavigation(Window window) {
        // Acts in landscape only. On API 21 and above the navigation bar becomes transparent, with
        // the window drawing the system bar backgrounds; on API 19 and 20 the translucent flag is
        // used instead. Portrait or a null window changes nothing.
        boolean isLandscape = OperateCenter.getInstance().getConfig().isLandscape();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                isLandscape && window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                isLandscape && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
