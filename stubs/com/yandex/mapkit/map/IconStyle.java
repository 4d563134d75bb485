// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): a placemark's icon style (the icon's anchor point, as fractions of its size); written from this app's callers.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {

	private PointF anchor;

	public IconStyle setAnchor(PointF anchor) {
		this.anchor = anchor;
		return this;
	}
}
