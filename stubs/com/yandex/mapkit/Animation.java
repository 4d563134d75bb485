// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): a camera move animation (type and duration in seconds); moves here apply at once; written from this app's callers.
package com.yandex.mapkit;

public class Animation {

	public enum Type {
		SMOOTH
	}

	private final Type type;
	private final float duration;

	public Animation(Type type, float duration) {
		this.type = type;
		this.duration = duration;
	}
}
