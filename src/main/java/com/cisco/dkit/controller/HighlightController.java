/*
 * Turns a highlight JSON object into a Highlight, using empty strings for missing fields,
 * replacing newlines in the comment with spaces, and treating any nonzero "deleted" value as true.
 */
package com.cisco.dkit.controller;

import com.cisco.dkit.domain.Highlight;

import org.json.JSONException;
import org.json.JSONObject;

public class HighlightController {

	public Highlight getHighlightFromJson(JSONObject highlightJson)
			throws JSONException {

		return new Highlight(highlightJson.optString("id"), highlightJson
				.optString("highlightComment").replace("\n", " "),
				highlightJson.optString("selectedText"),
				highlightJson.optString("page"), highlightJson
						.optString("guid"), highlightJson.optInt("deleted") != 0);

	}
}
