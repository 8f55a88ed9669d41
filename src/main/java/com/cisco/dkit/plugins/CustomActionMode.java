/*
 * Cordova plugin that ignores the action name and passes the message, read as a boolean, to
 * MainActivity.isCustomMenu.
 */
package com.cisco.dkit.plugins;

import com.cisco.dkit.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class CustomActionMode extends CordovaPlugin {

	/**
	 * String literals are interned, so this is the same object as VisibilityFlagsHelper's lock,
	 * and the two plugins block each other.
	 */
	private String lock = "lock";

	@Override
	public boolean execute(String action, String message,
			CallbackContext callbackContext) throws JSONException {
		synchronized (lock) {
			MainActivity mainActivity = ((MainActivity) cordova.getActivity());
			// Only "true", in any case, gives true; any other text or null gives false.
			boolean isCustomMenu = Boolean.parseBoolean(message);
			mainActivity.isCustomMenu(isCustomMenu);
			return true;
		}
	}

}
