/*
 * Fills one notice entry's public fields from a JSON object, after the base class has parsed its
 * own part.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class NoticeItem extends BaseModel {
    public boolean onlyFirst;
    public String itemId;
    public String content;
    public String funcName;
    public String tips;
    public String title;
    public int sortOrder;
    public int itemType;

    @Override
    void parseFrom(JSONObject json) {
        super.parseFrom(json);

        // Only a value of exactly 1 gives true; a missing key, 0 or 2 all give false.
        this.onlyFirst = json.optInt("only_first", 0) == 1 ? true : false;
        this.itemId = json.optString("id");
        this.content = json.optString("content");
        this.funcName = json.optString("funcname");
        this.tips = json.optString("tips");
        this.title = json.optString("title");
        // A missing sort or type key leaves 0.
        this.sortOrder = json.optInt("sort", 0);
        this.itemType = json.optInt("type", 0);
    }
}
