/*
 * Shared plugin constants: the Lucene version and a shared analyzer, index field and token names,
 * the SharedPreferences key, the log tag and numeric limits.
 */
package com.cisco.dkit.plugins;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

/**
 * The constants used in the plugins present in the DKit.
 *
 */
public interface DKitConstants {

	/**
	 * The analyzer below is built with this version, so changing it changes how text is tokenized.
	 */
	Version LUCENE_VERSION = Version.LUCENE_36;
	String USER_PREFERENCE = "userPreference";
	/**
	 * Several constants hold the same text, e.g. HIGHLIGHT_NOTES_TOKEN and its _NA and _LWR forms
	 * all equal "highlightTextComment"; editing one does not change the others.
	 */
	String HIGHLIGHT_NOTES_TOKEN_NA_LWR = "highlightTextComment";
	String BOOK_INDEX_TABLE = "FTS_BOOK_";
	String RECORD_ID_TOKEN = "recordId";
	String LOG_TAG = "DKIT";
	String AUTH_TOKEN = "authToken";
	String USER_ID = "userId";
	String API_VERSION = "2";
	String TYPE_TOKEN = "type";
	String HIGHLIGHT = "highlight";
	String NOTE = "note";
	/**
	 * A single instance created when the interface is first initialized and shared by every class
	 * that reads it.
	 */
	StandardAnalyzer STANDARD_ANALYZER = new StandardAnalyzer(LUCENE_VERSION);
	String PAGE_NUMBER_TOKEN = "pageNumber";
	String GUID = "guid";
	String CONTENT_TOKEN_NA = "content";
	String CHARSET_TYPE = "UTF-8";
	String HIGHLIGHT_NOTES_TOKEN_NA = "highlightTextComment";
	String CONTENT_TOKEN_NA_LWR = "content";
	/**
	 * Holds two Unicode class escapes with no enclosing brackets; used alone as a pattern, it
	 * matches a punctuation character followed by a symbol character.
	 */
	String SPECIAL_CHAR_REGEX = "\\p{P}\\p{S}";
	String BOOKID_TOKEN = "bookId";
	String HIGHLIGHT_NOTES_TOKEN = "highlightTextComment";
	String CONTENT_TOKEN = "content";
	String PAGENOTE = "pagenote";
	String CONTENT = "content";	
	String HIGHLIGHT_TEXT_TOKEN_NA = "highlightText";
	/**
	 * Read from the system property once, at class initialization.
	 */
	String LINE_SEPERATOR = System.getProperty("line.separator");
	String HIGHLIGHT_TEXT_TOKEN_NA_LWR = "highlightText";
	String HIGHLIGHT_TEXT_TOKEN = "highlightText";
	String PAGENOTE_TEXT_TOKEN_NA = "pagenoteText";
	String PAGENOTE_TEXT_TOKEN_NA_LWR = "pagenoteText";
	int CONTENT_SNIPPET_LENGTH = 40;
	String TITLE_TOKEN = "title";
	String PAGENOTE_TEXT_TOKEN = "pagenoteText";
	int MAX_RESULT_COUNT = 120;
}
