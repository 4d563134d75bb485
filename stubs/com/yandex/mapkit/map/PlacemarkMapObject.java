// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): a placemark, which keeps its point, icon, icon style and z-index; written from this app's callers.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject {

	private Point geometry;
	private ImageProvider icon;
	private IconStyle iconStyle;
	private float zIndex;

	PlacemarkMapObject(Point geometry, ImageProvider icon) {
		this.geometry = geometry;
		this.icon = icon;
	}

	public Point getGeometry() {
		return geometry;
	}

	public void setGeometry(Point geometry) {
		this.geometry = geometry;
	}

	public void setIconStyle(IconStyle iconStyle) {
		this.iconStyle = iconStyle;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}
}
