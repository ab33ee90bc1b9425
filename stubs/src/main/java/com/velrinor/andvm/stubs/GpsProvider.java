package com.velrinor.andvm.stubs;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the device's GPS receiver: Robolectric's location manager keeps the requests but
 * never gets a fix. Once an app asks the GPS provider for updates, this one delivers a fix at the
 * latitude and longitude set by {@link #fix}, through the app's looper. With no fix set the
 * device has no GPS provider.
 */
@Implements(LocationManager.class)
public class GpsProvider extends ShadowLocationManager {
    private static volatile double[] fix;

    /** Sets the coordinates of the fix, or none (null) for a device without GPS. */
    public static void fix(double[] latitudeLongitude) {
        fix = latitudeLongitude;
    }

    @Implementation
    @Override
    protected boolean isProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider) && fix == null) return false;
        return super.isProviderEnabled(provider);
    }

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM,
            LocationListener listener, Looper looper) {
        super.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, looper);
        double[] position = fix;
        if (!LocationManager.GPS_PROVIDER.equals(provider) || position == null) return;
        Location location = new Location(provider);
        location.setLatitude(position[0]);
        location.setLongitude(position[1]);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        simulateLocation(location);
    }
}
