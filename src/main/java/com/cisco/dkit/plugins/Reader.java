/*
 * Cordova plugin that handles downloadUrlForBook on the Cordova thread pool. It asks
 * BookController for the book's download URL and relays the outcome to JavaScript. A 2xx response
 * returns its body parsed as JSON. Any other status returns an object holding the response text as
 * status and the code as responseCode. Other actions still return true, but neither callback is
 * called for them.
 */
package com.cisco.dkit.plugins;

import android.util.Log;

import com.cisco.dkit.controller.BookController;
import com.cisco.dkit.http.DkitHttpResponse;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reader extends CordovaPlugin {

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		
		final CordovaInterface cordova = this.cordova;
		
		Runnable threadRunner = new Runnable() {
			
			@Override
			public void run() {
				try {

					if (action.equals("downloadUrlForBook")) {
						// Argument order: book id, user id, auth token, device id, repository URL,
						// API version.
						int bookId = args.getInt(0);
						String userId = args.getString(1);
						String authToken = args.getString(2);
						String deviceId = args.getString(3);
						String repositoryURL = args.getString(4);
						String apiVersion = args.getString(5);

						BookController bookController = new BookController();
						DkitHttpResponse downloadUrlResponse = bookController.getBookUrl(bookId, repositoryURL, userId, authToken,
								deviceId, apiVersion);
						if (downloadUrlResponse.isSuccess()) {
							// A successful body that is not valid JSON throws in toJSON: the catch
							// below answers the error callback.
							callbackContext.success(downloadUrlResponse.toJSON());
						}
						else {
							JSONObject jSONObjectResponse = new JSONObject();
                            jSONObjectResponse.put("status", downloadUrlResponse.getResponse());
                            jSONObjectResponse.put("responseCode", downloadUrlResponse.getResponseCode());
							callbackContext.error(jSONObjectResponse);
						}
					}
				}
				catch (JSONException ex) {
					Log.d(DKitConstants.LOG_TAG, "Exception " + ex.getMessage());
					callbackContext.error(ex.getMessage());
				} 
			}
		};

		cordova.getThreadPool().execute(threadRunner);
		// Returns at once; the callback is answered after the request completes.
		return true;
	}
}
