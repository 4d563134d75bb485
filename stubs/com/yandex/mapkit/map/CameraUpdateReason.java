// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): why the camera moved: a user gesture, or a move made by the application; written from this app's callers.
package com.yandex.mapkit.map;

public enum CameraUpdateReason {
	GESTURES, APPLICATION
}
