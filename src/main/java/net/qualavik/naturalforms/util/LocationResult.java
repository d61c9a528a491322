/*
 * Callback through which a location lookup delivers a Location or null.
 */
package net.qualavik.naturalforms.util;

import android.location.Location;

public abstract class LocationResult {
    public abstract void gotLocation(Location location);
}
