/*
 * Cordova plugin that decrypts one epub chapter through PageController and returns its text to the
 * JavaScript caller. It ignores the action name and does the work on the Cordova thread pool. Any
 * failure, including a missing argument, is logged and reported through the error callback.
 */
package com.cisco.dkit.plugins;

import android.util.Log;

import com.cisco.dkit.controller.PageController;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FileReader extends CordovaPlugin {

	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		final CordovaInterface cordova = this.cordova;

		// Decryption runs on the Cordova thread pool so the WebView thread is not blocked.
		// Arguments are chapter name, book key and epub id, in that order.
		Runnable threadRunner = new Runnable() {
			@Override
			public void run() {
				try {

					String chapterName = args.getString(0);
					String key = args.getString(1);
					String epubId = args.getString(2);

					PageController pageController = new PageController();
					// Looks up the encrypted files under the app's external files directory.
					String fileDecryptedData = pageController
							.getDecryptedFileContents(key, cordova
									.getActivity().getExternalFilesDir(null),
									chapterName, epubId);
					// replaceAll takes a regex, but "&nbsp;" has no metacharacters, so each entity
					// is replaced literally by a space.
					fileDecryptedData = fileDecryptedData.replaceAll("&nbsp;", " ");

					callbackContext.success(fileDecryptedData);
				} catch (Exception e) {
					Log.e(DKitConstants.LOG_TAG, "Unable to decrypt book", e);
					callbackContext.error(e.getMessage());
				}
			}
		};

		// execute returns before decryption finishes, and the reply reaches JavaScript later
		// through the callback.
		cordova.getThreadPool().execute(threadRunner);
		return true;
	}

}
