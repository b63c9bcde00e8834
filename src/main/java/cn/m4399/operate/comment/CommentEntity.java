/*
 * Parses the prompt configuration returned by the comment endpoint. It implements Serializable so
 * it can be passed to CommentDialogFragment as an activity argument. parse reads the "auto" block
 * when present, else the "manual" block, and takes the two toast texts from "comment". isSuccess
 * uses JsonChecker on the code and result fields of the body.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentEntity implements ResponseParser, Serializable {

	/**
	 * Daily cap on dismissals, compared with the count in the dismissal record.
	 */
	int times;
	/**
	 * Cap on declined prompts across days, compared with the count in the not-prompt record.
	 */
	int totalTimes;
	/**
	 * Seconds the countdown waits before prompting. A value of 0 also makes a destroyed dialog ask
	 * the controller to resume the countdown.
	 */
	int cycle;
	String content;
	boolean closeVisible;
	ButtonEntity topButtonEntity, negativeButtonEntity, positiveButtonEntity;
	String unComment;
	String commentSuccess;

	static class ButtonEntity implements Serializable {

		String name;
		String func;

		private void parse(JSONObject json) {
			if (json == null) {
				return;
			}
			this.name = json.optString("name");
			this.func = json.optString("func");
		}
	}

	private void parseButtonJson(JSONObject object) {
		this.times = object.optInt("times");
		this.totalTimes = object.optInt("total_times");
		this.cycle = object.optInt("cycle");
		this.content = object.optString("content");
		// The close button shows whenever a btn_x object exists; its contents are not read.
		this.closeVisible = object.optJSONObject("btn_x") != null;

		JSONArray array = object.optJSONArray("buttons");
		// All three button entities are created before the array is read. Indexes 0, 1 and 2 map
		// to top, negative and positive, and a missing entry leaves that name null, so the
		// fragment hides the button.
		topButtonEntity = new ButtonEntity();
		negativeButtonEntity = new ButtonEntity();
		positiveButtonEntity = new ButtonEntity();
		if (array != null) {
			if (array.length() > 0) {
				JSONObject object1 = array.optJSONObject(0);
				topButtonEntity.parse(object1);
			}
			if (array.length() > 1) {
				JSONObject object1 = array.optJSONObject(1);
				negativeButtonEntity.parse(object1);
			}
			if (array.length() > 2) {
				JSONObject object1 = array.optJSONObject(2);
				positiveButtonEntity.parse(object1);
			}
		}
	}

	@Override
	public boolean isSuccess(int status, JSONObject body) {
		return new JsonChecker().equalsTo(200, "code").notEmpty("result").check(body);
	}

	@Override
	public void parse(JSONObject body) {
		if (body == null) {
			return;
		}
		JSONObject auto = body.optJSONObject("auto");
		JSONObject manual = body.optJSONObject("manual");
		// Only one block is parsed, and "auto" wins when both are present.
		if (auto != null) {
			parseButtonJson(auto);
		} else if (manual != null) {
			parseButtonJson(manual);
		}
		JSONObject comment = body.optJSONObject("comment");
		if (comment != null) {
			unComment = comment.optString("not_comment");
			commentSuccess = comment.optString("comment_success");
		}
	}

}
