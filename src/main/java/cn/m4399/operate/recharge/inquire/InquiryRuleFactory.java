/*
 * Maps a pay channel id to the InquiryRule class for that channel's inquiry response, and makes a
 * new instance on request. The rules differ in which of stat, upstat and order_stat must match
 * before a response counts as paid or failed, and in what an unmatched response means. Every rule
 * reads a missing stat as error and a missing order_stat as unpaid. The rules that check upstat
 * read a missing upstat as 0. Failure messages come from extractErrorMessage.
 */
package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ClassInstances;
import cn.m4399.operate.support.ResourceUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Utility for creating proper inquiry rule according to channel id.
 */
public class InquiryRuleFactory {

    /**
     * Keys are channel ids as strings; several ids share one rule class.
     */
    private static final Map<String, Class<? extends InquiryRule>> RULE_CLASSES = new ChainedMap<String, Class<? extends InquiryRule>>()
            .chain("0", ErrorAwareRule.class)
            .chain("39", TimeoutUpstatRule.class)
            .chain("54", TimeoutUpstatRule.class)
            .chain("55", StrictUpstatOrderRule.class)
            .chain("77", UpstatOrderRule.class)
            .chain("126", UpstatOrderRule.class)
            .chain("136", UpstatOrderRule.class)
            .chain("222", OrderStatRule.class)
            .chain("160", OrderStatRule.class)
            .chain("161", UpstatRule.class)
            .chain("162", UpstatRule.class)
            .chain("163", UpstatRule.class);

    @Nullable
    public static InquiryRule createRule(String channelId) {
        Class<? extends InquiryRule> clazz = RULE_CLASSES.get(channelId);
        // A new instance per call; an unmapped id returns null, which InquiryFragment treats as
        // not ready.
        return clazz != null ? (InquiryRule) ClassInstances.newInstance(clazz) : null;
    }

    /**
     * stat=success && order_stat=1, failing on stat=error
     */
    static class ErrorAwareRule implements InquiryRule {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject data) {
            // A missing stat defaults to error, so it fails below rather than falling through to
            // processing.
            if (SUCCESS_VALUE.equals(data.optString(STAT_KEY, ERROR_VALUE))) {
                // Example: stat success, order_stat 0 and msg "closed" give code 3 with "closed".
                if (PAID_VALUE.equals(data.optString(ORDER_STAT_KEY, UNPAID_VALUE))) {
                    return SUCCESS_RESULT;
                } else {
                    return new AlResult<Void>(3, false,
                            extractErrorMessage(data));
                }
            } else if (ERROR_VALUE.equals(data.optString(STAT_KEY, ERROR_VALUE))) {
                // Only a stat other than success or error, such as an empty string, reaches the
                // processing result below.
                return new AlResult<Void>(3,
                        false, extractErrorMessage(data));
            }
            // STAT_UNKNOWN
            return PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * stat=success && order_stat=1
     */
    static class OrderStatRule implements InquiryRule {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject data) {
            // Any other stat, even a missing one, keeps polling; only order_stat decides failure.
            if (SUCCESS_VALUE.equals(data.optString(STAT_KEY, ERROR_VALUE))) {
                if (PAID_VALUE.equals(data.optString(ORDER_STAT_KEY, UNPAID_VALUE))) {
                    return SUCCESS_RESULT;
                } else {
                    return new AlResult<Void>(3, false, extractErrorMessage(data));
                }
            }
            return PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * stat=success && upstat=1 && order_stat=1, failing on any other stat
     */
    static class UpstatRule implements InquiryRule {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject data) {
            if (SUCCESS_VALUE.equals(data.optString(STAT_KEY, ERROR_VALUE))) {
                // A success stat needs both upstat 1 and order_stat "1"; if either is missing,
                // polling goes on.
                if (UPSTAT_OK == data.optInt(UPSTAT_KEY, 0)
                        && PAID_VALUE.equals(data.optString(ORDER_STAT_KEY, UNPAID_VALUE))) {
                    return SUCCESS_RESULT;
                }
                return PROCESSING_RESULT;
            }

            // Unlike the other rules, any stat other than success fails at once, including a
            // missing stat.
            return new AlResult<Void>(3, false, extractErrorMessage(data));
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * stat=success && upstat=1 && order_stat=1
     */
    static class UpstatOrderRule implements InquiryRule {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject data) {
            // A success stat without upstat 1 keeps polling; once both match, order_stat alone
            // decides paid or failed.
            if (SUCCESS_VALUE.equals(data.optString(STAT_KEY, ERROR_VALUE))
                    && UPSTAT_OK == data.optInt(UPSTAT_KEY, 0)) {
                if (PAID_VALUE.equals(data.optString(ORDER_STAT_KEY, UNPAID_VALUE))) {
                    return SUCCESS_RESULT;
                }
                return new AlResult<Void>(3,
                        false, extractErrorMessage(data));
            }
            return PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * Same checks and pending result as UpstatOrderRule.
     */
    static class StrictUpstatOrderRule implements InquiryRule {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject data) {
            if (SUCCESS_VALUE.equals(data.optString(STAT_KEY, ERROR_VALUE))
                    && UPSTAT_OK == data.optInt(UPSTAT_KEY, 0)) {
                if (PAID_VALUE.equals(data.optString(ORDER_STAT_KEY, UNPAID_VALUE))) {
                    return SUCCESS_RESULT;
                }
                return new AlResult<Void>(3, false,
                        extractErrorMessage(data));
            }
            return PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> getPendingResult() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * Parses like UpstatOrderRule, but reports code 1 with the timeout details once retries run
     * out.
     */
    static class TimeoutUpstatRule implements InquiryRule {
        @Override
        public AlResult<Void> parseResult(@NonNull JSONObject data) {
            if (SUCCESS_VALUE.equals(data.optString(STAT_KEY, ERROR_VALUE))
                    && UPSTAT_OK == data.optInt(UPSTAT_KEY, 0)) {
                if (PAID_VALUE.equals(data.optString(ORDER_STAT_KEY, UNPAID_VALUE))) {
                    return SUCCESS_RESULT;
                }
                return new AlResult<Void>(3,
                        false, extractErrorMessage(data));
            }
            return PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> getPendingResult() {
            // Code 1 would not stop InquiryPoller's rounds, but this is used only after polling
            // has ended.
            return new AlResult<Void>(1,
                    false, ResourceUtils.getStringId("m4399_pay_status_timeout_details"));
        }
    }

    private static String extractErrorMessage(final JSONObject data) {
        // Example: msg "a" and error_msg "b" give "ab"; both missing give "", which gets the
        // fallback text.
        String details = data.optString("msg", "") + data.optString("error_msg", "");
        // Also falls back when the combined text is exactly "null".
        if (TextUtils.isEmpty(details) || details.equals("null")) {
            details = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_pay_status_failed_details_unknown"));
        }
        return details;
    }
}
