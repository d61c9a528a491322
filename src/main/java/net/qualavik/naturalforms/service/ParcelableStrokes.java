/*
 * Holds one stroke list in a static field shared across the process; the setter stores the
 * reference it receives.
 */
package net.qualavik.naturalforms.service;

import com.zensatro.msat.common.VOStroke;

import java.util.List;

public class ParcelableStrokes {
    private static List<VOStroke> strokes;
    public static List<VOStroke> getStrokes() {
        return strokes;
    }
    public static void setStrokes(List<VOStroke> strokes) {
        ParcelableStrokes.strokes = strokes;
    }
}
