/*
 * Carries one page note: its book, note and epub ids, page number, comment text, page title and a
 * deletion flag. Everything is set once in the constructor and read through getters.
 */
package com.cisco.dkit.domain;

public class Pagenote {

	String bookID;
	String noteID;
	String epubID;
	/**
	 * Kept as text rather than a number, so comparing two page numbers as Strings orders them
	 * lexically ("10" before "9").
	 */
	String pageNumber;
	String pageNotesComment;
	String pageTitle;
	private boolean isDelete;

	public Pagenote(String bookID, String noteID, String epubID,
			String pageNumber, String pageNotesComment, String pageTitle,
			boolean isDelete) {
		this.bookID = bookID;
		this.noteID = noteID;
		this.epubID = epubID;
		this.pageNumber = pageNumber;
		this.pageNotesComment = pageNotesComment;
		this.pageTitle = pageTitle;
		this.isDelete = isDelete;
	}

	public String getBookID() {
		return bookID;
	}

	public String getNoteID() {
		return noteID;
	}

	public String getEpubID() {
		return epubID;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public String getPageNotesComment() {
		return pageNotesComment;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public boolean isDelete() {
		return isDelete;
	}

}
