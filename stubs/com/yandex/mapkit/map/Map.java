// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): the map behind a MapView: camera position, camera listeners, map objects and the gesture and night mode switches; nothing is drawn; written from this app's callers.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Point;

public class Map {

	/** Told when a move is done. */
	public interface CameraCallback {
		void onMoveFinished(boolean completed);
	}

	private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 0, 0, 0);
	private final List<CameraListener> cameraListeners = new ArrayList<>();
	private final MapObjectCollection mapObjects = new MapObjectCollection();
	private boolean nightModeEnabled;
	private boolean rotateGesturesEnabled = true;
	private boolean tiltGesturesEnabled = true;

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** Moves the camera at once and tells the camera listeners (reason APPLICATION, finished). */
	public void move(CameraPosition position) {
		cameraPosition = position;
		for (CameraListener listener : new ArrayList<>(cameraListeners)) {
			listener.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, true);
		}
	}

	/** As move(position): nothing is drawn, so the animation is not played. The callback, if any, is told the move completed. */
	public void move(CameraPosition position, Animation animation, CameraCallback callback) {
		move(position);
		if (callback != null) {
			callback.onMoveFinished(true);
		}
	}

	public void addCameraListener(CameraListener listener) {
		cameraListeners.add(listener);
	}

	public MapObjectCollection getMapObjects() {
		return mapObjects;
	}

	public void setNightModeEnabled(boolean enabled) {
		nightModeEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}
}
