/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps, not served by Maven Central):
 * no map service is rebuilt. The map keeps the camera position, map type and markers it is given
 * and shows them plainly as text.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
