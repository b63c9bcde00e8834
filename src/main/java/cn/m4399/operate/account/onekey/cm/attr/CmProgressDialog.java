/*
 * A progress dialog the user cannot cancel, showing a rotating loading image. The content view is
 * set in onCreate, and the image and animation are applied in onWindowFocusChanged, after the
 * views exist. The key listener closes the dialog on any key release but consumes only the back
 * key.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.support.ResourceUtils;

public class CmProgressDialog extends AlertDialog {
    private final int loadingRes;

    public CmProgressDialog(Context context, int loadingRes) {
        super(context);
        this.loadingRes = loadingRes;

        // With cancel and outside touches off, only dismiss calls, including the one in the key
        // listener, close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The release of any key dismisses, not just back. Returning true for back skips
                // the default cancel handling, while other keys return false and go on to default
                // handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(ResourceUtils.getLayoutId("umcsdk_loading_alert"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost, so the image is set and the animation
        // restarted each time.
        super.onWindowFocusChanged(hasFocus);
        ImageView loading = (ImageView) findViewById(ResourceUtils.getIdByName("ct_account_login_loading"));
        loading.setImageResource(loadingRes);
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(),
                ResourceUtils.getAnimId("ct_account_rotate_anim_iv"));
        loading.startAnimation(rotateAnimation);
    }
}
