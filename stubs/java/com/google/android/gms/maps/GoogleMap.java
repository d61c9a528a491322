/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps, not served by Maven Central):
 * no map service is rebuilt. The map keeps the camera position, map type and markers it is given
 * and shows them plainly as text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private final MapView view;
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target;
    private float zoom = 2f;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        show();
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        show();
    }

    public void animateCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        zoom = Math.max(2f, Math.min(21f, zoom + update.zoomBy));
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        text.append(mapType == MAP_TYPE_HYBRID ? "Hybrid map" : "Map");
        if (target != null) {
            text.append(" centred on ").append(target);
        }
        text.append(", zoom ").append(zoom);
        for (MarkerOptions marker : markers) {
            text.append('\n').append(marker);
        }
        view.showText(text.toString());
    }
}
