/*
 * Draws the car and the phone's position as two Marker overlays on an osmdroid map, implementing
 * the base class's marker hooks. onCreateView loads the osmdroid configuration, builds the map,
 * restores the saved zoom and centers on the car's stored position. It then clicks the car button
 * so the map follows the car. onResume registers coordsReceiver and starts location updates;
 * onPause undoes both and saves the map center into the shared static position. The overlays are
 * created lazily and again after stopLocationUpdates clears them.
 */
package ru.dalrovel.ghost.tabs.maps;

import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.overlay.Marker;

import org.osmdroid.views.MapView;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class OsmMapFragment extends BaseMapFragment {
	private static String logTag = OsmMapFragment.class.getSimpleName();

	private Marker carOverlay;
	private Marker userOverlay;
	private IMapController mapController;

	/**
	 * Makes the detection toast appear once while lbsMode is 2; a later car update in lbsMode 1
	 * clears it so the toast can show again.
	 */
	private boolean detectionToastShown = false;

	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity().getApplicationContext();
		// Loaded before inflation so the MapView built from the layout picks up these settings.
		Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));

		View v = inflater.inflate(R.layout.osmmap, null);
		initViews(v, container);

		mapView = (MapView) v.findViewById(R.id.map);

		if (mapView != null) {
			mapView.setTileSource(TileSourceFactory.MAPNIK);
			mapView.setMultiTouchControls(true);
			mapView.setTilesScaledToDpi(true);
			mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

			// Any touch-down ends following by re-enabling both buttons; returning false lets the
			// map still handle the gesture.
			mapView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						carButton.setEnabled(true);
						userButton.setEnabled(true);
					}
					return false;
				}
			});

			mapController = mapView.getController();
			// Zoom 9 at the fallback point is only the starting view; the saved zoom and a valid
			// car position replace it below.
			mapController.setZoom(9);
			GeoPoint startPoint = new GeoPoint(fallbackLatitude, fallbackLongitude);
			mapController.setCenter(startPoint);

			// Persists each zoom change so the next onCreateView restores it.
			mapView.setMapListener(new MapAdapter() {
				@Override
				public boolean onZoom(ZoomEvent event) {
					Prefs.setOsmMapZoom((float) event.getZoomLevel());
					return super.onZoom(event);
				}
			});
		}

		Button plus = (Button) v.findViewById(R.id.map_plus);
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapController.zoomIn();
			}
		});

		View minus = v.findViewById(R.id.map_minus);
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapController.zoomOut();
			}
		});

		View layers = v.findViewById(R.id.map_layers);
		layers.setVisibility(View.INVISIBLE);

		if (mapController != null) {
			// The stored float zoom is rounded to a whole level, e.g. 12.6 becomes 13.
			mapController.setZoom(Math.round(Prefs.getOsmMapZoom()));

			if (!AppHelper.isDemoMode()) {
				lastLatitude = ProfileMgr.getCurrentProfile().getLat();
				lastLongitude = ProfileMgr.getCurrentProfile().getLon();
			} else {
				lastLatitude = fallbackLatitude;
				lastLongitude = fallbackLongitude;
			}

			// For an invalid point the fallback center set above stays.
			if (isValidCoordinate(lastLatitude, lastLongitude)) {
				mapController.setCenter(new GeoPoint(lastLatitude, lastLongitude));
			}
		}

		showCoordinates(lastLatitude, lastLongitude);

		// show car immediately
		carButton.post(new Runnable() {
			@Override
			public void run() {
				// Posted so it runs once the view is attached; the click disables the car button,
				// entering follow mode, and centers on the car.
				carButton.performClick();
			}
		});

		return v;
	}

	@Override
	public void moveCarMarker(double lat, double lon) {
		if(MainActivity.lbsMode == 2 && !detectionToastShown) {
			Toast.makeText(getActivity(), getResources().getString(R.string.map_coords_detection), Toast.LENGTH_LONG).show();
			detectionToastShown = true;
		}

		// In mode 3 the car marker is neither placed nor moved (demo mode always shows it).
		if(MainActivity.lbsMode == 3 && !AppHelper.isDemoMode()) {
			return;
		}

		if (mapController == null) {
			return;
		}

		if (detectionToastShown && MainActivity.lbsMode == 1)
			detectionToastShown = false;

		// Created on the first update and again after stopLocationUpdates nulls it; the anchor
		// puts the icon's bottom center on the point.
		if (carOverlay == null) {
			carOverlay = new Marker(mapView);
			carOverlay.setPosition(new GeoPoint(lat, lon));
			carOverlay.setAnchor(0.5f, 1.0f); // подвигает центр
			carOverlay.setIcon(getResources().getDrawable(R.drawable.point_car));
			mapView.getOverlays().add(carOverlay);
			mapView.invalidate();
		}

		if (carOverlay != null) {
			carOverlay.setPosition(new GeoPoint(lat, lon));
		}

		// Follows the car only while the car button is disabled; otherwise the current center is
		// reapplied, leaving the view where the user moved it.
		if (!carButton.isEnabled()) {
			mapController.setCenter(new GeoPoint(lat, lon));
		} else {
			mapController.setCenter(mapView.getMapCenter());
		}
	}

	@Override
	public void onResume() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(coordsReceiver,
				new IntentFilter(BCTags.uiIntentAction));
		startLocationUpdates();

		// Resumes in car-follow mode; the user button stays hidden until drawUserMarker shows it
		// for a new fix.
		if (carButton != null)
			carButton.setEnabled(false);

		if(userButton != null)
			userButton.setVisibility(View.INVISIBLE);

		lastLocation = null;

		super.onResume();
	}

	@Override
	public void onPause() {
		if (coordsReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(coordsReceiver);
		}

		stopLocationUpdates();
		// Saves the map center, not the car position, into the shared static fields; in demo mode
		// they keep the fallback point.
		if (!AppHelper.isDemoMode()) {
			lastLongitude = mapView.getMapCenter().getLongitude();
			lastLatitude = mapView.getMapCenter().getLatitude();
		}
		super.onPause();
	}

	/**
	 * Clears every overlay, not only the two markers, and forgets both so they are rebuilt on the
	 * next update.
	 */
	public void stopLocationUpdates() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
			mapView.getOverlays().clear();
			userOverlay = null;
			carOverlay = null;
		}
	}

	@Override
	public void drawUserMarker(Location l) {
		// Nothing is drawn until the listener has stored a fix; the first drawn fix reveals the
		// user button.
		if (lastLocation == null) {
			return;
		}

		if(userButton != null)
			userButton.setVisibility(View.VISIBLE);

		if (userOverlay == null) {
			userOverlay = new Marker(mapView);
			userOverlay.setAnchor(0.5f, 1.0f); // подвигает центр
			userOverlay.setIcon(getResources().getDrawable(R.drawable.point_user));
			mapView.getOverlays().add(userOverlay);
			mapView.invalidate();
		}

		if (userOverlay != null) {
			userOverlay.setPosition(new GeoPoint(l.getLatitude(), l.getLongitude()));

		}

		// Follows the user only while the user button is disabled.
		if (!userButton.isEnabled()) {
			mapController.setCenter(new GeoPoint(l.getLatitude(), l.getLongitude()));
		} else {
			mapController.setCenter(mapView.getMapCenter());
		}
	}
}
