package cn.m4399.operate;

/**
 * The China Mobile one-key login settings in force; DataCache falls back to a default-built one.
 */
public class UmcConfigBean {

    public static class Builder {
        public UmcConfigBean build() {
            // Every build gives a new bean; the builder sets nothing.
            return new UmcConfigBean();
        }
    }
}
