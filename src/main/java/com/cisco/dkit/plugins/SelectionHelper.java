/*
 * Cordova plugin that connects the page's JavaScript to MainActivity's text-selection UI. Every
 * action runs on the UI thread. Some actions drive the action bar, action mode or keyboard,
 * setTranslatedTitles passes menu labels, and getLanguage returns a translation for the device
 * locale. The initialize actions keep their CallbackContext in public static fields so other code
 * can answer them later, and intializeCallbacks clears all six fields.
 */
package com.cisco.dkit.plugins;

import android.content.Context;
import android.util.Log;

import com.cisco.dkit.MainActivity;
import com.cisco.dkit.util.util;

import java.io.IOException;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SelectionHelper extends CordovaPlugin {

	/**
	 * Holds the context from the latest initializeHighlight call. It is null before that call and
	 * after intializeCallbacks, and being static, a new call replaces it for every plugin
	 * instance.
	 */
	public static CallbackContext addHighlightCallback;
	public static CallbackContext removeHighlightCallback;
	public static CallbackContext addNoteCallback;
	public static CallbackContext initializeModeLandscapeCallback;
	public static CallbackContext initializeModePortraitCallback;
	public static CallbackContext initializeOrientationChangeCallback;

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		final MainActivity activity = ((MainActivity) this.cordova
				.getActivity());
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Action names are matched case-sensitively; an unknown action does nothing, yet
				// execute still returns true.
				if (action.equals("highlightSelected")) {
					activity.showActionBar();
				} else if (action.equals("hideMenu")) {
					activity.hideActionMode();

				} else if (action.equals("deselectText")) {
					activity.hideActionMode();

				} else if (action.equals("hideKeyboard")) {
					activity.hideKeyboard();

				} else if (action.equals("setTranslatedTitles")) {
					try {
						// Titles arrive in the order add highlight, add note, remove highlight; if
						// one is missing, the error is logged, no titles are set and no callback
						// is answered.
						String addHighlightTitle = args.getString(0);
						String addNoteTitle = args.getString(1);
						String removeHighlightTitle = args.getString(2);
						activity.setTranslatedTitle(addHighlightTitle,
								addNoteTitle, removeHighlightTitle);
					} catch (Exception e) {
						Log.e(DKitConstants.LOG_TAG, "Error ", e);
					}
				} else if (action.equals("getLanguage")) {
					Log.d("Dkit", "getLanguage test..."
							+ Locale.getDefault().toString());
					// Locale.toString gives forms like "en_US"; that exact key is tried first,
					// then "default".
					String localeString = Locale.getDefault().toString();
					Context context = SelectionHelper.this.cordova
							.getActivity().getApplicationContext();
					String translation = null;
					try {
						translation = util
								.getProperty(localeString, context);
						if (translation == null) {
							translation = util.getProperty(
									"default", context);
						}
					} catch (IOException e) {
						// On IOException translation stays null, and the callback is answered with
						// null.
						e.printStackTrace();
					}
					callbackContext.success(translation);
				} else if (action.equals("initializeHighlight")) {
					addHighlightCallback = callbackContext;

				} else if (action.equals("initializeRemoveHighlight")) {
					removeHighlightCallback = callbackContext;

				} else if (action.equals("initializeNote")) {
					addNoteCallback = callbackContext;

				} else if (action.equals("initializeModeLandscape")) {
					initializeModeLandscapeCallback = callbackContext;

				} else if (action.equals("initializeModePortrait")) {
					initializeModePortraitCallback = callbackContext;

				} else if (action.equals("initializeOrientationChange")) {
					initializeOrientationChangeCallback = callbackContext;

				} else if (action.equals("intializeCallbacks")) {
					SelectionHelper.initializeModeLandscapeCallback = null;
					SelectionHelper.initializeModePortraitCallback = null;
					SelectionHelper.removeHighlightCallback = null;
					SelectionHelper.addNoteCallback = null;
					SelectionHelper.addHighlightCallback = null;
					SelectionHelper.initializeOrientationChangeCallback = null;
				}
			}
		});
		// Returns before the UI-thread runnable has run.
		return true;
	}

}
