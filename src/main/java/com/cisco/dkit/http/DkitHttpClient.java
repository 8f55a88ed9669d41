/*
 * Runs one HTTP request and lets callers chain handlers on its outcome. doPost or doGet stores a
 * DkitHttpResponse, onSuccess or onFailure run a Function on it and keep the returned value, and
 * result() hands that value back. A request must come before either handler, because the handlers
 * read the stored response. Any exception during a request becomes a response with code -1 and the
 * text "Exception " plus the message, which isSuccess counts as failure.
 */
package com.cisco.dkit.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DkitHttpClient<T> {

	private DkitHttpResponse dkitHttpResponse;

	private final DefaultHttpClient client = new DefaultHttpClient();

	/**
	 * Stays null when no handler matched, e.g. a 404 followed by onSuccess alone; a later matching
	 * handler overwrites it.
	 */
	private T result;

	/**
	 * Sends params as a URL-encoded form body; each value is cast to String, so a non-String value
	 * throws, and the request ends as a -1 response.
	 */
	public DkitHttpClient<T> doPost(String url, Map<String, Object> params) {
		HttpPost post = new HttpPost(url);
		try {
			addUrlParameters(params, post);
			HttpResponse response = client.execute(post);
			this.dkitHttpResponse = new DkitHttpResponse(getBody(response),
					 response.getStatusLine().getStatusCode());
		} catch (Exception exception) {
			this.dkitHttpResponse = new DkitHttpResponse("Exception "
					+ exception.getMessage(), -1);
		}
		return this;
	}

	/**
	 * Connection is cast to HttpsURLConnection, so a plain http URL throws here, and so does a
	 * null headers map; both end as a -1 response.
	 */
	public DkitHttpClient<T> doGet(String url, Map<String, Object> headers) {
		HttpGet get = new HttpGet(url);

		try {
			URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj
					.openConnection();

			// optional default is GET
			con.setRequestMethod("GET");

			// add request header
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				// Header values go through toString, so any object type is accepted, unlike
				// doPost's String cast.
				con.setRequestProperty(entry.getKey(), entry.getValue()
						.toString());
			}

			// Reading the code first lets the stream be chosen by status before any body is read.
			int responseCode = con.getResponseCode();

			// An error status (400 and up) has its body in the error stream.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(responseCode >= 400 ? con.getErrorStream() : con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			// readLine strips line breaks and lines are joined directly, so a multi-line body
			// comes back as one line.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			con.disconnect();
			this.dkitHttpResponse = new DkitHttpResponse(response.toString(),responseCode);
		} 
		catch (Exception exception) {
			this.dkitHttpResponse = new DkitHttpResponse(
					"Exception " + exception.getMessage(), -1);
		}
		return this;
	}

	/**
	 * Runs only for status 200 to 299.
	 */
	public DkitHttpClient<T> onSuccess(Function<? extends T> function) {
		if (function != null && this.dkitHttpResponse.isSuccess()) {
			this.result = function.exec(this.dkitHttpResponse);
		}
		return this;
	}

	/**
	 * Runs for every non-2xx code, including 3xx and -1, a wider set than
	 * DkitHttpResponse.isFailure.
	 */
	public DkitHttpClient<T> onFailure(Function<? extends T> function) {
		if (function != null && !this.dkitHttpResponse.isSuccess()) {
			this.result = function.exec(this.dkitHttpResponse);
		}
		return this;
	}

	public T result() {
		return this.result;
	}

	/**
	 * Reads the entity with the platform default charset and joins lines without separators, as
	 * doGet does.
	 */
	private static String getBody(HttpResponse response) throws IOException {
		InputStream bodyIs = response.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(bodyIs));

		String line = null;
		String body = "";
		while ((line = reader.readLine()) != null) {
			body += line;
		}
		return body;
	}

	private void addUrlParameters(Map<String, Object> params, HttpPost post)
			throws UnsupportedEncodingException {
		// A null map leaves the POST without a body.
		if (params != null) {
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			for (String key : params.keySet()) {
				urlParameters.add(new BasicNameValuePair(key, (String) params
						.get(key)));
			}
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
		}
	}

	/**
	 * Adds each entry as a request header, casting every value to String.
	 */
	private void addHeaders(Map<String, Object> params, HttpGet get) {
		if (params != null) {
			for (String key : params.keySet()) {
				get.addHeader(key, (String) params.get(key));
			}
		}
	}
}
