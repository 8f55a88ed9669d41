/*
 * Cordova plugin that, for setHeaderVisibility matched case-insensitively, sets MainActivity's
 * header visibility from a boolean message.
 */
package com.cisco.dkit.plugins;

import com.cisco.dkit.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class VisibilityFlagsHelper extends CordovaPlugin {

	/**
	 * The interned literal makes this the same lock object as CustomActionMode's.
	 */
	private String lock = "lock";
	@Override
	public boolean execute(final String action, final String message,
			final CallbackContext callbackContext) throws JSONException {
		synchronized(lock)
		{
		MainActivity activity = ((MainActivity)this.cordova.getActivity());
		if (action.equalsIgnoreCase("setHeaderVisibility")) {
			// Called directly on the plugin's calling thread, not through runOnUiThread.
			activity.setHeaderVisible(Boolean.parseBoolean(message));
		}

		return true;
		}
	}

}
