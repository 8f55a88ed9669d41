/*
 * Keeps one SQLite FTS3 virtual table per book in the "dkitIndexDb" database, created by indexBook
 * rather than in onCreate. indexBook decrypts each page, strips its HTML and inserts it as a
 * "content" row, and indexHighlight adds "highlight" rows to the same table. searchBook runs a
 * prefix MATCH over either kind of row and returns snippets with the page title and number as
 * JSON. The other calls use the table that indexBook creates, and deleteIndexesForBook drops it.
 */
package com.cisco.dkit.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;

import com.cisco.dkit.domain.Book;
import com.cisco.dkit.domain.Highlight;
import com.cisco.dkit.domain.Page;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class Indexer extends SQLiteOpenHelper {

	public Indexer(Context context) {
		super(context, "dkitIndexDb", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// NOT USED
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// NOT USED
	}

	/*******************************************/
	/* Method to index one book. */
	/* It creates one table for one book. */
	/*******************************************/
	public void indexBook(Book book, File bookLocation) throws Exception {

		SQLiteDatabase db = getWritableDatabase();
		// The book id is wrapped as a quoted identifier, so id 12 becomes the table name
		// FTS_BOOK_12 in double quotes.
		String tableName = quoteIdentifier("FTS_BOOK_" + book.getBookId());

		// There is no IF NOT EXISTS, so indexing the same book twice throws unless
		// deleteIndexesForBook runs first. The porter tokenizer stems words, so "pages" also
		// matches "page".
		String createFTS3TableQuery = String.format(
				java.util.Locale.getDefault(),
				"CREATE VIRTUAL TABLE %s USING fts3 (content, book_id, title, page_number, record_id, type, note, note_title, tokenize=porter);",
				tableName);

		// create table with above query
		db.execSQL(createFTS3TableQuery);

		// default values
		ContentValues values = new ContentValues();
		// One ContentValues object is reused for every row and cleared after each insert.
		PageController pageController = new PageController();

		// add records
		for (Page page : book.getPages()) {

			// Each page is decrypted with its own key and the book's epub id, and Html.fromHtml
			// reduces it to plain text so markup is not indexed.
			String pageContent = Html.fromHtml(
					pageController.getDecryptedFileContents(page.getKey(),
							bookLocation, page.getPath(), book.getEpubId()))
					.toString();

			values.put("content", pageContent);
			values.put("title", page.getTitle());
			values.put("page_number", page.getPageNumber());
			values.put("book_id", page.getBookId());
			values.put("record_id", page.getPageId());
			values.put("type", "content");
			values.put("note", "");
			values.put("note_title", "");

			db.insert(tableName, null, values);
			values.clear();
		}
	}

	/************************************************/
	/* Method to add highlights to the corresponding index */
	/************************************************/

	public void indexHighlight(String bookId, Page page, Highlight highlight) {

		// content is left empty so content searches skip this row. The selected text goes into
		// note_title and the comment into note. record_id joins the page and highlight ids, for
		// example "p7|h3".
		SQLiteDatabase db = getWritableDatabase();

		// fts table name
		String tableName = quoteIdentifier("FTS_BOOK_" + bookId);

		// store into table as highlight type
		ContentValues values = new ContentValues();

		values.put("content", "");
		values.put("title", page.getTitle());
		values.put("page_number", page.getPageNumber());
		values.put("book_id", bookId);
		values.put("record_id",
				page.getPageId() + "|" + highlight.getHighlightId());
		values.put("type", "highlight");
		values.put("note", highlight.getHighlightComment());
		values.put("note_title", highlight.getHighlightedText());

		db.insert(tableName, null, values);

		values.clear();
	}

	/***********************/ 
	/* Method to search index*/
	/**********************/
	public JSONArray searchBook(String bookId, String singularRelaxedSearchTerm, String type)
			throws Exception {

		// Result set
		JSONArray searchResults = new JSONArray();

		String tableName = quoteIdentifier("FTS_BOOK_" + bookId);

		// The trailing * makes this a prefix query, so "read" also matches "reading".
		String relaxedSearchTerm = singularRelaxedSearchTerm + "*";
		String query="";
		String matchExpression="";
		if(type.equalsIgnoreCase("highlight"))
		{
		 // snippet arguments are empty start and end markers, "..." as the ellipsis, column 7 and
		 // 8 tokens. Counting from content=0, column 7 is note_title. The term is bound as a
		 // parameter, while FTS operators inside it still take effect.
		 query = String
		.format(java.util.Locale.getDefault(),
			"SELECT snippet(%s, \"%s\", \"%s\", \"%s\", 7, 8), title, page_number FROM %s WHERE %s MATCH ?",
			tableName, "", "", "...", tableName,
			tableName);
		 matchExpression = "note_title:" + relaxedSearchTerm;
		}else{
		 query = String
				.format(java.util.Locale.getDefault(),
					"SELECT snippet(%s, \"%s\", \"%s\", \"%s\", 0), title, page_number FROM %s WHERE %s MATCH ?",
					tableName, "", "", "...", tableName,
					tableName);
		 // A row matches if either its content or its title has the prefix. The snippet is taken
		 // from column 0, which is content.
		 matchExpression = "content:" + relaxedSearchTerm + " OR title:" + relaxedSearchTerm;
		}
		
		Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { matchExpression });

		// With no rows, moveToFirst returns false and an empty array is returned.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// collect into search results
				JSONObject result = new JSONObject();

				result.putOpt("snippet", cursor.getString(0));
				result.putOpt("pageTitle", cursor.getString(1));
				result.putOpt("pageNumber", cursor.getString(2));

				searchResults.put(result);

			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		return searchResults;
	}
	
	public void deleteIndexesForBook(String bookId){
        SQLiteDatabase db = getWritableDatabase();

        String tableName = quoteIdentifier("FTS_BOOK_" + bookId);
        
        // IF EXISTS makes deleting a book that was never indexed do nothing.
        String deleteTableStatement = "DROP TABLE IF EXISTS " + tableName;

        db.execSQL(deleteTableStatement);
    }
	
	public void closeDkitDatabase(){
		// Closes the helper's shared database, and a later getWritableDatabase call opens it
		// again.
		SQLiteDatabase db = getWritableDatabase();
        db.close();
	}

	/**
	 * Embedded double quotes are doubled, so a"b becomes "a""b" with surrounding quotes.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
