package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Asks the user to download the game box, or to update it, where one of its pages cannot be
 * opened, and downloads its package on confirmation.
 */
public class DownloadHelper {

    /**
     * @param message the prompt, may hold HTML
     * @param update  true when the game box is installed but too old to open the page
     */
    public static void downloadGame(Activity activity, String message, final boolean update) {
        new ConfirmDialog(activity, new AbsDialog.Params()
                .setNegativeButton(ResourceUtils.getStringId("m4399_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog; nothing is downloaded.
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(ResourceUtils.getStringId(update
                                ? "m4399_ope_game_box_action_update" : "m4399_ope_game_box_action_download"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes the dialog before the download starts.
                                dialog.dismiss();
                                // An installed game box counts as done unless it is to be updated.
                                new ComponentInitializer().downloadPackage(
                                        OperateSession.getInstance().getConfig().gamebox.apkDownloadUrl,
                                        update ? null : PackageUtils.GAME_CENTER_PACKAGE);
                                // The toast shows even when onTaskReady starts nothing, such as
                                // when a download is already running.
                                ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_download_toast_running"));
                            }
                        }),
                Html.fromHtml(message)).show();
    }

    /**
     * The prompt to download the game box, or to update it where it is installed.
     */
    public static void showUpdateTip(Activity activity, int messageRes) {
        // update follows whether the game box is installed now, and downloadGame then passes no
        // package name for it.
        downloadGame(activity, ResourceUtils.getString3(messageRes), PackageUtils.isGameCenterInstalled());
    }
}
