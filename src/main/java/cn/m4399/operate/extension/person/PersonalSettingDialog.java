/*
 * Shows a list of account setting rows built from UserSettingRequest. loadSettings requests the
 * settings, clears the list and adds a row for each item not flagged absent. A tap opens the
 * item's page according to its row kind, or shows its toast when the item has no url. ID card and
 * phone pages reload the list when they report back. bindPhone reuses the same request to open
 * only the phone binding page.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * The account settings the server lists for the user (ID card, agreements, phone, password,
 * cancel account), each opening its page; a row without a page shows its toast. After a binding
 * the list is fetched again. The server fits the list to the account, guest or not, from the
 * user's state.
 */
public class PersonalSettingDialog extends ActionDialog {
    public PersonalSettingDialog(@NonNull Activity activity, boolean isTourist) {
        super(activity, new AbsDialog.Params()
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_uc_person_setting_dialog"))
                .setTitleRes(ResourceUtils.getStringId("m4399_ope_person_setting_title"))
                .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium")));
        // loadSettings and open read getOwnerActivity for their requests and pages, so it must be
        // set here.
        setOwnerActivity(activity);
    }

    /**
     * Opens the phone binding page the settings name; the callback hears of a bound phone.
     */
    public static void bindPhone(final Activity activity, final ResultCallback<Void> callback) {
        UserSettingRequest.request(activity, new ResultCallback<UserSettingRequest.UserSettingResult>() {
            @Override
            public void onResult(AlResult<UserSettingRequest.UserSettingResult> result) {
                // A failed request is passed on with its own code and message.
                if (!result.success()) {
                    callback.onResult(new AlResult<Void>(result));
                } else if (result.data().noPhone || TextUtils.isEmpty(result.data().phone.url)) {
                    // A missing phone item, or one without a page, is reported as a failure with
                    // the item's toast as its message.
                    callback.onResult(new AlResult<Void>(AlResult.BAD.code(), false, result.data().phone.toast));
                } else {
                    // No dialog is given as the index here; the caller's callback goes straight to
                    // the binding page.
                    new BindPhoneDialog(activity, null, result.data().phone.url, callback, false).show();
                }
            }
        });
    }

    @Override
    protected void initView() {
        setOnClick(ResourceUtils.getIdByName("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Each initView fetches the list again.
        loadSettings();
    }

    private void loadSettings() {
        UserSettingRequest.request(getOwnerActivity(), new ResultCallback<UserSettingRequest.UserSettingResult>() {
            @Override
            public void onResult(AlResult<UserSettingRequest.UserSettingResult> result) {
                if (!result.success()) {
                    // The dialog closes when the list can't be loaded, rather than showing an
                    // empty list.
                    ActivityUtils.showToast(result.message());
                    dismiss();
                    return;
                }
                UserSettingRequest.UserSettingResult settings = result.data();
                ViewGroup list = findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_settings"));
                // Clearing first keeps a reload from adding the rows twice.
                list.removeAllViews();
                // Rows appear in this fixed order; the password item and both protocol items share
                // the PAGE kind and open as a plain web page.
                addRow(list, settings.noIdCard, settings.idCard, Row.ID_CARD);
                addRow(list, settings.noPhone, settings.phone, Row.PHONE);
                addRow(list, settings.noPassword, settings.password, Row.PAGE);
                addRow(list, settings.noProtocol, settings.protocol, Row.PAGE);
                addRow(list, settings.noProtocol2, settings.protocol2, Row.PAGE);
                addRow(list, settings.noCancel, settings.cancel, Row.CANCEL);
            }
        });
    }

    private enum Row {ID_CARD, PHONE, PAGE, CANCEL}

    private void addRow(ViewGroup list, boolean absent, final UserSettingRequest.SettingItem item, final Row row) {
        // The server's "no" flag drops the row, and item is not read in that case.
        if (absent) {
            return;
        }
        // Inflated against the list to get its layout params but not attached to it; addView below
        // attaches it.
        View view = LayoutInflater.from(getContext()).inflate(
                ResourceUtils.getLayoutId("m4399_ope_uc_person_setting_item"), list, false);
        ((TextView) view.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_label"))).setText(item.label);
        ((TextView) view.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_status"))).setText(item.statusLabel);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item with no url can't open, so its toast is shown instead.
                if (TextUtils.isEmpty(item.url)) {
                    ActivityUtils.showToast(item.toast);
                } else {
                    open(item, row);
                }
            }
        });
        list.addView(view);
    }

    private void open(UserSettingRequest.SettingItem item, Row row) {
        Activity activity = getOwnerActivity();
        // Shared by the ID card and phone pages, so a finished binding shows its new status in the
        // list.
        ResultCallback<Void> reload = new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                loadSettings();
            }
        };
        switch (row) {
            case ID_CARD:
                NewBindIdCardFragment.launch(activity, item.urlTitle, item.url, reload);
                break;
            case PHONE:
                // This dialog is passed as the index, so the binding page opens over it.
                new BindPhoneDialog(activity, this, item.url, reload, false).show();
                break;
            case CANCEL:
                new CancelAccountHtmlDialog(activity, this, item.url, false).show();
                break;
            // PAGE rows land here, titled by the item's urlTitle.
            default:
                new ViceDialog(activity, this, item.url, new AbsDialog.Params().setTitle2(item.urlTitle), false).show();
        }
    }
}
