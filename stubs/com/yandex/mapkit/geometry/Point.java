// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): a geographic point; written from this app's callers.
package com.yandex.mapkit.geometry;

public class Point {

	private final double latitude;
	private final double longitude;

	public Point(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
