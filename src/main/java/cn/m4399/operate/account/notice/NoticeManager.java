/*
 * Shows the notice at most once per enabled flag. A stored preference gates the fetch and is
 * cleared before the request starts, so later calls do nothing until setEnabled(true) is called.
 * On a successful fetch it shows a NoticeDialog. When that dialog is dismissed, it reports the
 * notice closed if the dialog's checkbox is ticked, then loads the VIP coupon notice. A failure
 * with code 10605 loads the coupon notice directly.
 */
package cn.m4399.operate.account.notice;

import android.content.DialogInterface;
import android.widget.CheckBox;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.Stats;
import cn.m4399.operate.coupon.VipCouponManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

public class NoticeManager {

    private static final NoticeManager INSTANCE = new NoticeManager();
    private static final String keyNoticeEnable = "key_notice_enable";

    private NoticeManager() {
    }

    public static NoticeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Defaults to true, so the notice is allowed before anything has been stored.
     */
    private boolean isEnabled() {
        return Preferences.getBoolean(keyNoticeEnable, true);
    }

    public void setEnabled(boolean enabled) {
        Preferences.putBoolean2(keyNoticeEnable, enabled);
    }

    /**
     * The flag is cleared before fetching, so a failed request still uses up the one showing.
     */
    public void showIfNeeded() {
        if (!isEnabled()) {
            return;
        } else {
            setEnabled(false);
        }

        Stats.record();
        NoticeApi.fetchNotice(new ResultCallback<NoticeApi.NoticeInfo>() {
            @Override
            public void onResult(AlResult<NoticeApi.NoticeInfo> result) {
                if (result.success()) {
                    final NoticeApi.NoticeInfo info = result.data();
                    NoticeDialog dialog = new NoticeDialog(info.title, info.content);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The dismissed dialog is the NoticeDialog created above, so the cast
                            // holds, and the checkbox is looked up in its layout.
                            NoticeDialog self = (NoticeDialog) dialog;
                            CheckBox checkBox = (CheckBox) self.findViewById(
                                    ResourceUtils.getIdByName("m4399_ope_id_cb_select_not_tip"));
                            if (checkBox.isChecked()) {
                                // Sends the id from the fetched info, read when the dialog is
                                // dismissed.
                                NoticeApi.reportNoticeClosed(info.id);
                            }

                            // Runs on every dismissal, whether or not the box is ticked.
                            new VipCouponManager().loadNotice();
                        }
                    });
                    dialog.show();
                } else if (result.code() == 10605) {
                    new VipCouponManager().loadNotice();
                }
            }
        });
    }
}
