/*
 * Maps a numeric payment result code to the strings, icon, colour and history label used to show
 * it, along with optional details, tip and inquiry URL. The constructor and `withCode` share the
 * same lookup: code 41 uses its own row, and codes 0 to 4 index `statusResTable` directly. Any
 * other code falls back to the failed row. The `with*` methods return this so calls can be chained
 * on one shared instance, for example `withCode(3).withDetails(msg)`.
 */
package cn.m4399.operate.recharge.status;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResourceUtils;

import java.util.Locale;

public class PayStatus {
    /**
     * Used only for code 41; it differs from row 0 of `statusResTable` only in its subject string.
     */
    private static final int[] successResIds = {
            ResourceUtils.getStringId("m4399_pay_status_bz_mode_subject"),
            ResourceUtils.getDrawableId("m4399_pay_status_success_ic"),
            ResourceUtils.getColorId("m4399_pay_status_success_color"),
            ResourceUtils.getStringId("m4399_pay_history_status_success")
    };

    /**
     * Row index equals the status code, and each row keeps the column order subject string, icon
     * drawable, colour, history label, since the lookup reads `config[0]` to `config[3]` by
     * position.
     */
    private static final int[][] statusResTable = {
            {
                    /* [0] success */
                    ResourceUtils.getStringId("m4399_pay_status_success_subject"),
                    ResourceUtils.getDrawableId("m4399_pay_status_success_ic"),
                    ResourceUtils.getColorId("m4399_pay_status_success_color"),
                    ResourceUtils.getStringId("m4399_pay_history_status_success")
            }, {
            /* [1] cancelled */
            ResourceUtils.getStringId("m4399_pay_status_cancelled_subject"),
            ResourceUtils.getDrawableId("m4399_pay_status_failure_ic"),
            ResourceUtils.getColorId("m4399_pay_status_failed_color"),
            ResourceUtils.getStringId("m4399_pay_history_status_unfinished")
    }, {
            /* [2] processing */
            ResourceUtils.getStringId("m4399_pay_status_processing_subject"),
            ResourceUtils.getDrawableId("m4399_pay_status_processing_ic"),
            ResourceUtils.getColorId("m4399_pay_status_processing_color"),
            ResourceUtils.getStringId("m4399_pay_history_status_unfinished")
    }, {
            /* [3] failed */
            ResourceUtils.getStringId("m4399_pay_status_failed_subject"),
            ResourceUtils.getDrawableId("m4399_pay_status_failure_ic"),
            ResourceUtils.getColorId("m4399_pay_status_failed_color"),
            ResourceUtils.getStringId("m4399_pay_history_status_failed")
    }, {
            /* [4] timeout */
            ResourceUtils.getStringId("m4399_pay_status_timeout_subject"),
            ResourceUtils.getDrawableId("m4399_pay_status_failure_ic"),
            ResourceUtils.getColorId("m4399_pay_status_failed_color"),
            ResourceUtils.getStringId("m4399_pay_history_status_unfinished")
    }
    };
    /**
     * Keeps the code exactly as passed, even when the resources come from the fallback row.
     */
    public int code;
    public String subject;
    public String details;
    public String tip;
    public int icon;
    public int color;
    public int historyLabel;
    private String customInquiryUrl;

    public PayStatus(int code) {
        this.code = code;
        int config[];
        // Code 41 is checked before the range test, because 41 is beyond the table length and
        // would otherwise be treated as failed.
        if (code == 41) {
            config = successResIds;
        } else {
            // Unknown codes are shown as failed
            if (code <= -1 || code >= statusResTable.length) {
                code = 3;
            }
            config = statusResTable[code];
        }
        // The subject is resolved to text at once, while icon, colour and history label stay as
        // resource ids for the views to resolve.
        subject = ResourceUtils.getString3(config[0]);

        icon = config[1];
        color = config[2];
        historyLabel = config[3];
    }

    /**
     * Applies the same mapping to this existing instance and leaves `details`, `tip` and the
     * custom inquiry URL untouched, so callers reset those themselves if needed.
     */
    public PayStatus withCode(int code) {
        this.code = code;
        int config[];
        if (code == 41) {
            config = successResIds;
        } else {
            if (code <= -1 || code >= statusResTable.length) {
                code = 3;
            }
            config = statusResTable[code];
        }
        subject = ResourceUtils.getString3(config[0]);

        icon = config[1];
        color = config[2];
        historyLabel = config[3];
        return this;
    }

    public PayStatus withDetails(String details) {
        this.details = details;
        return this;
    }

    public PayStatus withDetailsRes(int stringRes) {
        this.details = ResourceUtils.getString3(stringRes);
        return this;
    }

    public PayStatus withTip(String tip) {
        this.tip = tip;
        return this;
    }

    public PayStatus withTipRes(int stringRes) {
        this.tip = ResourceUtils.getString3(stringRes);
        return this;
    }

    public void setInquiryUrl(String url) {
        customInquiryUrl = url;
    }

    /**
     * A non-empty custom URL wins; otherwise the URL is built from the current order's pay id,
     * formatted with `Locale.US` so the result does not depend on the device locale.
     */
    public String getInquiryUrl() {
        if (!TextUtils.isEmpty(customInquiryUrl)) {
            return customInquiryUrl;
        }
        String payId = RechargeManager.getInstance().getPayParams().getPayIdValue();
        return String.format(Locale.US, "%s?ac=display&porder=%s",
                "https://pay.operator.example/sdk_pay_notify.php", payId);
    }

    /**
     * Only codes 0 and 2 count as resolved, so 41 and the fallback codes return false.
     */
    public boolean isResolved() {
        return code == 0 || code == 2;
    }

    @NonNull
    @Override
    public String toString() {
        // `historyLabel` is not included in this text.
        return "PayStatus{" +
                "code=" + code +
                ", subject='" + subject + '\'' +
                ", details='" + details + '\'' +
                ", tip='" + tip + '\'' +
                ", icon=" + icon +
                ", color=" + color +
                ", inquiryUrl='" + customInquiryUrl + '\'' +
                '}';
    }
}
