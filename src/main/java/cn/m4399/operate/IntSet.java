package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.TreeSet;

/**
 * The amounts a channel allows, parsed from a comma-separated list such as "10,30,50". A list
 * holding 0 (the default "0") allows any amount of at least 1.
 */
class IntSet {
    private final TreeSet<Integer> values = new TreeSet<>();

    /**
     * Items that are not numbers are skipped.
     */
    static IntSet parse(String csv) {
        IntSet set = new IntSet();
        // csv must not be null. An empty or all-invalid list gives an empty set, which allows any
        // amount.
        for (String item : csv.split(",")) {
            try {
                set.values.add(Integer.parseInt(item.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return set;
    }

    private boolean allowsAny() {
        return values.isEmpty() || values.contains(0);
    }

    /**
     * @return true if the list names this very amount.
     */
    boolean contains2(int money) {
        // Unlike isValid, this ignores the "any amount" rule: with "0", contains2(30) is false.
        return values.contains(money);
    }

    /**
     * @return true if the amount may be paid.
     */
    boolean isValid(int money) {
        // With "10,30,50", 30 is valid and 20 is not. With "0", 20 is valid and 0 is not.
        return money > 0 && (allowsAny() || values.contains(money));
    }

    /**
     * @return the smallest allowed amount not below money, or -1 if none.
     */
    int nextAtLeast(int money) {
        if (allowsAny()) {
            return money > 0 ? money : -1;
        }
        // With "10,30,50", 20 gives 30 and 60 gives -1.
        Integer next = values.ceiling(money);
        return next == null ? -1 : next;
    }

    /**
     * @return the largest allowed amount not above money, or -1 if none.
     */
    int prevAtMost(int money) {
        if (allowsAny()) {
            return money > 0 ? money : -1;
        }
        Integer prev = values.floor(money);
        // With "10,30,50", 20 gives 10 and 5 gives -1. Listed values of 0 or below are never
        // returned.
        return prev == null || prev <= 0 ? -1 : prev;
    }

    @NonNull
    @Override
    public String toString() {
        return values.toString();
    }
}
