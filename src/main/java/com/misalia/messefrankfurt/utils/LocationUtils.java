package com.misalia.messefrankfurt.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Reports the device location from the GPS and network providers together with the compass
 * heading. The caller must hold the location permission before startLocationUpdates.
 */
public class LocationUtils implements LocationListener, Compass.CompassListener {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public interface LocationChangeListener {
        /** location is null while there is no fix, heading while the compass has no reading. */
        void onLocationChanged(Location location, Float heading);
    }

    private final LocationManager mLocationManager;
    private final Compass mCompass;
    private final LocationChangeListener mListener;
    private Location mLocation;
    private Float mHeading;

    /** True when the device has a GPS or network provider, enabled or not. */
    public static boolean isLocationProviderAvailable(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            if (locationManager.getProvider(provider) != null) {
                return true;
            }
        }
        return false;
    }

    public LocationUtils(Activity activity, LocationChangeListener listener) {
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        mCompass = new Compass(activity);
        mListener = listener;
    }

    /**
     * Reports the last known location (null when none) right after the caller's current step (it
     * marks the display as on only after this call returns), then every change.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        for (String provider : PROVIDERS) {
            if (mLocationManager.getProvider(provider) != null) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                    mLocation = last;
                }
                mLocationManager.requestLocationUpdates(provider, 1000, 1, this);
            }
        }
        mCompass.setCompassListener(this);
        mCompass.start();
        new Handler(Looper.getMainLooper()).post(() -> mListener.onLocationChanged(mLocation, mHeading));
    }

    public void stopLocationUpdates() {
        mLocationManager.removeUpdates(this);
        mCompass.stop();
        mCompass.setCompassListener(null);
    }

    public boolean isAnyProviderEnabled() {
        for (String provider : PROVIDERS) {
            if (mLocationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAzimutChanged(float azimuth) {
        mHeading = azimuth;
        mListener.onLocationChanged(mLocation, mHeading);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        mListener.onLocationChanged(mLocation, mHeading);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /** A provider switched on or off changes the message shown, so the listener hears of it. */
    @Override
    public void onProviderEnabled(String provider) {
        mListener.onLocationChanged(mLocation, mHeading);
    }

    @Override
    public void onProviderDisabled(String provider) {
        mListener.onLocationChanged(mLocation, mHeading);
    }
}
