/*
 * Contract for turning an inquiry response's JSON into a payment result, plus the field names,
 * expected values and shared results that rules compare against. Rules return SUCCESS_RESULT,
 * PROCESSING_RESULT to keep polling, or a code 3 failure. getPendingResult gives what the poller
 * reports once its retries run out.
 */
package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;

import org.json.JSONObject;

/**
 * Rule for interpreting an inquiry response.
 */
public interface InquiryRule {
    // Literal key-values
    String STAT_KEY = "stat";
    String SUCCESS_VALUE = "success";
    String ERROR_VALUE = "error";
    String ORDER_STAT_KEY = "order_stat";
    String PAID_VALUE = "1";
    String UNPAID_VALUE = "0";
    String UPSTAT_KEY = "upstat";
    int UPSTAT_OK = 1;

    // Reusable success result
    AlResult<Void> SUCCESS_RESULT = new AlResult<Void>(0, true,
            ResourceUtils.getStringId("m4399_pay_status_success_details"));

    // Reusable pay processing result
    AlResult<Void> PROCESSING_RESULT = new AlResult<Void>(2,
            true, ResourceUtils.getStringId("m4399_pay_status_processing_details"));

    /**
     * The object is never null; the poller calls this only when a JSON body exists.
     */
    AlResult<Void> parseResult(@NonNull JSONObject object);

    AlResult<Void> getPendingResult();
}
