// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): a camera position (target, zoom, azimuth, tilt); written from this app's callers.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public class CameraPosition {

	private final Point target;
	private final float zoom;
	private final float azimuth;
	private final float tilt;

	public CameraPosition(Point target, float zoom, float azimuth, float tilt) {
		this.target = target;
		this.zoom = zoom;
		this.azimuth = azimuth;
		this.tilt = tilt;
	}

	public Point getTarget() {
		return target;
	}

	public float getZoom() {
		return zoom;
	}

	public float getAzimuth() {
		return azimuth;
	}

	public float getTilt() {
		return tilt;
	}
}
