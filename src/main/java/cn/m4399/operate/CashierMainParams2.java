package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The collected segment parameters.
 */
public final class CashierMainParams2 extends SegmentParams {
    @Override
    protected final JSONObject toJson() throws JSONException {
        final String log = "cashier";
        final String tid = "main";

        // Fixed segment "cashier" with tid "main".
        return SegmentParams.build(log, tid);
    }
}
