// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): a collection of map objects (placemarks and nested collections); written from this app's callers.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class MapObjectCollection {

	private final List<Object> objects = new ArrayList<>();

	MapObjectCollection() {
	}

	public MapObjectCollection addCollection() {
		MapObjectCollection collection = new MapObjectCollection();
		objects.add(collection);
		return collection;
	}

	public PlacemarkMapObject addPlacemark(Point point, ImageProvider icon) {
		PlacemarkMapObject placemark = new PlacemarkMapObject(point, icon);
		objects.add(placemark);
		return placemark;
	}

	/** Removes every object in this collection. */
	public void clear() {
		objects.clear();
	}
}
