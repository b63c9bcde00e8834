package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * A game's order: the money to pay, the game's own mark for it and the optional commodity and
 * passthrough. Setters return the order, so a game can chain them.
 */
public class Order {
    /**
     * The longest mark a game may pass.
     */
    public static final int MARK_MAX_LENGTH = 32;
    /**
     * The characters a mark may hold.
     */
    public static final String MARK_CHARSETS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";

    /**
     * Fixed at construction, as is mark; the other fields are set afterwards through the chained
     * setters.
     */
    private final int money;
    private final String mark;
    /**
     * False unless the game calls supportExcess(true).
     */
    private boolean supportExcess;
    private String commodity;
    private String passthrough;

    /**
     * The mark is kept as given; MARK_MAX_LENGTH and MARK_CHARSETS are not checked here.
     */
    public Order(int money, String mark) {
        this.money = money;
        this.mark = mark;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    /**
     * @param supportExcess true if the user may pay more than the money, for a larger amount of
     *                      the game's currency.
     */
    public Order supportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
        return this;
    }

    /**
     * False for both a null and an empty commodity.
     */
    public boolean hasCommodity() {
        return commodity != null && commodity.length() > 0;
    }

    public String commodity() {
        return commodity;
    }

    public Order commodity(String commodity) {
        this.commodity = commodity;
        return this;
    }

    public String passthrough() {
        return passthrough;
    }

    public Order passthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "Order{money=" + money + ", mark='" + mark + "', supportExcess=" + supportExcess
                + ", commodity='" + commodity + "', passthrough='" + passthrough + "'}";
    }
}
