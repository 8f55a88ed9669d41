/*
 * Immutable pair of a response body and its status code. isSuccess covers 200 to 299 and isFailure
 * 400 to 505, so codes such as 302, 506 or -1 count as neither.
 */
package com.cisco.dkit.http;

import org.json.JSONException;
import org.json.JSONObject;

public class DkitHttpResponse {

	private final String response;
	private final int responseCode;

	public DkitHttpResponse(String response, int responseCode) {
		this.response = response;
		this.responseCode = responseCode;
	}

	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public boolean isSuccess() {
		return this.responseCode >= 200 && this.responseCode <= 299 ? true
				: false;
	}

	public boolean isFailure() {
		return this.responseCode >= 400 && this.responseCode <= 505;	
	}

	/**
	 * Throws JSONException when the body is not a JSON object, e.g. the "Exception ..." text
	 * stored with a -1 code.
	 */
	public JSONObject toJSON() throws JSONException {
		return new JSONObject(this.response);
	}

	@Override
	public String toString() {
		return String.format("{ status:%d , response:%s}", responseCode, response);
	}
}
