/*
 * Pads the HTML panel's root view so the panel covers only part of the screen, and sends or
 * filters the broadcast that closes it. The setup swallows clicks on the container and passes it
 * the dialog mode. Only outside dialog mode, with a live activity, does it add top padding in
 * portrait or right padding in landscape. The close send also fires all three DialogWindowHelper
 * close actions.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

public class HtmlDialogHelper {
    private static int rightPadding;
    private static int topPadding;
    private static final String closeHtmlDialogAction =
            "close.user.center.html.dialog" + OperateCenter.getInstance().getConfig().getGameKey();

    public static void setupHtmlDialogLayout(
            final Activity context, View view, boolean isDialogMode) {
        CornerLinearLayout container =
                (CornerLinearLayout)
                        view.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_container"));

        // 防止点透
        container.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /* nop */
                    }
                });

        container.setDialogMode(isDialogMode);

        if (isDialogMode
                || !PackageUtils.isActivityAlive(context)) {
            return;
        }

        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // These values are computed once, while topPadding is 0, from the screen size turned to
        // the configured orientation. For a 1080 by 1920 screen, portrait gives a top padding of
        // 360 and landscape gives a right padding of 840.
        if (topPadding == 0) {
            int width = ResourceUtils.getScreenWidth();
            int height = ResourceUtils.getScreenHeight();

            int widthPixel = isPortrait ? Math.min(width, height) : Math.max(width, height);
            int heightPixel = isPortrait ? Math.max(width, height) : Math.min(width, height);

            rightPadding = widthPixel * 7 / 16;
            topPadding = heightPixel * 3 / 16;
        }

        view.setPadding(
                0, isPortrait ? topPadding : 0, isPortrait ? 0 : rightPadding, 0);
    }

    public static void sendCloseHtmlBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(closeHtmlDialogAction));
        DialogWindowHelper.sendCloseBroadcasts(activity);
    }

    public static IntentFilter buildCloseHtmlFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeHtmlDialogAction);
        return filter;
    }
}
