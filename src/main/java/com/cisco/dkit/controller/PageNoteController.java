/*
 * Turns a page-note JSON object into a Pagenote, using empty strings for missing fields and
 * treating any nonzero "deleted" value as true.
 */
package com.cisco.dkit.controller;

import com.cisco.dkit.domain.Pagenote;

import org.json.JSONException;
import org.json.JSONObject;

public class PageNoteController {

	public Pagenote getPageNoteFromJSON(JSONObject pageNoteJson) throws JSONException {
		
		return new Pagenote(pageNoteJson.optString("bookId"), pageNoteJson
				.optString("noteId"), pageNoteJson.optString("epubId"),
				pageNoteJson.optString("pageNumber"), pageNoteJson
						.optString("comments"), pageNoteJson.optString("title"),pageNoteJson.optInt(
								"deleted")!= 0);
		
	}
}
