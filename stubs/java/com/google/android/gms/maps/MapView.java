/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps, not served by Maven Central):
 * no map service is rebuilt. The map keeps the camera position, map type and markers it is given
 * and shows them plainly as text.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The view a map is shown in: its camera, type and markers as text. */
public class MapView extends FrameLayout {
    private final TextView text;
    final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        text = new TextView(context);
        text.setPadding(24, 24, 24, 24);
        addView(text);
    }

    void showText(String value) {
        text.setText(value);
    }
}
