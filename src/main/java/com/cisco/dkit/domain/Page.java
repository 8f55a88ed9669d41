package com.cisco.dkit.domain;

/**
 * One page of a book: its identifiers, the key and path of its encrypted file, its number and
 * title.
 */
public class Page {

	/**
	 * Every field starts null, and the setters take any value, null included.
	 */
	private String bookId;
	private String key;
	private String pageId;
	/**
	 * Held as text, so comparing two page numbers as Strings puts "10" before "2".
	 */
	private String pageNumber;
	private String path;
	private String title;

	public String getBookId() {
		return bookId;
	}

	public String getKey() {
		return key;
	}

	public String getPageId() {
		return pageId;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
