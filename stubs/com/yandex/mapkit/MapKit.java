// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): the MapKit instance, which only keeps whether it is started; written from this app's callers.
package com.yandex.mapkit;

public class MapKit {

	private boolean started;

	MapKit() {
	}

	public void onStart() {
		started = true;
	}

	public void onStop() {
		started = false;
	}
}
