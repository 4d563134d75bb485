// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): the factory, which keeps the API key and whether MapKit was initialized; written from this app's callers.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {

	private static String apiKey;
	private static MapKit instance;

	public static void setApiKey(String key) {
		apiKey = key;
	}

	public static void initialize(Context context) {
		if (instance == null) {
			instance = new MapKit();
		}
	}

	/** The MapKit made by initialize. */
	public static MapKit getInstance() {
		return instance;
	}
}
