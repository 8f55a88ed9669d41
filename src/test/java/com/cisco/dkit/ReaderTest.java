/*
 * Tests the Reader plugin's downloadUrlForBook action and DkitHttpClient.doPost over HTTPS against
 * the book repository that stubs.BookRepository starts for each test. Reader calls go through
 * Start.exec on a fresh MainActivity, and each answer is compared as its printed "Service.action
 * STATUS message" line.
 */
package com.cisco.dkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.dkit.collection.Maps;
import com.cisco.dkit.http.DkitHttpClient;
import com.cisco.dkit.http.DkitHttpResponse;
import com.cisco.dkit.http.Function;
import com.sun.net.httpserver.HttpsServer;

import stubs.BookRepository;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Reader's download URL over HTTPS, against the book repository stand-in of stubs/ on a free port. */
@RunWith(DkitRunner.class)
public class ReaderTest {

	private HttpsServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back for the URL.
		server = BookRepository.start(0, "stubs/catalogue.properties");
		url = "https://localhost:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Builds rawArgs as cordova.exec sends them: the numeric book id, the user, the token, the
	 * device, the repository URL and "2".
	 */
	private List<String> downloadUrl(int bookId, String token) throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		return Start.exec(activity, "Reader", "downloadUrlForBook",
				"[" + bookId + ",\"reader1\",\"" + token + "\",\"device-1\",\"" + url + "\",\"2\"]");
	}

	@Test
	public void aKnownBookAnswersItsDownloadUrlAndKey() throws Exception {
		// also where the locale writes numbers with other digits
		try {
			// Both locales must give the identical answer, so a request or URL built with
			// locale-formatted numbers would fail the second pass.
			for (Locale locale : new Locale[] { Locale.US, Locale.forLanguageTag("ar-EG") }) {
				Locale.setDefault(locale);
				// The download URL and key come from the repository's catalogue; the message shows
				// each slash escaped as \/.
				assertEquals("[Reader.downloadUrlForBook OK {\"bookId\":\"42\",\"downloadUrl\":\"https:\\/\\/localhost:8443\\/downloads\\/42.epub\","
						+ "\"key\":\"AQ2y6Wu8jXiQJ6WSWYE5yQ==\"}]", downloadUrl(42, "token-1").toString());
			}
		} finally {
			// Restored in finally so that a failed assertion leaves later tests on US.
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void anUnknownBookOrAWrongTokenAnswersTheErrorCallbackWithTheServersCode() throws Exception {
		// An unknown id gives 404 and a wrong token 401; the server's body comes back as a string
		// under "status", beside the numeric code.
		assertEquals("[Reader.downloadUrlForBook ERROR {\"status\":\"{\\\"error\\\":\\\"not found\\\"}\",\"responseCode\":404}]",
				downloadUrl(99, "token-1").toString());
		assertEquals("[Reader.downloadUrlForBook ERROR {\"status\":\"{\\\"error\\\":\\\"unauthorized\\\"}\",\"responseCode\":401}]",
				downloadUrl(42, "wrong").toString());
	}

	@Test
	public void doPostReturnsTheServersStatusAndBody() throws Exception {
		// Identity handler: the same response is returned whether doPost succeeds or fails, so
		// result() yields it either way.
		Function<DkitHttpResponse> same = new Function<DkitHttpResponse>() {
			@Override
			public DkitHttpResponse exec(DkitHttpResponse response) {
				return response;
			}
		};
		// Maps.map builds the posted parameters from the single authToken pair.
		DkitHttpResponse ok = new DkitHttpClient<DkitHttpResponse>().doPost(url + "users/reader1/books/7",
				Maps.map("authToken", "token-1")).onSuccess(same).onFailure(same).result();
		assertEquals(200, ok.getResponseCode());
		assertTrue(ok.getResponse(), ok.getResponse().contains("\"downloadUrl\":\"https://localhost:8443/downloads/7.epub\""));
		DkitHttpResponse refused = new DkitHttpClient<DkitHttpResponse>().doPost(url + "users/reader1/books/7",
				Maps.map("authToken", "wrong")).onSuccess(same).onFailure(same).result();
		// A refused token still yields a response, through onFailure, carrying the server's code.
		assertEquals(401, refused.getResponseCode());
	}
}
