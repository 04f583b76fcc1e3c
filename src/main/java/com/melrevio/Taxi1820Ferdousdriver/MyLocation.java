/*
 * Feeds DataService with the device position. getLocation takes the LocationManager from the
 * application context and pushes the last known fix, GPS first and network as fallback. It then
 * registers one listener with both providers for updates every second. Each fix, whether the first
 * one or a later update, goes through setPos, which records whether it came from GPS before
 * handing it to DataService.updatePos. The return value is the shared DataService.locating flag,
 * which a successful registration sets.
 */
package com.melrevio.Taxi1820Ferdousdriver;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Feeds DataService with the device position: the last known fix first, then every GPS and
 * network update. Started once (LoginActivity.checkNetMsg, while DataService.locating is false).
 */
public class MyLocation {
    /**
     * Kept in a field so the manager that holds the listener registrations stays reachable.
     */
    LocationManager lm;

    /**
     * One listener serves both providers, so the latest fix from either overwrites the position,
     * and the accuracy flag with it.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setPos(location);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    };

    public boolean getLocation(Context context) {
        // the application's manager, so the updates outlive the screen that asked for them
        lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Returns false without touching DataService.locating.
        if (lm == null) return false;
        // Each step has its own try, so a refused permission or a missing provider in one step
        // does not stop the others.
        try {
            Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) setPos(last);
        } catch (Exception e) {}
        try {
            // A minimum time of 1000 ms and a distance of 0 mean updates arrive about every second
            // even when the car stands still.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            DataService.locating = true;
        } catch (Exception e) {}
        try {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            DataService.locating = true;
        } catch (Exception e) {}
        // Nothing here sets the flag back to false, so the result is true whenever an earlier call
        // had already set it.
        return DataService.locating;
    }

    void setPos(Location location) {
        // GPS fixes set isAcurate to true and network fixes set it to false, so a network fix
        // arriving after a GPS one marks the position as inaccurate again.
        DataService.isAcurate = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        DataService.updatePos(location);
    }
}
