/*
 * Static helpers wrapping MapKitFactory setup and the start and stop calls needed around the map
 * view's visible lifetime.
 */
package ru.dalrovel.ghost.tabs.maps;

import android.app.Activity;

import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;

public class YandexMapKit {
    public static void initialize(Activity activity) {
        MapKitFactory.initialize(activity);
    }

    public static void setApiKey() {
        MapKitFactory.setApiKey("YOUR_YANDEX_MAPKIT_API_KEY");
    }

    /**
     * The factory starts before the view, and stopMapKit stops them in reverse order.
     */
    public static void startMapKit(MapView mapView) {
        MapKitFactory.getInstance().onStart();
        mapView.onStart();
    }

    public static void stopMapKit(MapView mapView) {
        mapView.onStop();
        MapKitFactory.getInstance().onStop();
    }
}
