/*
 * Supplies the request body for the cashier main call, built by ApiParams.createRequest from
 * "cashier" and "main".
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The collected segment parameters.
 */
public final class CashierMainParams2 extends ApiParams {
    @Override
    protected final JSONObject buildRequest() throws JSONException {
        return ApiParams.createRequest("cashier", "main");
    }
}
