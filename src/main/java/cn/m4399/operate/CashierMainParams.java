/*
 * Builds the cashier "main" request body by delegating to ApiParams.createRequest with the
 * "cashier" and "main" names.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params for getting main cashier info
 */
public final class CashierMainParams extends ApiParams {

    @Override
    protected final JSONObject buildRequest() throws JSONException {
        return ApiParams.createRequest("cashier", "main");
    }
}
