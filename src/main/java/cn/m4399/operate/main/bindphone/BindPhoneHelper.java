package cn.m4399.operate.main.bindphone;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.extension.person.PersonalSettingDialog;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Binds a phone to the logged-in account and tells the game the phone state: {@link #STATE_BOUND}
 * with the (masked) phone, {@link #STATE_UNBOUND}, or the failure code with its message.
 */
public class BindPhoneHelper {
    /**
     * A phone is bound; the same code the binding page reports.
     */
    public static final int STATE_BOUND = 2;
    /**
     * No phone is bound; the message is then "".
     */
    public static final int STATE_UNBOUND = 0;

    public static void startBindPhone(Activity activity, final OpeResultListener listener) {
        PersonalSettingDialog.bindPhone(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // The bound state is read from a user refresh, not from the binding page's result.
                if (result.success()) {
                    checkBindPhone(listener);
                } else {
                    // A failure to open the binding page passes its code and message to the game
                    // unchanged.
                    listener.onResult(result.code(), result.message());
                }
            }
        });
    }

    public static void checkBindPhone(final OpeResultListener listener) {
        // Refreshes with the current user's state and uid.
        OperateSession.getInstance().refreshUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (!result.success()) {
                    listener.onResult(result.code(), result.message());
                } else if (TextUtils.isEmpty(result.data().phone)) {
                    listener.onResult(STATE_UNBOUND, "");
                } else {
                    // The message carries the phone exactly as the server returns it.
                    listener.onResult(STATE_BOUND, result.data().phone);
                }
            }
        });
    }
}
