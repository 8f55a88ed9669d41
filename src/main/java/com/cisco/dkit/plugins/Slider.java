/*
 * Cordova plugin that forwards slider actions to MainActivity.
 */
package com.cisco.dkit.plugins;

import com.cisco.dkit.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * Drives MainActivity's page slider on the UI thread. setSliderValue and setTotalPages take the
 * bare number as the message.
 */
public class Slider extends CordovaPlugin {

	@Override
	public boolean execute(final String action, final String message,
			final CallbackContext callbackContext) throws JSONException {
		final MainActivity activity = ((MainActivity)this.cordova.getActivity());
        activity.runOnUiThread(new Runnable() 
		{
			public void run()
			{	
				if (action.equals("showSlider"))
				{
					activity.showSlider();
				}else if(action.equals("hideSlider"))
				{
					activity.hideSlider();
				}else if(action.equals("setSliderValue"))
				{
					// parseInt throws NumberFormatException on the UI thread for text such as
					// "12.5" or "", and nothing here catches it.
					activity.setSliderValue(Integer.parseInt(message));
				}else if(action.equals("setTotalPages"))
				{
					activity.setTotalPages(Integer.parseInt(message));
				}
				
			}
		});
		// Every action returns true, and no callback is ever answered.
		return true;
	}

}
