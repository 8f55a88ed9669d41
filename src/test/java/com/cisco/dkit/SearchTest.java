/*
 * Tests the Search plugin's indexing and search actions, and FileReader's decryption, through the
 * plugins Cordova registers on a fresh MainActivity per test. Each test writes sample books with
 * SampleBook into the activity's external files dir and indexes them with indexBook. It then adds,
 * changes and deletes highlights and page notes, and checks searchBook's JSON hits. The helpers
 * demand exactly one answer per call and strip it down to its message.
 */
package com.cisco.dkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexWriterConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Search and FileReader through the plugins Cordova registers, on sample books in the external files dir. */
@RunWith(DkitRunner.class)
public class SearchTest {

	/**
	 * The page JSON for page 1 of book b1, as the highlight calls pass it.
	 */
	private static final String PAGE1 = "{\"id\":\"p1\",\"pageNumber\":\"1\",\"title\":\"Chapter 1\",\"bookId\":\"b1\"}";
	private MainActivity activity;
	private File files;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(MainActivity.class);
		files = activity.getExternalFilesDir(null);
	}

	/**
	 * Each Search action here must answer exactly once within the wait; the answer list is the
	 * failure message when it doesn't.
	 */
	private String answer(String action, String rawArgs) throws Exception {
		List<String> got = Start.exec(activity, "Search", action, rawArgs);
		assertEquals(got.toString(), 1, got.size());
		return got.get(0);
	}

	private String search(String action, String rawArgs) throws Exception {
		// Drops the "Search.action" and status words, leaving the message; the status is checked
		// only by callers of answer.
		return answer(action, rawArgs).split(" ", 3)[2];
	}

	/**
	 * searchBook takes the query, book id and type; its message is a JSON array of hits.
	 */
	private JSONArray search(String query, String bookId, String type) throws Exception {
		return new JSONArray(search("searchBook", new JSONArray().put(query).put(bookId).put(type).toString()));
	}

	private String index(String bookId, String... bodies) throws Exception {
		// indexBook takes a one-item array holding the book JSON as a string.
		return answer("indexBook", new JSONArray().put(SampleBook.write(files, bookId, bodies).toString()).toString());
	}

	/**
	 * The guid is "g-" plus the id, so a hit can be traced to its highlight; deleted is 0 or 1.
	 */
	private static String highlight(String id, String text, String comment, int deleted) {
		return "{\"id\":\"" + id + "\",\"book\":\"b1\",\"selectedText\":\"" + text + "\",\"highlightComment\":\""
				+ comment + "\",\"guid\":\"g-" + id + "\",\"deleted\":" + deleted + "}";
	}

	/**
	 * A page note on page 2 ("Chapter 2") of b1.
	 */
	private static String note(String id, String comments, int deleted) {
		return "{\"bookId\":\"b1\",\"noteId\":\"" + id + "\",\"pageNumber\":\"2\",\"title\":\"Chapter 2\",\"comments\":\""
				+ comments + "\",\"deleted\":" + deleted + "}";
	}

	@Test
	public void indexBookThenSearchFindsTheWordOnItsPage() throws Exception {
		index("b1", "<body><p>The lighthouse keeper</p></body>", "<body><p>A storm rolled in</p></body>");
		JSONObject hit = search("storm", "b1", "content").getJSONObject(0);
		assertEquals("2", hit.getString("pageNumber"));
		assertEquals("Chapter 2", hit.getString("pageTitle"));
		assertEquals("content", hit.getString("type"));
		assertTrue(hit.getString("snippet").contains("A storm rolled in"));
		// "Keeper" finds "keeper", so case doesn't matter, and the "all" type includes content
		// hits.
		assertEquals(1, search("Keeper", "b1", "all").length());
	}

	@Test
	public void highlightsAreIndexedUpdatedAndDeleted() throws Exception {
		index("b1", "<body><p>The lighthouse keeper</p></body>");
		// updateHighlightIndex takes an array of {page, highlight} pairs.
		search("updateHighlightIndex", "[[{\"page\":" + PAGE1 + ",\"highlight\":" + highlight("h1", "lighthouse keeper", "a lonely job", 0) + "}]]");
		JSONObject hit = search("keeper", "b1", "highlight").getJSONObject(0);
		assertEquals("g-h1", hit.getString("guid"));
		assertEquals("1", hit.getString("pageNumber"));
		// A note-type hit comes from the highlight's comment and carries the highlighted text as
		// its pageTitle.
		assertEquals("lighthouse keeper", search("lonely", "b1", "note").getJSONObject(0).getString("pageTitle"));

		// deleteNote re-indexes the highlight with its new comment
		search("deleteNote", "[" + PAGE1 + "," + highlight("h1", "lighthouse keeper", "a busy job", 0) + "]");
		// The old comment no longer matches while the new one does, so the note entry was replaced
		// rather than added to.
		assertEquals(0, search("lonely", "b1", "note").length());
		assertEquals(1, search("busy", "b1", "note").length());

		// indexHighlight takes the book, the page and the highlight; h2, with an empty comment,
		// adds a second highlight hit for "lighthouse".
		search("indexHighlight", "[{\"bookId\":\"b1\"}," + PAGE1 + "," + highlight("h2", "The lighthouse", "", 0) + "]");
		assertEquals(2, search("lighthouse", "b1", "highlight").length());

		// the deleted flag removes, deleteHighlight removes by the highlight's id
		search("updateHighlightIndex", "[[{\"page\":" + PAGE1 + ",\"highlight\":" + highlight("h1", "", "", 1) + "}]]");
		// Only h2 is left once h1 is sent with deleted 1.
		assertEquals("g-h2", search("lighthouse", "b1", "highlight").getJSONObject(0).getString("guid"));
		// deleteHighlight takes the page as {bookId, id} and a highlight that needs only its id.
		search("deleteHighlight", "[{\"bookId\":\"b1\",\"id\":\"p1\"},{\"id\":\"h2\"}]");
		assertEquals(0, search("lighthouse", "b1", "highlight").length());
	}

	@Test
	public void pageNotesAreIndexedAndDeleted() throws Exception {
		index("b1", "<body><p>One</p></body>", "<body><p>Two</p></body>");
		// bulkAddPageNoteBook takes an array of notes; both notes mention "village" and lie on
		// page 2.
		search("bulkAddPageNoteBook", "[[" + note("n1", "remember the village", 0) + "," + note("n2", "village fair", 0) + "]]");
		JSONArray hits = search("village", "b1", "pagenote");
		assertEquals(2, hits.length());
		assertEquals("Chapter 2", hits.getJSONObject(0).getString("pageTitle"));

		// Sent again with deleted 1, n1 is removed; n3 is then added alone through indexPageNotes,
		// leaving n2 and n3.
		search("bulkAddPageNoteBook", "[[" + note("n1", "", 1) + "]]");
		search("indexPageNotes", "[" + note("n3", "village well", 0) + "]");
		assertEquals(2, search("village", "b1", "pagenote").length());
		search("deletePageNote", "[" + note("n2", "", 0) + "]");
		// After n2 is deleted, the one hit left is n3, whose comments are the snippet.
		assertEquals("village well", search("village", "b1", "pagenote").getJSONObject(0).getString("snippet"));
		assertEquals(1, search("village", "b1", "pagenote").length());
	}

	@Test
	public void deleteBookRemovesItsIndexOnly() throws Exception {
		index("b1", "<body><p>The lighthouse keeper</p></body>");
		// deleteBook removes the book's folder under IndexFile, after which searchBook answers
		// ERROR instead of an empty array.
		search("deleteBook", "[\"b1\"]");
		assertTrue(answer("searchBook", "[\"keeper\",\"b1\",\"content\"]").startsWith("Search.searchBook ERROR"));
		assertFalse(new File(files, "IndexFile/b1").exists());
		// an id that leaves the index folder is refused: the books stay
		search("deleteBook", "[\"../books\"]");
		// The refused id leaves books/b1 in place.
		assertTrue(new File(files, "books/b1/p1.html").exists());
	}

	@Test
	public void searchRules() throws Exception {
		index("b1", "<body><p>The lighthouse keeper</p></body>", "<body><p>The keeper sleeps</p></body>");
		// A blank query and an unknown type each give no hits rather than an error.
		assertEquals(0, search("   ", "b1", "content").length());
		assertEquals(0, search("keeper", "b1", "unknown").length());
		search("bulkAddPageNoteBook", "[[" + note("n1", "keeper notes", 0) + "]]");
		// page notes come first, then content by page number
		JSONArray hits = search("keeper", "b1", "all");
		// In "all", the page note comes first, then the content hits by page number, 1 before 2.
		assertEquals("pagenote", hits.getJSONObject(0).getString("type"));
		assertEquals("1", hits.getJSONObject(1).getString("pageNumber"));
		assertEquals("2", hits.getJSONObject(2).getString("pageNumber"));
	}

	@Test
	public void reindexingReplacesAndAPageWithoutBodyStopsTheBook() throws Exception {
		// Page 2 has no <body>: indexing stops at it, so page 1's alpha is found but page 3's
		// gamma never is.
		index("b1", "<body><p>alpha</p></body>", "no body here beta", "<body><p>gamma</p></body>");
		assertTrue(index("b1", "<body><p>alpha</p></body>", "no body here beta", "<body><p>gamma</p></body>")
				.startsWith("Search.indexBook ERROR"));
		// The second run answers ERROR, and alpha still has one hit, not two.
		assertEquals(1, search("alpha", "b1", "content").length());
		assertEquals(0, search("gamma", "b1", "content").length());
	}

	@Test
	public void fileReaderDecryptsAChapter() throws Exception {
		// FileReader.read takes the page path under the files dir, the book's encrypted key and
		// the epub id that decrypts that key.
		JSONObject book = SampleBook.write(files, "b2", "<body><p>Chapter text</p></body>");
		List<String> got = Start.exec(activity, "FileReader", "read",
				new JSONArray().put("books/b2/p1.html").put(book.getString("key")).put("epub-b2").toString());
		assertTrue(got.toString(), got.get(0).startsWith("FileReader.read OK \"<html><head><title>Chapter 1"));
		// The answer's JSON string shows "/" escaped as "\/".
		assertTrue(got.get(0).contains("<p>Chapter text<\\/p>"));
		// A page file that doesn't exist answers ERROR.
		got = Start.exec(activity, "FileReader", "read",
				new JSONArray().put("books/b2/p9.html").put(book.getString("key")).put("epub-b2").toString());
		assertTrue(got.toString(), got.get(0).startsWith("FileReader.read ERROR"));
	}

	@Test
	public void changesAskedForTogetherAllLand() throws Exception {
		index("b1", "<body><p>The lighthouse keeper</p></body>");
		// Lucene's own write-lock wait (indexPageNotes raises it for every later writer)
		IndexWriterConfig.setDefaultWriteLockTimeout(1000);
		for (int i = 1; i <= 5; i++) {
			// A wait of 0 sends each call without running the looper, so all five are asked for
			// before any has answered.
			Start.exec(activity, "Search", "updateHighlightIndex", "[[{\"page\":" + PAGE1 + ",\"highlight\":"
					+ highlight("h" + i, "lighthouse keeper", "", 0) + "}]]", 0);
		}
		List<String> got = new ArrayList<String>();
		// Runs the looper in 100 ms steps until five answers have come or 100 steps have passed.
		for (int i = 0; i < 100 && got.size() < 5; i++) {
			got.addAll(Start.await(100));
		}
		// All five highlights, h1 to h5, are indexed, none lost to another's lock.
		assertEquals(5, search("keeper", "b1", "highlight").length());
	}
}
