package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A page opened from the user centre, in a panel beside the game or as a dialog. Closing the user
 * centre (HtmlDialogHelper.sendCloseHtmlBroadcast) closes it too.
 */
public abstract class BaseHtmlCloseDialog extends HtmlDialog {
    private final boolean dialogMode;
    private BroadcastReceiver closeReceiver;

    /**
     * @param dialogMode true shows the page as a dialog, false as a panel beside the game.
     * @param navMode    one of the NavigationBar modes.
     */
    public BaseHtmlCloseDialog(@NonNull Activity activity, boolean dialogMode, String url, int navMode) {
        super(activity, url, navMode, new AbsDialog.Params()
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_uc_general_html"))
                .setWidthRes(-1)
                .setThemeRes(ResourceUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme"))
                .setCancelable2(true));
        // The owner activity is needed by initView and for registering and unregistering the close
        // receiver.
        setOwnerActivity(activity);
        this.dialogMode = dialogMode;
    }

    @Override
    protected void initView() {
        // The base views must exist before findViewById can find the parent layout.
        super.initView();
        HtmlDialogHelper.setupHtmlDialogLayout(getOwnerActivity(),
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_rl_parent")), dialogMode);
    }

    @Override
    public void show() {
        super.show();
        // A new receiver is made on every show; dismiss unregisters it and clears the field.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any close broadcast closes this page, whatever its intent carries.
                close();
            }
        };
        // It is registered on the owner activity, which dismiss uses again to unregister it.
        getOwnerActivity().registerReceiver(closeReceiver, HtmlDialogHelper.buildCloseHtmlFilter());
    }

    @Override
    public void dismiss() {
        // This can run without a preceding show, when closeReceiver is still null.
        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), closeReceiver);
        closeReceiver = null;
        // The receiver goes first, so no broadcast arrives for a dismissed dialog.
        super.dismiss();
    }
}
