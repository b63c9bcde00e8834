/*
 * Handles clicks on the one-key auth page. The login button lets login continue only when the
 * privacy checkbox is ticked; otherwise it shows a privacy prompt dialog, which can tick the box
 * and continue. Every other registered id goes to the configured action item with the same id.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

class LoginClickListener implements OnViewClickListener {
    final AuthUiConfigurator configurator;
    final ButtonConfig config;
    final ButtonConfig.ActionItem[] items;

    LoginClickListener(AuthUiConfigurator configurator, ButtonConfig config,
            ButtonConfig.ActionItem[] items) {
        this.configurator = configurator;
        this.config = config;
        this.items = items;
    }

    @Override
    public void onClick(View view, UiHandler handler) {
        int id = view.getId();
        if (id == ResourceUtils.getIdByName("ct_account_login_btn")) {
            // The handler finds the checkbox in the auth page, and the cast requires that view to
            // be a CheckBox.
            CheckBox checkBox = (CheckBox) handler.findViewById(
                    ResourceUtils.getIdByName("ct_auth_privacy_checkbox"));
            if (checkBox.isChecked()) { // Click the login button when the checkbox is checked.
                handler.continueExecution();
            } else { // Click the login button when the checkbox is NOT checked.
                Activity activity = (Activity) view.getContext();
                // When PackageUtils reports the activity as not alive, the click does nothing and
                // login does not continue.
                if (PackageUtils.isActivityAlive(activity)) {
                    // The dialog gets this listener so its protocol links can reach the
                    // configurator, plus the handler and checkbox so confirming can continue
                    // login.
                    Dialog dialog = new PrivacyPromptDialog2(this, activity, config,
                            handler, checkBox);
                    dialog.show();
                }
            }
        } else {
            // onClick other items.
            if (items != null) {
                // The first item with a matching id handles the click, so a duplicated id only
                // reaches its earliest item.
                for (ButtonConfig.ActionItem item : items) {
                    if (id == item.id) {
                        item.listener.onClick(view);
                        break;
                    }
                }
            }
        }
    }
}
