/*
 * Builds book requests and parses book JSON. getBookUrl formats a user/book path under the
 * repository URL and issues a GET with authentication parameters through DkitHttpClient, passing
 * the response on whether the request succeeded or failed. getBookFromJson reads a book
 * description from the first array element, builds a Book with empty page and highlight lists, and
 * has PageController append one Page for each entry of "pages".
 */
package com.cisco.dkit.controller;

import com.cisco.dkit.collection.Maps;
import com.cisco.dkit.domain.Book;
import com.cisco.dkit.domain.Highlight;
import com.cisco.dkit.domain.Page;
import com.cisco.dkit.http.DkitHttpClient;
import com.cisco.dkit.http.DkitHttpResponse;
import com.cisco.dkit.http.Function;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookController {
	/**
	 * Requests the download URL and encryption key of the book matching the
	 * bookID parameter
	 * 
	 * @param bookId
	 *            The ID of the Book to download
	 * @param repositoryURL
	 *            The URL of the repository
	 * @return The HTTP response of the request
	 */
	public DkitHttpResponse getBookUrl(Integer bookId, String repositoryURL,
			String userId, String authToken, String deviceId, String apiVersion) {

		// repositoryURL is joined directly, so it needs a trailing slash. For example, "base/"
		// with user "u1" and book 42 gives "base/users/u1/books/42". Locale.US keeps the digits
		// from %d in ASCII.
		String downloadUrl = String.format(
				java.util.Locale.US, "%susers/%s/books/%d",
				repositoryURL, userId, bookId);

		return getBookDownloadUrlAndEncryptionKey(downloadUrl, userId,
				authToken, deviceId, apiVersion);
	}

	private DkitHttpResponse getBookDownloadUrlAndEncryptionKey(
			String downloadUrl, String userId, String authToken,
			String deviceId, String apiVersion) {

		Map<String, Object> queryParameters = Maps.map("authToken", authToken,
				"userId", userId, "deviceId", deviceId, "apiVersion", apiVersion);

		DkitHttpClient<DkitHttpResponse> http = new DkitHttpClient<DkitHttpResponse>();

		// Both handlers return the response unchanged, so the caller gets it in either case and
		// has to check its status itself.
		DkitHttpResponse response = http.doGet(downloadUrl, queryParameters)
				.onSuccess(new Function<DkitHttpResponse>() {
					@Override
					public DkitHttpResponse exec(DkitHttpResponse response) {
						return response;
					}
				}).onFailure(new Function<DkitHttpResponse>() {
					@Override
					public DkitHttpResponse exec(DkitHttpResponse response) {
						return response;
					}
				}).result();

		return response;
	}

	public Book getBookFromJson(JSONArray pagesArray) throws JSONException {
		// Element 0 is a string that holds JSON, not a JSON object, so it is parsed separately.
		// getString throws JSONException if it is missing.
		String jsonStr = pagesArray.getString(0);
		JSONObject jsonObject = new JSONObject(jsonStr);
		PageController pageController = new PageController();

		ArrayList<Page> pages = new ArrayList<Page>();
		ArrayList<Highlight> highlights = new ArrayList<Highlight>();

		// path, key, bookId and epubID are required, and getString throws if any of them is
		// absent. The highlights list stays empty here.
		Book book = new Book(jsonObject.getString("path"),
				jsonObject.getString("key"), jsonObject.getString("bookId"),
				jsonObject.getString("epubID"), pages, highlights);

		JSONArray pagesJSONArray = jsonObject.getJSONArray("pages");
		for (int i = 0; i < pagesJSONArray.length(); i++) {
			pageController.getPageFromJSON(pagesJSONArray.getJSONObject(i),book);
		}

		return book;
	}
}
