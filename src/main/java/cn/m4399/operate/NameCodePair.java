package cn.m4399.operate;

/**
 * A name paired with an integer code.
 */
class NameCodePair {
    /**
     * Plain holder with mutable package-visible fields.
     */
    String name;
    int code;

    NameCodePair(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
