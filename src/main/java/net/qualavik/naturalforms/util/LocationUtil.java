/*
 * Performs a one-shot location lookup that reports back through a LocationResult. getLocation
 * works out which providers are usable, then starts a thread that runs a Looper, registers GPS and
 * network listeners on it and arms a 20-second timer. The first to fire wins: a listener update
 * quits the looper, cancels the timer, removes both listeners and delivers the fix, while the
 * timer instead delivers the newest last-known fix or null. Clearing locationResult after delivery
 * turns any later callback into a no-op.
 */
package net.qualavik.naturalforms.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class LocationUtil {

    private LocationManager lm;
    private LocationResult locationResult;
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    private Timer timer;
    private Looper getLocationLooper;

    /**
     * Returns false, without ever calling result, when neither provider is enabled with its
     * permission; otherwise true, and the answer arrives later on the looper or timer thread. The
     * instance holds one result at a time, so a second call replaces the earlier callback.
     */
    public boolean getLocation(Context context, LocationResult result) {

        locationResult = result;
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            Boolean permissionGranted = true;
            if (Build.VERSION.SDK_INT >= 23) {
                permissionGranted = (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            }
            gps_enabled = permissionGranted && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            System.out.print(ex.getMessage());
        }
        try {
            // the network provider needs at least the approximate location permission
            network_enabled = (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            System.out.print(ex.getMessage());
        }

        // don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled)
            return false;

        // Start up the thread to get the location
        Thread locationThread = new Thread(new Runnable() {

            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                // requestLocationUpdates without a Looper argument delivers to the calling
                // thread's Looper, so this thread needs one; updates are handled only once loop()
                // runs, by which point getLocationLooper is set.
                Looper.prepare();

                if (gps_enabled)
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                if (network_enabled)
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                timer = new Timer();
                // If no update arrives within 20000 ms, GetLastLocation falls back to cached
                // fixes.
                timer.schedule(new GetLastLocation(), 20000);

                getLocationLooper = Looper.myLooper();
                Looper.loop();
            }

        });
        locationThread.setPriority(Thread.MAX_PRIORITY);
        locationThread.setName("getLocationThread");
        locationThread.start();

        return true;
    }

    /**
     * Both listeners route to the same handler, so the first update from either provider ends the
     * lookup.
     */
    private LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationChangedHandler(location, this);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            locationChangedHandler(location, this);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Quits the looper first, then returns early if the other listener or the timer already
     * delivered. Otherwise it cancels the timer so the fallback cannot deliver a second answer,
     * delivers, and unregisters both listeners.
     */
    private void locationChangedHandler(Location location, LocationListener thisListener)
    {
        stopGetLocationThread();

        if (locationResult == null)
            return;

        timer.cancel();
        locationResult.gotLocation(location);
        locationResult = null;

        lm.removeUpdates(locationListenerGps);
        lm.removeUpdates(locationListenerNetwork);
        return;
    }

    private void stopGetLocationThread()
    {
        getLocationLooper.quit();
    }

    /**
     * Timer fallback running on the timer's own thread. It stops the looper and listeners, then
     * picks among last-known fixes from the usable providers: the newer getTime wins and a tie
     * goes to the network fix, so GPS at 1000 and network at 1000 gives network. With no cached
     * fix the callback gets null.
     */
    private class GetLastLocation extends TimerTask {

        @SuppressLint("MissingPermission")
        @Override
        public void run() {

            stopGetLocationThread();

            if (locationResult == null)
                return;

            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            if (gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                locationResult = null;
                return;
            }

            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                locationResult = null;
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                locationResult = null;
                return;
            }
            locationResult.gotLocation(null);
            locationResult = null;
        }
    }
}
