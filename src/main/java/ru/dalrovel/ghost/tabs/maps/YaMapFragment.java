/*
 * Draws the car and the phone's position as placemarks on a MapKit map, implementing the base
 * class's marker hooks. Both placemarks live in one collection of their own, so clearMarkers
 * removes only them. Camera moves are built from the current CameraPosition, and a camera listener
 * turns finished user gestures into a saved zoom and the end of follow mode. onStart and onStop
 * forward lifecycle calls through YandexMapKit, while onResume and onPause register coordsReceiver
 * and start or stop location updates.
 */
package ru.dalrovel.ghost.tabs.maps;

import android.content.IntentFilter;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.runtime.image.ImageProvider;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.Prefs;
import ru.tecel.fancontrol.R;

public class YaMapFragment extends BaseMapFragment {
    private static String logTag = YaMapFragment.class.getSimpleName();


    private PlacemarkMapObject carMarker;
    private PlacemarkMapObject userMarker;

    private MapObjectCollection markerCollection;
    private com.yandex.mapkit.mapview.MapView mapView;

    /**
     * Set when the detection toast shows in lbsMode 2 and cleared by a car update in lbsMode 1, so
     * the toast appears once per such period.
     */
    private boolean detectionToastShown = false;

    /**
     * Zoom last saved from a gesture; it starts at 0, so any nonzero zoom from the first gesture
     * is saved.
     */
    private float lastZoom;


    private void clickCarButton() {
        carButton.performClick();
    }


    /**
     * Applies the toggle state to the map and persists it for the next onCreateView.
     */
    private void onNightModeToggled(ToggleButton button, View v) {
        mapView.getMap().setNightModeEnabled(button.isChecked());
        Prefs.setYaMapNightMode(button.isChecked());
    }

    /**
     * Changes only the zoom, keeping target, azimuth and tilt, and moves without animation.
     */
    private void setZoom(float zoom) {
        CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
        CameraPosition newPosition = new CameraPosition(
                cameraPosition.getTarget(),
                zoom,
                cameraPosition.getAzimuth(),
                cameraPosition.getTilt()
        );
        mapView.getMap().move(newPosition);
    }

    /**
     * Adds one zoom level with a half-second smooth animation; zoomOut mirrors it with minus one.
     */
    private void zoomIn() {
        CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
        CameraPosition newPosition = new CameraPosition(
                cameraPosition.getTarget(),
                cameraPosition.getZoom() + 1,
                cameraPosition.getAzimuth(),
                cameraPosition.getTilt()
        );

        Animation animation = new Animation(Animation.Type.SMOOTH, 0.5f);
        mapView.getMap().move(newPosition, animation, null);
    }

    private void zoomOut() {
        CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
        CameraPosition newPosition = new CameraPosition(
                cameraPosition.getTarget(),
                cameraPosition.getZoom() - 1,
                cameraPosition.getAzimuth(),
                cameraPosition.getTilt()
        );

        Animation animation = new Animation(Animation.Type.SMOOTH, 0.5f);
        mapView.getMap().move(newPosition, animation, null);
    }

    /**
     * Dropping both references makes moveCarMarker and drawUserMarker add fresh placemarks next
     * time.
     */
    private void clearMarkers() {
        markerCollection.clear();
        userMarker = null;
        carMarker = null;
    }

    private Point getCameraTarget() {
        CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
        return cameraPosition.getTarget();
    }

    private void onZoomInClick(View v) {
        zoomIn();
    }

    private void onZoomOutClick(View v) {
        zoomOut();
    }

    /**
     * Also needs markerCollection, which exists only after onCreateView; otherwise nothing is
     * removed.
     */
    public void stopLocationUpdates() {
        if (locationManager != null && locationListener != null && markerCollection != null) {
            locationManager.removeUpdates(locationListener);
            clearMarkers();
        }
    }

    /**
     * Keeps the zoom but resets azimuth and tilt to 0. The Double arguments are unboxed to build
     * the Point, so null ones throw.
     */
    public void moveCamera(Double lat, Double lon) {
        CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
        CameraPosition newPosition = new CameraPosition(
                new Point(lat, lon),
                cameraPosition.getZoom(),
                0.0f,
                0.0f
        );

        Animation animation = new Animation(Animation.Type.SMOOTH, 0.5f);
        mapView.getMap().move(newPosition, animation, null);
    }

    @Override
    public void moveCarMarker(double lat, double lon) {
        if(MainActivity.lbsMode == 2 && !detectionToastShown) {
            Toast.makeText(getActivity(), getResources().getString(R.string.map_coords_detection), Toast.LENGTH_LONG).show();
            detectionToastShown = true;
        }

        // In mode 3 the car marker is neither placed nor moved (demo mode always shows it).
        if(MainActivity.lbsMode == 3 && !AppHelper.isDemoMode())
            return;

        if (markerCollection == null) {
            return;
        }

        if (detectionToastShown && MainActivity.lbsMode == 1)
            detectionToastShown = false;

        // The first update, or the first after clearMarkers, adds a placemark anchored at the
        // icon's bottom center; z-index 11 keeps the car above the user placemark at 10. Later
        // updates only move its geometry.
        if (carMarker == null) {
            carMarker = markerCollection.addPlacemark(new Point(lat, lon), ImageProvider.fromResource(getContext(), R.drawable.point_car));
            carMarker.setIconStyle(new IconStyle().setAnchor(new PointF(.5f, 1f)));
            carMarker.setZIndex(11);
        } else {
            carMarker.setGeometry(new Point(lat, lon));
        }

        // The camera follows only while the car button is disabled and is otherwise left alone.
        if (!carButton.isEnabled()) {
            moveCamera(lat, lon);
        }
    }

    /**
     * Reacts only to finished gesture moves, so the camera moves made by moveCamera never end
     * follow mode. A changed zoom is saved, then both buttons are enabled, which stops following
     * car or user.
     */
    private CameraListener cameraListener = new CameraListener() {
        @Override
        public void onCameraPositionChanged(
                Map map,
                CameraPosition cameraPosition,
                CameraUpdateReason cameraUpdateReason,
                boolean finished
        ) {
            if (finished && cameraUpdateReason == CameraUpdateReason.GESTURES) {
                float zoom = cameraPosition.getZoom();
                if (zoom != lastZoom) {
                    lastZoom = zoom;
                    Prefs.setYaMapZoom(zoom);
                }
                carButton.setEnabled(true);
                userButton.setEnabled(true);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initializes MapKit with the activity through the wrapper.
        YandexMapKit.initialize(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.yamap, null);

        initViews(v, container);

        mapView = (com.yandex.mapkit.mapview.MapView) v.findViewById(R.id.map);
        // A separate collection, so clearing it leaves other map objects untouched.
        markerCollection = mapView.getMap().getMapObjects().addCollection();

        // With rotation and tilt gestures off, the camera stays flat and north-up, as moveCamera
        // also sets.
        mapView.getMap().setRotateGesturesEnabled(false);
        mapView.getMap().setTiltGesturesEnabled(false);
        mapView.getMap().addCameraListener(cameraListener);

        Button plus = (Button) v.findViewById(R.id.map_plus);
        plus.setOnClickListener(this::onZoomInClick);

        View minus = v.findViewById(R.id.map_minus);
        minus.setOnClickListener(this::onZoomOutClick);

        View layers = v.findViewById(R.id.map_layers);
        layers.setVisibility(View.INVISIBLE);

        // In demo mode the car stands at the fallback point.
        if (!AppHelper.isDemoMode()) {
            lastLatitude = ProfileMgr.getCurrentProfile().getLat();
            lastLongitude = ProfileMgr.getCurrentProfile().getLon();
        } else {
            lastLatitude = fallbackLatitude;
            lastLongitude = fallbackLongitude;
        }

        if (isValidCoordinate(lastLatitude, lastLongitude)) {
            moveCamera(lastLatitude, lastLongitude);
        }

        showCoordinates(lastLatitude, lastLongitude);

        // show car immediately
        carButton.post(this::clickCarButton);

        ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.map_night);
        toggleButton.setVisibility(View.VISIBLE);
        mapView.getMap().setNightModeEnabled(Prefs.isYaMapNightMode());
        // The saved zoom is applied after the initial camera move; night mode and the toggle both
        // start from the saved preference.
        setZoom(Prefs.getYaMapZoom());
        toggleButton.setChecked(Prefs.isYaMapNightMode());
        toggleButton.setOnClickListener(v1 -> onNightModeToggled(toggleButton, v1));

        return v;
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
    public void onStart() {
        super.onStart();
        // MapKit and the view run between onStart and onStop, the fragment's visible lifetime.
        YandexMapKit.startMapKit(mapView);
    }

    @Override
    public void onStop() {
        YandexMapKit.stopMapKit(mapView);
        super.onStop();
    }

    @Override
    public void onPause() {
        if (coordsReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(coordsReceiver);
        }

        stopLocationUpdates();
        // Saves the camera target into the shared static position; in demo mode it keeps the
        // fallback point.
        if (!AppHelper.isDemoMode()) {
            lastLongitude = getCameraTarget().getLongitude();
            lastLatitude = getCameraTarget().getLatitude();
        }
        super.onPause();
    }

    @Override
    public void drawUserMarker(Location l) {
        // Nothing is drawn until the listener has stored a fix; the placemark is added once at
        // z-index 10, below the car, and then only moved.
        if (lastLocation == null) {
            return;
        }

        if(userButton != null)
            userButton.setVisibility(View.VISIBLE);

        if (userMarker == null) {
            userMarker = markerCollection.addPlacemark(new Point(l.getLatitude(), l.getLongitude()),
                    ImageProvider.fromResource(mapView.getContext(), R.drawable.point_user));
            userMarker.setZIndex(10);
        } else {
            userMarker.setGeometry(new Point(l.getLatitude(), l.getLongitude()));
        }

        // Follows the user only while the user button is disabled.
        if (!userButton.isEnabled()) {
            moveCamera(l.getLatitude(), l.getLongitude());
        }
    }
}
