/*
 * Fills the quit dialog's list from the session config with forum, strategy and gift rows, in that
 * order. Each row is added only when StringUtils.isAllNotEmpty accepts its action and wap url.
 * Each row sends its own stat event and opens its page through GameBoxLauncher on the host
 * activity. If no row is added, one empty-state row is shown instead, which dismisses the dialog
 * and launches the game box.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class QuitActionDialog extends ActionDialog {
    /**
     * quitGameDialogs supplies the row builder and resource table, and hostActivity is where
     * launched pages are shown.
     */
    final QuitGameDialogs quitGameDialogs;
    final Activity hostActivity;

    QuitActionDialog(QuitGameDialogs quitGameDialogs, Activity context, AbsDialog.Params params, Activity hostActivity) {
        super(context, params);
        this.quitGameDialogs = quitGameDialogs;
        this.hostActivity = hostActivity;
    }

    @Override
    protected void initView() {
        LinearLayout llQuit = (LinearLayout) findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_quit"));

        ConfigModel config = OperateSession.getInstance().getConfig();
        // With no config the list stays empty, and not even the empty-state row is added.
        boolean nothingToDisplay = config == null;
        if (nothingToDisplay) {
            return;
        }

        // added becomes true once any of the three helpers adds a row.
        boolean added = false;
        boolean hasForumItem = addForumItem(llQuit, config);
        added |= hasForumItem;
        boolean hasStrategyItem = addStrategyItem(llQuit, config);
        added |= hasStrategyItem;
        boolean hasGiftItem = addGiftItem(llQuit, config);
        added |= hasGiftItem;

        // no valid item, add empty tips
        if (!added) {
            addEmptyItem(llQuit);
        }
    }

    private boolean addForumItem(LinearLayout llQuit, ConfigModel config) {
        // config.gamebox is read directly, so it must be set whenever config is.
        boolean needForum = StringUtils.isAllNotEmpty(config.gamebox.circleAction, config.gamebox.circleWap);
        if (needForum) {
            // itemResources[0] holds the forum label, background and description, and event 30 is
            // sent before the launch.
            quitGameDialogs.addQuitItem(llQuit, QuitGameDialogs.itemResources[0], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatReporter.report(30);
                    new GameBoxLauncher()
                            .withForum()
                            .withHtmlUrl(config.gamebox.circleWap)
                            .showOnUiThread(hostActivity);
                }
            });
        }
        return needForum;
    }

    private boolean addStrategyItem(LinearLayout llQuit, ConfigModel config) {
        final String strategyAction = config.gamebox.raiderAction;
        boolean needStrategy = StringUtils.isAllNotEmpty(strategyAction, config.gamebox.raiderWap);
        if (needStrategy) {
            // Strategy and gift use the same pattern with indexes 1 and 2 and events 31 and 32,
            // and the gift launch also passes giftAction.
            quitGameDialogs.addQuitItem(llQuit, QuitGameDialogs.itemResources[1], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatReporter.report(31);

                    new GameBoxLauncher()
                            .withHtmlUrl(config.gamebox.raiderWap)
                            .withStrategy()
                            .showOnUiThread(hostActivity);
                }
            });
        }
        return needStrategy;
    }

    private boolean addGiftItem(LinearLayout llQuit, ConfigModel config) {
        final String giftAction = config.gamebox.giftAction;
        boolean needGift = StringUtils.isAllNotEmpty(giftAction, config.gamebox.giftWap);
        if (needGift) {
            quitGameDialogs.addQuitItem(llQuit, QuitGameDialogs.itemResources[2], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatReporter.report(32);

                    new GameBoxLauncher()
                            .withHtmlUrl(config.gamebox.giftWap)
                            .withGift(giftAction)
                            .showOnUiThread(hostActivity);
                }
            });
        }
        return needGift;
    }

    private void addEmptyItem(LinearLayout llQuit) {
        int[] emptyTips = QuitGameDialogs.itemResources[3];
        // The description slot of the shared empty-state entry is rewritten on every call, so it
        // matches whether the game center is installed right now.
        emptyTips[2] = PackageUtils.isGameCenterInstalled() ?
                ResourceUtils.getStringId("m4399_ope_quit_empty_open_description") :
                ResourceUtils.getStringId("m4399_ope_game_box_empty_description");
        quitGameDialogs.addQuitItem(llQuit, emptyTips, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the game box launches.
                dismiss();

                new GameBoxLauncher().launch(hostActivity);
            }
        });
    }
}
