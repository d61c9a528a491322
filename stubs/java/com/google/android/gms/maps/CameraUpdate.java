/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps, not served by Maven Central):
 * no map service is rebuilt. The map keeps the camera position, map type and markers it is given
 * and shows them plainly as text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A change of the camera: a new target and zoom, or a zoom step. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final float zoomBy;

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }
}
