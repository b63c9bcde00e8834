package cn.m4399.operate.support;

/**
 * A test on one value (java.util.function.Predicate only exists from API 24).
 */
public interface Predicate<T> {
    /**
     * Returns true when t passes the test.
     */
    boolean test(T t);
}
