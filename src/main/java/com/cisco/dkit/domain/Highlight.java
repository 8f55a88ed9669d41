/*
 * Carries one highlight: its id, comment, highlighted text, owning page id, guid and a deletion
 * flag. Only getters follow the constructor, so the values never change after construction.
 */
package com.cisco.dkit.domain;

public class Highlight {

	String highlightId;
	String highlightComment;
	String highlightedText;
	String pageId;
	private boolean delete;
	String guid;

	/**
	 * Parameter order puts guid before the deletion flag, unlike the field order; the five String
	 * arguments are positional, so passing two of them in the wrong order still compiles.
	 */
	public Highlight(String highlightId, String highlightComment,
			String highlightedText, String pageId, String guid,
			boolean isDelete) {
		this.highlightId = highlightId;
		this.highlightComment = highlightComment;
		this.highlightedText = highlightedText;
		this.pageId = pageId;
		this.delete = isDelete;
		this.guid = guid;
	}

	public String getHighlightId() {
		return highlightId;
	}

	public String getHighlightComment() {
		return highlightComment;
	}

	public String getHighlightedText() {
		return highlightedText;
	}

	public String getPageId() {
		return pageId;
	}

	public boolean isDelete() {
		return delete;
	}

	public String getGuid() {
		return guid;
	}
}
