package com.cisco.dkit.plugins;

import com.cisco.dkit.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * Every action is accepted and does nothing, while still running a task on the UI thread.
 */
public class Slider extends CordovaPlugin {

	@Override
	public boolean execute(final String action, final String message,
			final CallbackContext callbackContext) throws JSONException {
		MainActivity activity = ((MainActivity)this.cordova.getActivity());
        activity.runOnUiThread(new Runnable() 
		{
			public void run()
			{	
				if (action.equals("showSlider"))
				{
	                
				}else if(action.equals("hideSlider"))
				{

				}else if(action.equals("setSliderValue"))
				{

				}else if(action.equals("setTotalPages"))
				{

				}
				
			}
		});
		return true;
	}

}
