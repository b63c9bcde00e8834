package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A named item that is written to and read from JSON.
 */
public abstract class JsonItemBase {

    /**
     * Each subclass supplies its name, its JSON form and its parsing.
     */
    public abstract String getName();

    public abstract JSONObject toJson();

    /**
     * @return an error message, or null when the JSON was read.
     */
    protected abstract String parse(String json);
}
