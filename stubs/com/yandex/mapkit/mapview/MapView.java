// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): the map view, an empty FrameLayout holding the Map state; written from this app's callers.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.Map;

public class MapView extends FrameLayout {

	private final Map map = new Map();
	private boolean started;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Map getMap() {
		return map;
	}

	public void onStart() {
		started = true;
	}

	public void onStop() {
		started = false;
	}
}
