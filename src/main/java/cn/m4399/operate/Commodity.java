/*
 * Holds an amount with optional plus and suffix parts and renders it two ways: a compact value
 * string and an HTML-styled display text.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;

public class Commodity {
    private final String value;
    private String plus;
    private String suffix;

    Commodity(String amount) {
        value = amount;
    }

    Commodity setPlus(String plus) {
        this.plus = plus;
        return this;
    }

    Commodity setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    /**
     * Null or empty parts are skipped. Value "6", plus "2" and suffix "1" give "6+2+1".
     */
    public String getValue() {
        String string = value;
        if (!TextUtils.isEmpty(plus)) {
            string += "+" + plus;
        }
        if (!TextUtils.isEmpty(suffix)) {
            string += "+" + suffix;
        }

        return string;
    }

    /**
     * The same parts give "6 + 2 + 1", with the suffix in green. All parts go into the markup as
     * they are before Html.fromHtml parses it.
     */
    public CharSequence getDisplayText() {
        String string = value;
        if (!TextUtils.isEmpty(plus)) {
            string += " + " + plus;
        }
        if (!TextUtils.isEmpty(suffix)) {
            string = String.format("%s + <font color='#54ba3d'>%s</font>", string, suffix);
        }

        return Html.fromHtml(string);
    }

    @NonNull
    @Override
    public String toString() {
        return "Commodity{" +
                "value='" + getValue() + '\'' +
                ", text='" + getDisplayText() + '\'' +
                '}';
    }
}
