/*
 * Cordova plugin that ignores its action and message, changes no state and answers success with
 * "toggled" at once.
 */
package com.cisco.dkit.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class NetworkActivityIndicator extends CordovaPlugin {

	@Override
	public boolean execute(String action, String message,
			CallbackContext callbackContext) throws JSONException {
		callbackContext.success("toggled");
		return true;
	}

}
