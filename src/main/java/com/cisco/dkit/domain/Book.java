/*
 * Mutable value object for one book: its storage path, key, book and epub ids, pages and
 * highlights. The constructor stores both lists by reference, so the caller, the getters and later
 * changes all share the same List objects.
 */
package com.cisco.dkit.domain;

import java.util.List;

public class Book {

	private String bookPath;
	private String key;
	private String bookId;
	/**
	 * Set only by the constructor, since no setter exists for it.
	 */
	private String epubId;
	private List<Page> pages;
	/**
	 * Set only by the constructor, and returned as-is by getHighlightList.
	 */
	private List<Highlight> highlightList;

	public Book(String bookPath, String key, String bookId, String epubId,
			List<Page> pages, List<Highlight> highlightList) {
		this.bookPath = bookPath;
		this.key = key;
		this.bookId = bookId;
		this.epubId = epubId;
		this.pages = pages;
		this.highlightList = highlightList;
	}

	public String getBookPath() {
		return bookPath;
	}

	public String getKey() {
		return key;
	}

	public String getBookId() {
		return bookId;
	}

	public List<Page> getPages() {
		return pages;
	}

	public List<Highlight> getHighlightList() {
		return this.highlightList;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public String getEpubId() {
		return epubId;
	}

}
