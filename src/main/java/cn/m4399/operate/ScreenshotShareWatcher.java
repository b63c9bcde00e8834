/*
 * Watches the MediaStore image tables for new screenshots and offers to share each one through a
 * banner. ScreenshotObserver instances send a message to a main-thread Handler, which reads the
 * image path and calls showScreenshotShare. The banner opens a ShareDialog on tap, and can save a
 * never-disturb preference that blocks all later banners. The option to stop these banners shows
 * only after the banner's stored close count reaches three.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.component.BannerView;
import cn.m4399.operate.component.NavigationBarHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

public class ScreenshotShareWatcher {

    public static final String NEVER_DISTURB_KEY = "KEY_NEVER_DISTURB";
    /**
     * Only one share dialog is kept, so a new tap replaces the one still shown.
     */
    private ShareDialog disturbDialog;

    /**
     * Returns at once if the user chose never to be disturbed, so no banner is built.
     */
    private void showScreenshotShare(final String imagePath) {
        boolean neverDisturb = Preferences.getBoolean(NEVER_DISTURB_KEY, false);
        if (neverDisturb) {
            return;
        }
        
        final BannerView banner = BannerView.create();
        View view = OperateSdk.inflateView(ResourceUtils.getLayoutId("m4399_ope_banner_share_screenshot"));

        final Activity activity = OperateSession.getInstance().getActivity();
        int closeTimes = Preferences.getInt("KEY_CLOSE_COUNTER", 0);
        // Stays INVISIBLE rather than GONE below three closes, so the layout keeps its space; for
        // example, a count of 2 hides it and 3 shows it.
        int style = closeTimes >= 3 ? View.VISIBLE : View.INVISIBLE;

        view.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_never_disturb")).setVisibility(style);
        view.findViewById(ResourceUtils.getIdByName("m4399_ope_id_divider_h")).setVisibility(style);
        // The tap handler reads the session's current activity again, because it may have changed
        // since the banner was built.
        banner.setView(view)
              .setPositiveAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //用户点击后，sdk传了图片链接，此处需要打开分享弹窗
                        Activity host = OperateSession.getInstance().getActivity();
                        if (!PackageUtils.isActivityAlive(host)) {
                            return;
                        }
                        // Each tap builds a dialog for this imagePath and host, replacing any
                        // dialog still shown.
                        if (disturbDialog != null && disturbDialog.isShowing()) {
                            disturbDialog.dismiss();
                        }
                        disturbDialog = new ShareDialog(host, imagePath);
                        disturbDialog.show();
                        banner.dismiss();
                    }

              })
                .setCloseCountdown(3000L, true)
                .setActionListener(ResourceUtils.getIdByName("m4399_ope_id_tv_never_disturb"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Preferences.putBoolean2(NEVER_DISTURB_KEY, true);
                        banner.dismiss();
                    }
                });

        int y = 0;
        // The navigation bar height is used for landscape config or when a status bar height is
        // reported; otherwise the offset stays 0.
        if (!OperateCenter.getInstance().getConfig().isPortrait() || NotchHelper.getStatusBarHeight() != 0) {
            y = NavigationBarHelper.getNavBarHeight(false, activity);
        }
        banner.setX(y).show(true);
    }

    public void registerObservers(final Activity activity) {
        // Bound to the main looper, so the banner is built on the UI thread whichever thread the
        // observers report on.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                //获取截屏图片的路径
                if (msg.what == 2002) {
                    String screenShotPath = msg.getData().getString("CAPTURE_SCREEN_PATH_KEY");
                    if (!TextUtils.isEmpty(screenShotPath)) {
                        showScreenshotShare(screenShotPath);
                    }
                }
                super.handleMessage(msg);
            }
        };

        ContentObserver contentObserverInternal = new ScreenshotObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        ContentObserver contentObserverExternal =
                new ScreenshotObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);

        // The observers are built first, but none is registered if the activity is no longer
        // alive.
        if (!PackageUtils.isActivityAlive(activity)) {
            return;
        }

        // On Android Q and later, changes to descendant URIs are reported as well; earlier
        // versions watch only the exact table URIs.
        boolean notifyDescendants = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, notifyDescendants, contentObserverInternal);
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, notifyDescendants, contentObserverExternal);

    }
}
