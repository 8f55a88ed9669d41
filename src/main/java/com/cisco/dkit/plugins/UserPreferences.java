/*
 * Cordova plugin that saves and reads one boolean user preference. The value lives in the app's
 * private SharedPreferences file named after the package, under the userPreference key. Both
 * actions run on the Cordova thread pool. get returns "true" or "false", and gives false when
 * nothing has been saved.
 */
package com.cisco.dkit.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class UserPreferences extends CordovaPlugin {

	public static final String SAVE_PREFERENCE = "savePreference";
	public static final String GET_PREFERENCE = "getPreference";

	@Override
	public boolean execute(final String action, final String args,
			final CallbackContext callbackContext) throws JSONException {

		final CordovaInterface cordova = this.cordova;

		Activity activity = cordova.getActivity();
		// Obtained on the calling thread, before the runnable is queued.
		final SharedPreferences sharedPrefs = activity.getSharedPreferences(
				activity.getPackageName(), Context.MODE_PRIVATE);
		Runnable threadRunner = new Runnable() {
			@Override
			public void run() {
				if (action.equals(SAVE_PREFERENCE)) {
					Editor sharedPrefsEditor = sharedPrefs.edit();
					// Only "true", in any case, stores true; any other message stores false.
					boolean userPreference = Boolean.parseBoolean(args);
					sharedPrefsEditor.putBoolean(DKitConstants.USER_PREFERENCE, userPreference);
					// commit writes synchronously and its boolean result is ignored, so success is
					// reported either way.
					sharedPrefsEditor.commit();
					callbackContext.success();
				} else if (action.equals(GET_PREFERENCE)) {
					boolean userPreference = sharedPrefs
							.getBoolean(DKitConstants.USER_PREFERENCE, false);
					String userPreferenceString = String
							.valueOf(userPreference);
					callbackContext.success(userPreferenceString);
				}
			}
		};
		// Actions other than the two constants get true, but no callback is answered.
		cordova.getThreadPool().execute(threadRunner);
		return true;
	}

}
