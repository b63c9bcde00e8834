/*
 * Shared base for the full-screen verification dialogs. It forces full width and a no-title
 * full-screen theme, applies notch handling, and installs a navigation bar whose return button
 * cancels verification. Subclasses supply the layout and call super.initView() before binding
 * their own views.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;

abstract class BaseVerifyDialog extends AbsDialog {
    protected final ResultCallback<ChainedMap<String, String>> callback;

    public BaseVerifyDialog(@NonNull Activity activity, AbsDialog.Params params, ResultCallback<ChainedMap<String, String>> callback) {
        // Width and theme are forced onto the caller's params, so every subclass is full width and
        // full screen whatever it passed.
        super(activity, params
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        this.callback = callback;
        setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        NotchHelper.applyToDialog(this);

        new NavigationBar(findViewById(ResourceUtils.getIdByName("m4399_fragment_container")))
                .setTitle(ResourceUtils.getStringId("m4399_ope_verify_dialog_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // BaseVerifyDialog.super.dismiss() calls AbsDialog's dismiss directly,
                        // which skips any dismiss override in this class or its subclasses. The
                        // caller then gets a failed result with code 3 and the cancelled message.
                        BaseVerifyDialog.super.dismiss();
                        BaseVerifyDialog.this.callback.onResult(new AlResult<ChainedMap<String, String>>(3,
                                false,
                                ResourceUtils.getStringId("m4399_ope_verify_cancelled")));
                    }
                });
    }
}
