package com.cisco.dkit.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class util {

	/**
	 * Returns the value of the key in the app's assets/translations.properties, or null where it
	 * has none.
	 */
	public static String getProperty(String key, Context context) throws IOException {
		// The file is opened and parsed again on every call; nothing is cached between calls.
		Properties properties = new Properties();
		InputStream inputStream = context.getAssets().open("translations.properties");
		try {
			properties.load(inputStream);
		} finally {
			inputStream.close();
		}
		return properties.getProperty(key);
	}
}
