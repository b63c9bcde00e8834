/*
 * A coupon-list web dialog that pushes the user's available coupons into the page and closes when
 * the user touches outside it. show() sets the window's horizontal offset to 0. Each window focus
 * change sends the coupon list, with the user-id prefix removed, to the page's render function.
 * Native calls from the page are handled by a UserCenterJsInterface registered as "opeNativeApi".
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Dialog display coupons.
 */
public class CouponListDialog extends ViceDialog {
    private final String param;

    /**
     * @param ctx Activity as context
     */
    public CouponListDialog(@NonNull Activity ctx, Dialog index, String userId,
            boolean inFullScr, String param) {
        super(ctx, index, userId, inFullScr);
        this.param = param;
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Set after super.show(), so only the x offset is overridden and the other window
        // attributes stay as the base dialog set them.
        params.x = 0;
        window.setAttributes(params);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Every "uid-" prefix is stripped from the available list's string form; with uid 7,
        // "[7-a, 7-b]" becomes "[a, b]". replaceAll treats the prefix as a regular expression.
        // This runs both when focus is gained and when it is lost.
        String available = OperateSession.getInstance().getCoupon().getAvailable()
                .toString().replaceAll(OperateSession.getInstance().getUserModel().uid
                + "-", "");
        webView.callJs("opeApi.couponRenderStatus", new Object[]{available});

        super.onWindowFocusChanged(focused);
    }

    @Override
    protected void loadContent() {
        super.loadContent();

        // The interface requires a listener, but this dialog ignores its results.
        final ResultCallback<Void> listener = new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Do nothing here.
            }
        };
        final UserCenterJsInterface pageUtils =
                new UserCenterJsInterface(getOwnerActivity(), webView, this, param, listener);

        webView.addJsInterface(pageUtils, "opeNativeApi");
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // An outside touch dismisses the dialog, and the event is still passed on to the base
        // handler.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }
}
