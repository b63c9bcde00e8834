package cn.m4399.operate.account.verify;

import cn.m4399.operate.support.ChainedMap;

/**
 * The answer of a verify dialog, sent back to the server as JSON.
 */
public class RetValue extends ChainedMap<String, String> {
    @Override
    public RetValue chain(String key, String value) {
        super.chain(key, value);
        return this;
    }
}
