/*
 * Builds the quit-game dialog and its rows. showQuitDialog creates a QuitActionDialog whose two
 * buttons pass the player's choice to the listener. That dialog calls back into addQuitItem to
 * inflate each row from a label text, label background and description text triple in
 * itemResources.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class QuitGameDialogs {
    /**
     * Rows by index are 0 forum, 1 strategy, 2 gift and 3 empty state. Each holds a string id, a
     * drawable id and a string id, resolved once when the class loads.
     */
    static final int[][] itemResources = {
            new int[]{
                    ResourceUtils.getStringId("m4399_ope_game_box_game_forum"),
                    ResourceUtils.getDrawableId("m4399_ope_shape_r4_green"),
                    ResourceUtils.getStringId("m4399_ope_quit_forum_description")},
            new int[]{
                    ResourceUtils.getStringId("m4399_ope_game_box_strategy"),
                    ResourceUtils.getDrawableId("m4399_ope_quit_strategy_label_bg"),
                    ResourceUtils.getStringId("m4399_ope_quit_strategy_description")},
            new int[]{
                    ResourceUtils.getStringId("m4399_ope_game_box_gift"),
                    ResourceUtils.getDrawableId("m4399_ope_quit_gift_label_bg"),
                    ResourceUtils.getStringId("m4399_ope_quit_gift_description")},
            new int[]{
                    ResourceUtils.getStringId("m4399_ope_main_empty_title"),
                    ResourceUtils.getDrawableId("m4399_ope_quit_dialog_empty_label_bg"),
                    ResourceUtils.getStringId("m4399_ope_quit_empty_open_description")
            }};

    /**
     * The same activity serves as the dialog context and as the host for launched pages.
     */
    void showQuitDialog(Activity activity, final OperateCenter.OnQuitGameListener listener) {
        ActionDialog dialog = new QuitActionDialog(this,
                activity,
                new AbsDialog.Params()
                        .setWidthRes(ResourceUtils.getDimenId("m4399_ope_quit_dialog_width"))
                        .setNegativeButton(ResourceUtils.getStringId("m4399_ope_quit_game"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 退出游戏
                                        OperateSession.getInstance().getAntiCheat().destroy();
                                        dialog.dismiss();
                                        listener.onQuitGame(true);
                                    }
                                })
                        .setPositiveButton(ResourceUtils.getStringId("m4399_ope_quit_stay_at_game"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Staying only dismisses the dialog and passes false, and
                                        // nothing is torn down.
                                        dialog.dismiss();
                                        listener.onQuitGame(false);
                                    }
                                })
                        .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_quit_dialog")),
                activity);
        dialog.show();
    }

    final void addQuitItem(LinearLayout layout, final int[] item, View.OnClickListener clickListener) {
        // add item layout
        View vgItem = OperateSdk.inflateView(ResourceUtils.getLayoutId("m4399_ope_quit_item"));
        // The listener covers the whole row, and rows appear in the order they are added.
        vgItem.setOnClickListener(clickListener);
        layout.addView(vgItem);

        // label
        TextView label = (TextView) vgItem.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_quit_ic"));
        // item[0] and item[2] are string resource ids and item[1] is a drawable id, matching the
        // itemResources layout.
        label.setText(item[0]);
        label.setBackgroundResource(item[1]);
        // description
        TextView description = (TextView) vgItem.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_quit_content"));
        description.setText(item[2]);

        // hide the divider if it is the first.
        if (layout.getChildCount() == 1) {
            // The count is taken after addView, so a count of 1 means this is the first row, and
            // only that row has its divider hidden.
            vgItem.findViewById(ResourceUtils.getIdByName("m4399_id_divider")).setVisibility(View.GONE);
        }
    }
}
