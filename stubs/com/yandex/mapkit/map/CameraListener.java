// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): the listener told of camera moves (finished is true once the move is done); written from this app's callers.
package com.yandex.mapkit.map;

public interface CameraListener {
	void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished);
}
