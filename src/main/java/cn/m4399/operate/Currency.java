/*
 * Holds a currency name and rate read from a JSON object, defaulting to an empty name and a rate
 * of 1 when a key is missing.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class Currency {
    public final String currencyName;
    public final int currencyRate;

    public Currency(JSONObject json) {
        currencyName = json.optString("currency_name", "");
        currencyRate = json.optInt("currency_rate", 1);
    }

    @NonNull
    @Override
    public String toString() {
        return "Currency{" +
                "name='" + currencyName + '\'' +
                ", rate=" + currencyRate +
                '}';
    }
}
