/*
 * Tests Indexer on the application context. Before each test, setUp writes a two-page encrypted
 * sample book into the external files dir, parses it through BookController and indexes it; after
 * each test, tearDown closes the database. The tests cover content search by page, highlight-only
 * search, and dropping and re-making a book's table.
 */
package com.cisco.dkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.cisco.dkit.controller.BookController;
import com.cisco.dkit.controller.Indexer;
import com.cisco.dkit.domain.Book;
import com.cisco.dkit.domain.Highlight;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Indexer, the SQLite FTS3 index, as a caller on the application context uses it. */
@RunWith(DkitRunner.class)
public class IndexerTest {

	private Context context;
	private File files;
	private Book book;
	private Indexer indexer;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		files = context.getExternalFilesDir(null);
		JSONObject json = SampleBook.write(files, "b1", "<body><p>The lighthouse keeper</p></body>",
				"<body><p>A storm rolled in</p></body>");
		// SampleBook.write returns a JSON object, which is passed as its string form inside a
		// one-item array.
		book = new BookController().getBookFromJson(new JSONArray().put(json.toString()));
		indexer = new Indexer(context);
		// The snippets below hold the plain text, so indexing reads the encrypted pages just
		// written under this folder; write must come first.
		indexer.indexBook(book, files);
	}

	@After
	public void tearDown() {
		indexer.closeDkitDatabase();
	}

	@Test
	public void indexBookThenSearchFindsTheWordWithItsPage() throws Exception {
		// Only page 2 holds "storm", so there is exactly one hit, carrying that page's title and
		// number from the book JSON.
		JSONArray hits = indexer.searchBook("b1", "storm", "content");
		assertEquals(1, hits.length());
		assertEquals("Chapter 2", hits.getJSONObject(0).getString("pageTitle"));
		assertEquals("2", hits.getJSONObject(0).getString("pageNumber"));
		assertTrue(hits.getJSONObject(0).getString("snippet").contains("A storm rolled in"));
	}

	@Test
	public void theHighlightTypeMatchesHighlightedTextOnly() throws Exception {
		// The second argument, "a lonely job", and the third, "lighthouse keeper", differ so the
		// test can tell which one the highlight type searches.
		indexer.indexHighlight("b1", book.getPages().get(0),
				new Highlight("h1", "a lonely job", "lighthouse keeper", "p1", "g1", false));
		// "keep" finds "lighthouse keeper", so the query is not limited to whole words.
		JSONArray hits = indexer.searchBook("b1", "keep", "highlight");
		assertEquals(1, hits.length());
		assertEquals("lighthouse keeper", hits.getJSONObject(0).getString("snippet"));
		assertEquals("Chapter 1", hits.getJSONObject(0).getString("pageTitle"));
		// The comment text gives no highlight hit: only the highlighted text is matched.
		assertEquals(0, indexer.searchBook("b1", "lonely", "highlight").length());
	}

	@Test
	public void aDroppedBookIsGoneAndCanBeIndexedAgain() throws Exception {
		try {
			// A second indexBook of the same book throws SQLiteException, so callers must delete
			// before re-indexing.
			indexer.indexBook(book, files);
			fail("a book's table is made once");
		} catch (SQLiteException expected) {
		}
		// After the drop, a search throws rather than returning an empty array.
		indexer.deleteIndexesForBook("b1");
		try {
			indexer.searchBook("b1", "storm", "content");
			fail("the table is dropped");
		} catch (SQLiteException expected) {
		}
		// The same book then indexes again and is searchable as before.
		indexer.indexBook(book, files);
		assertEquals(1, indexer.searchBook("b1", "storm", "content").length());
	}
}
