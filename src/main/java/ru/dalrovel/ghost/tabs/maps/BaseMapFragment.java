/*
 * Shared base for the map tabs: it binds the common map buttons, tracks the phone's own position
 * through the platform LocationManager, and turns coordinate broadcasts into car-marker updates.
 * initViews must run first, because it assigns the buttons, the manager and the listener that
 * startLocationUpdates, showCoordinates and updateModeButtons rely on. Fixes flow from the
 * listener into lastLocation and the abstract drawUserMarker. Car coordinates flow from button
 * clicks or coordsReceiver through showCoordinates, which filters invalid points before calling
 * the abstract moveCarMarker. Subclasses draw the markers, register coordsReceiver and decide when
 * updates start and stop.
 */
package ru.dalrovel.ghost.tabs.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import util.log.Logger;

import ru.dalrovel.ghost.model.ProfileMgr;
import ru.dalrovel.ghost.tabs.BaseFragment;
import ru.dalrovel.ghost.tabs.MainActivity;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.tecel.fancontrol.R;

/**
 * The car and user buttons act as a pair of follow toggles: clicking one disables it and enables
 * the other, and subclasses center the map on a marker only while that marker's button is
 * disabled.
 */
public abstract class BaseMapFragment extends BaseFragment {

    private static String logTag = BaseMapFragment.class.getSimpleName();


    protected Button carButton;
    protected Button userButton;
    protected Button manualUpdateButton;
    private Button oldCoordsButton;
    private Button gpsModeButton;
    private Button lpsModeButton;

    protected LocationManager locationManager;
    protected LocationListener locationListener;

    /**
     * Map position used when no real coordinates are known, and as the car position in demo mode.
     */
    protected final double fallbackLongitude = 37.836153;
    protected final double fallbackLatitude = 55.808655;

    /**
     * Static, so the last map position is shared by every map fragment instance and outlives the
     * view; subclasses set it in onCreateView and onPause.
     */
    protected static double lastLongitude;
    protected static double lastLatitude;

    /**
     * Most recent fix from locationListener; null until a fix arrives, and subclasses reset it to
     * null in onResume.
     */
    protected Location lastLocation = null;

    /**
     * True only when both fine and coarse location are granted; with no attached context it
     * reports false without checking.
     */
    private boolean hasLocationPermission() {
        if (getContext() == null) {
            return false;
        }

        boolean fineLoc = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLoc = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return fineLoc && coarseLoc;
    }


    /**
     * Requests updates at most every 1000 ms and 1 m from the best enabled fine-accuracy provider,
     * first replaying a recent cached fix through the listener so a marker can appear before the
     * first live update. Without permission, or before initViews has set the manager and listener,
     * it only hides the user button.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        Logger.debug("locationManager=%s locationListener=%s isLocationPermissionsGranted=%b",
                locationManager, locationListener, hasLocationPermission());
        boolean isGranted = hasLocationPermission();

        if (isGranted && locationManager != null && locationListener != null) {
            if(userButton != null)
                userButton.setVisibility(View.VISIBLE);

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            // enabledOnly is true, so null comes back when no matching provider is on; then no
            // cached fix is replayed, but updates are still requested by criteria.
            String provider = locationManager.getBestProvider(criteria, true);
            // getElapsedRealtimeNanos needs API 17, so older devices skip the cached fix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && provider != null) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    // Age in whole seconds from the boot-time clocks: a fix from 200,000,000,000
                    // ns ago gives 200 s and is dropped, one from 120 s ago is delivered.
                    long locationAge = (SystemClock.elapsedRealtimeNanos() -
                            location.getElapsedRealtimeNanos()) / 1000000000L;
                    // only reuse a cached fix that is at most three minutes old
                    if (locationAge <= 3*60) {
                        locationListener.onLocationChanged(location);
                    }
                }
            }
            // A null looper makes the callbacks arrive on the calling thread's looper.
            locationManager.requestLocationUpdates(1000, 1, criteria, locationListener, null);
        } else {
            if(userButton != null)
                userButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds all six shared buttons and creates the location manager and listener. Every button id
     * must exist in the inflated layout, since each result is used without a null check.
     */
    void initViews(View v, final ViewGroup container) {
        oldCoordsButton = (Button) v.findViewById(R.id.old_coords);
        // The three mode buttons are indicators whose visibility updateModeButtons sets; clicking
        // one only shows a long toast about that mode.
        oldCoordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), getResources().getString(R.string.map_coords_detection), Toast.LENGTH_LONG).show();
            }
        });


        gpsModeButton = (Button) v.findViewById(R.id.gps_mode);
        gpsModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), getResources().getString(R.string.map_coords_by_gps), Toast.LENGTH_LONG).show();
            }
        });

        lpsModeButton = (Button) v.findViewById(R.id.lps_mode);
        lpsModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), getResources().getString(R.string.map_coords_by_lbs), Toast.LENGTH_LONG).show();
            }
        });

        // Switches to following the car and shows the profile's stored car position, or the static
        // last position in demo mode. The user button is looked up through this button's parent,
        // so it must sit inside that parent view.
        carButton = (Button) v.findViewById(R.id.map_car);
        carButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Button) v).setEnabled(false);
                ((View) v.getParent()).findViewById(R.id.map_user).setEnabled(true);
                if(!AppHelper.isDemoMode())
                    showCoordinates(ProfileMgr.getCurrentProfile().getLat(), ProfileMgr.getCurrentProfile().getLon());
                else
                    showCoordinates(lastLatitude, lastLongitude);
            }
        });

        // Switches to following the user; it redraws only when a fix has already arrived, so
        // before that the click just swaps the button states.
        userButton = (Button) v.findViewById(R.id.map_user);
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Button) v).setEnabled(false);
                ((View) v.getParent()).findViewById(R.id.map_car).setEnabled(true);

                if (locationManager != null) {
                    if (lastLocation != null)
                        onUserLocation(lastLocation);
                }
            }
        });

        manualUpdateButton = (Button) v.findViewById(R.id.map_manual_update_coords);
        manualUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualUpdateDialog();
            }
        });

        locationManager = (LocationManager) container.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Each fix is stored in lastLocation before drawUserMarker runs, because the subclasses'
        // drawUserMarker returns early while lastLocation is null.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Logger.debug("onLocationChanged " + location);
                lastLocation = location;
                drawUserMarker(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * OK calls requestManualCoordinates on the current profile's provider; Cancel only closes the
     * dialog.
     */
    public void showManualUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.manual_get_map_coord_title3));
        builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ProfileMgr.getCurrentProvider().requestManualCoordinates();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only message code 214 is handled, with latitude in extraParam and longitude in extraParam2.
     * Missing extras default to 0, and the resulting 0,0 pair is rejected by isValidCoordinate,
     * though the mode buttons still refresh. Subclasses register it in onResume and unregister it
     * in onPause.
     */
    protected BroadcastReceiver coordsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int message = intent.getIntExtra(BCTags.extraMessage, -1);

            if (message == 214) {
                double lat = intent.getDoubleExtra(BCTags.extraParam, 0);
                double lon = intent.getDoubleExtra(BCTags.extraParam2, 0);
                showCoordinates(lat, lon);
            }
        }
    };

    /**
     * The mode buttons refresh on every call, even for rejected points, and the car marker moves
     * only for valid ones.
     */
    public void showCoordinates(double lat, double lon) {
        updateModeButtons();

        if (isValidCoordinate(lat, lon)) {
            moveCarMarker(lat, lon);
        }
    }

    public abstract void moveCarMarker(double lat, double lon);

    public abstract void drawUserMarker(Location location);

    public void onUserLocation(Location l) {
        if (l.getLongitude() == 0 && l.getLatitude() == 0) {
            return;
        }

        drawUserMarker(l);
    }

    /**
     * GPS indicator shows only when the GPS_ENABLE byte is 1 and LBS is not shown, the LBS
     * indicator only in the opposite case, so when both or neither apply both are hidden. showLbs
     * is false only when extended settings are enabled with the LBS working mode off. Example:
     * GPS_ENABLE 1, extended settings enabled, LBS mode off gives showGps true and showLbs false,
     * so only the GPS button shows.
     */
    void updateModeButtons() {
        byte enableGPS = ProfileMgr.getCurrentProfile().getStateSystem2().getByte("GPS_ENABLE");
        boolean showGps = enableGPS == 1;
        boolean showLbs = !(ProfileMgr.getCurrentProfile().getStateExtendedSettingsSystem().enabled &&
                !ProfileMgr.getCurrentProfile().getStateExtendedSettingsSystem().isLbsWorkingModeOn());

        boolean enableManualButton = ProfileMgr.getCurrentProfile().getStateExtendedSettingsSystem().isLbsManualRequestOff();
        boolean enableManualButtonForce = ProfileMgr.getCurrentProfile().mustUseLBSManualRequest();

        int lbsMode = MainActivity.lbsMode;
        gpsModeButton.setVisibility(showGps && !showLbs ? View.VISIBLE : View.GONE);
        lpsModeButton.setVisibility(!showGps && showLbs ? View.VISIBLE : View.GONE);

        // Visible when the profile forces it, or when LBS is shown, isLbsManualRequestOff is true
        // and lbsMode is not 1; the old-coordinates button shows only for lbsMode 2.
        manualUpdateButton.setVisibility((showLbs && enableManualButton && lbsMode != 1) || enableManualButtonForce ? View.VISIBLE : View.GONE);
        oldCoordsButton.setVisibility(lbsMode == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rejects exactly two pairs, 259.35922 for both values and 0,0; every other pair passes, even
     * out-of-range ones.
     */
    public boolean isValidCoordinate(double lat, double lon) {
        if (lat == 259.35922 && lon == 259.35922) {
            return false;
        }
        if (lat == 0 && lon == 0) {
            return false;
        }
        return true;
    }


}
