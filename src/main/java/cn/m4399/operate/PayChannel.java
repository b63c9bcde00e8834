/*
 * Builds one payment channel from its JSON config. It holds display fields, a maintenance flag
 * computed once from the status and time window, the allowed-amount IntSet, and a list of quick
 * amount options. The amount checks and resolve methods delegate to IntSet and return either an
 * amount or -1. canPay needs both resolve methods to give an amount.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayChannel {
    // Default time is 6s
    private static final int DEFAULT_FINISH_TIME = 6;

    // 渠道状态
    // Enable state of pay sdk.
    private static final int STAT_ENABLED = 0;

    /**
     * Status 1 means the channel never counts as in maintenance. Any status other than 0 or 1 does
     * not count either.
     */
    private static final int STAT_DISABLED = 1;

    // Channel sdk
    public final String id;
    public final String shortName;
    public final String iconUrl;
    private final List<Integer> handyMoney;

    // Available amounts.
    private final IntSet allowMoney;

    public final String intro;
    public final int rank;
    public final String description;
    /**
     * Read from sdk_finish_time and set to DEFAULT_FINISH_TIME when the key is absent.
     */
    public final int inquiryDuration;
    public final boolean inMaintenance;
    public final String maintenanceMessage;

    private final String sdkTelephone;
    private final String sdkUnknownError;

    PayChannel(String channelId, JSONObject channelData) {
        id = channelId;
        shortName = channelData.optString("sdk_name", "");
        iconUrl = channelData.optString("ico_url", "");
        allowMoney = IntSet.parse(channelData.optString("sdk_allow_money", "0"));
        // This must run after id is assigned, because parseHandyMoney calls isSdkAvailable, which
        // reads id. sdk_allow_money is parsed a second time here as one possible source of the
        // list.
        handyMoney = parseHandyMoney(
                channelId,
                channelData.optString("sdk_allow_money", "0"),
                channelData.optString("sdk_hand_money", "0")
        );
        rank = channelData.optInt("sdk_rank");
        description = channelData.optString("introduction");
        // Evaluated once with the current clock, so later crossing the start or end time does not
        // change the flag.
        inMaintenance = isInMaintenance(channelData);
        maintenanceMessage = channelData.optString("shutdown", "");
        inquiryDuration = channelData.optInt("sdk_finish_time", DEFAULT_FINISH_TIME);
        intro = channelData.optString("intro", "");

        // These two fields are private and appear only in toString.
        sdkTelephone = channelData.optString("sdk_telphone");
        // Replace colons with commas for display.
        sdkUnknownError = channelData.optString("sdk_unknow_err")
                .replaceAll("[:：]", "，");
    }

    /**
     * With status 0, both times set means maintenance only strictly between them. Only a start
     * time means maintenance after it. Any other mix, such as both times missing or only an end
     * time, means maintenance. A missing "stat" is read as 0 and takes the enabled branch.
     */
    private static boolean isInMaintenance(JSONObject data) {
        int state = data.optInt("stat");
        long startAt = parseTime(data.optString("starttime"));
        long endAt = parseTime(data.optString("endtime"));

        if (STAT_DISABLED == state) {
            return false;
        }
        if (STAT_ENABLED == state) {
            final long nowTimeMs = System.currentTimeMillis();
            if (startAt > 0 && endAt > 0) {
                return nowTimeMs > startAt && nowTimeMs < endAt;
            } else if (startAt > 0 && endAt == 0) {
                return nowTimeMs > startAt;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Timestamp.valueOf expects the JDBC "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form, read in the
     * default time zone, and the result is epoch milliseconds. An empty or malformed string gives
     * 0, which isInMaintenance treats as no time set.
     */
    private static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }

        try {
            Timestamp timestamp = Timestamp.valueOf(time);
            return timestamp.getTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Splits the chosen expression on commas and parses each piece, so "10,50,100" becomes [10,
     * 50, 100] and the default "0" becomes [0]. Each piece must be a plain integer without spaces.
     * Otherwise NumberFormatException escapes the constructor.
     */
    private List<Integer> parseHandyMoney(String channelId, String allowMoney, String handyMoney) {
        List<Integer> moneyOptions = new ArrayList<>();
        String moneyExpr = isSdkAvailable() ? allowMoney : handyMoney;
        for (String money : moneyExpr.split(",")) {
            moneyOptions.add(Integer.parseInt(money));
        }
        return moneyOptions;
    }

    public List<Integer> getHandyMoney() {
        return handyMoney;
    }

    public boolean isSdkAvailable() {
        return StatusCodes.isLoginError(id);
    }

    /**
     * Checks if the channel supports {@code money}.
     *
     * @param money Amount of money
     */
    public boolean supportsMoney(int money) {
        return allowMoney.contains2(money);
    }

    /**
     * Checks {@code money} against the allowed amounts.
     *
     * @param money Amount of money
     */
    public boolean supportsMoneyStrict(int money) {
        return allowMoney.isValid(money);
    }

    /**
     * Whether both {@link #resolveAmount(int, boolean, boolean)} and
     * {@link #resolveAmountOnly(int, boolean)} give a valid amount.
     */
    public boolean canPay(int money, boolean tryPurchase, boolean mustBeRoundUp) {
        // tryPurchase is passed as both resolveAmount's strict flag and resolveAmountOnly's
        // prevNear flag. When it is true, IntSet.nextAtLeast and prevAtMost must both return more
        // than -1. When it is false, both checks reduce to allowMoney.isValid(money).
        return resolveAmount(money, tryPurchase, mustBeRoundUp) > -1
                && resolveAmountOnly(money, tryPurchase) > -1;
    }

    /**
     * @return The amount of money to pay, or -1 if it is not allowed.
     */
    public final int resolveAmount(int money, boolean strict, boolean roundUp) {
        // Strict mode returns whatever nextAtLeast gives. Non-strict mode never changes the amount
        // and only accepts or rejects it.
        if (strict) {
            return allowMoney.nextAtLeast(money);
        } else {
            return allowMoney.isValid(money) ? money : -1;
        }
    }

    /**
     * @return The amount of money to pay, or -1 if it is not allowed.
     */
    public final int resolveAmountOnly(int money, boolean prevNear) {
        // Same pattern as resolveAmount, except the strict branch uses prevAtMost.
        if (prevNear) {
            return allowMoney.prevAtMost(money);
        } else {
            return allowMoney.isValid(money) ? money : -1;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "PayChannel{" +
                "id='" + id + '\'' +
                ", shortName='" + shortName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", handyMoney=" + handyMoney +
                ", allowMoney=" + allowMoney +
                ", intro='" + intro + '\'' +
                ", rank=" + rank +
                ", inquiryDuration=" + inquiryDuration +
                ", inMtState=" + inMaintenance +
                ", inMtMessage='" + maintenanceMessage + '\'' +
                ", sdkTelephone='" + sdkTelephone + '\'' +
                ", sdkUnknownError='" + sdkUnknownError + '\'' +
                '}';
    }
}
