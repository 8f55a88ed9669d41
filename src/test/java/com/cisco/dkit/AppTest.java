/*
 * Starts MainActivity under DkitRunner, then checks that its action bar starts hidden, that
 * Cordova's parsed config gives the launch URL and ten plugin entries, and that the plugin manager
 * holds a plugin for each entry's service.
 */
package com.cisco.dkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(DkitRunner.class)
public class AppTest {

	@Test
	public void appStartsWithItsActionBarHiddenAndEveryPluginRegistered() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertFalse(activity.getSupportActionBar().isShowing());
		ConfigXmlParser config = new ConfigXmlParser();
		config.parse(activity);
		assertEquals("https://localhost/index.html", config.getLaunchUrl());
		// the nine plugins and Cordova's own CoreAndroid
		assertEquals(10, config.getPluginEntries().size());
		for (PluginEntry entry : config.getPluginEntries()) {
			// The service name is the failure message, so a missing plugin is named.
			assertNotNull(entry.service, Start.plugin(activity, entry.service));
		}
	}
}
