// Stand-in for the Yandex MapKit (not served by any registry; its native renderer is not rebuilt): an icon image, kept as the context and drawable resource it comes from; written from this app's callers.
package com.yandex.runtime.image;

import android.content.Context;

public class ImageProvider {

	private final Context context;
	private final int resourceId;

	private ImageProvider(Context context, int resourceId) {
		this.context = context;
		this.resourceId = resourceId;
	}

	public static ImageProvider fromResource(Context context, int resourceId) {
		return new ImageProvider(context, resourceId);
	}
}
