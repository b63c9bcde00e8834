/*
 * An item that carries only a name: it serializes to an empty JSON object, and its parse step
 * returns null without reading the input.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class JsonNamedItem extends JsonItemBase {
    private final String name;

    public JsonNamedItem(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    @Override
    protected String parse(String json) {
        return null;
    }
}
