package ru.ixmelin.csarm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens to the GPS provider on the caller's looper and keeps the last fix in imHere.
 */
public class AppLocationListener implements LocationListener {
    public static Location imHere;
    private static AppLocationListener listener;

    /**
     * Does nothing without fine location permission. A repeat call first removes the previous
     * listener, so this class keeps at most one registered.
     */
    public static synchronized void setUpLocationListener(Context context) {
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        listener = new AppLocationListener();
        // Updates come at most every 5000 ms and only after the device has moved 10 metres.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener);
        // Seeds imHere from the cached fix so it need not wait for the first update. A null cache
        // leaves the old value in place.
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            imHere = last;
        }
    }

    public static synchronized void stopLocationListener(Context context) {
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        imHere = location;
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
}
