/*
 * Draws ink strokes onto a Canvas with VOStrokeRenderer, either fitted into a box or multiplied by
 * a scale factor. Both resizing paths change the point coordinates of the given strokes in place
 * and return the same list. Callers that keep the original list therefore see the resized points.
 * Every stroke is redrawn with a fixed width of 2 and its own colour.
 */
package net.qualavik.naturalforms.service;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zensatro.aileronim.VOStrokeRenderer;
import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.VOStroke;

import java.util.List;

public class StrokeRenderer {

    /**
     * Fits the strokes to width by height using their padded bounding box, then draws them. The
     * returned list is the input list with its points moved.
     */
    public static List<VOStroke> renderSignature(Canvas canvas, List<VOStroke> strokes, float width, float height) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        VOStrokeRenderer renderer;

        List<VOStroke> resizedStrokes = getResizedSignatureStrokes(strokes, width, height);

        renderer = new VOStrokeRenderer(canvas);
        for (VOStroke stroke : resizedStrokes) {
            renderer.draw(new VOStroke(stroke.getPoints(),
                    2.0F,
                    stroke.getColor()));
        }

        return resizedStrokes;
    }

    /**
     * A scale of exactly 1 draws the points as they are. Any other scale multiplies them in place
     * first, and if that throws, the list is drawn as it stands.
     */
    public static List<VOStroke> renderStrokes(Canvas canvas, List<VOStroke> strokes, float width, float height, float scale) {

        List<VOStroke> scaledStrokes = strokes;
        if (scale != 1) {
            try {
                scaledStrokes = StrokeRenderer.getResizedStrokes(strokes, scale);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        VOStrokeRenderer renderer;

        renderer = new VOStrokeRenderer(canvas);
        for (VOStroke stroke : scaledStrokes) {
            renderer.draw(new VOStroke(stroke.getPoints(),
                    2.0F,
                    stroke.getColor()));
        }

        return scaledStrokes;
    }


    static List<VOStroke> getResizedSignatureStrokes(List<VOStroke> strokes, float width, float height) {
        return getResizedStrokes(strokes, getBounds(strokes), width, height);
    }

    /**
     * Moves the bounding box's top-left corner to the origin and scales by the ratio of the box
     * height to the target height, which keeps the strokes' aspect ratio. When the strokes are
     * wider in proportion than the view, the target height shrinks so that the width fits instead.
     * Example: bounds of 200x100 in a 300x200 view give aspect ratios 1.5 and 2, a target height
     * of 150 and a scale of 100/150, so the strokes become 300x150. Pressure is divided by the
     * same scale.
     */
    private static List<VOStroke> getResizedStrokes(List<VOStroke> strokes,
                                                    Rect bounds,
                                                    float viewWidth,
                                                    float viewHeight) {

        float strokeWidth = bounds.width();
        float strokeHeight = bounds.height();

        float canvasAspectRatio = viewWidth / viewHeight;
        float strokeAspectRatio = strokeWidth / strokeHeight;

        // adjust the target height to the aspect ratio of the strokes
        if(viewWidth > viewHeight) {
            if(canvasAspectRatio < strokeAspectRatio) {
                viewHeight = viewWidth / strokeAspectRatio;
            }
        } else if(canvasAspectRatio < strokeAspectRatio) {
            viewHeight = viewWidth / strokeAspectRatio;
        }

        float scale = strokeHeight / viewHeight;

        for (VOStroke stroke : strokes) {
            for (VOPoint point : stroke.getPoints()) {
                point.x = point.x / scale - bounds.left / scale;
                point.y = point.y / scale - bounds.top / scale;
                point.pressure /= scale;
            }
        }

        return strokes;
    }

    /**
     * Multiplies x and y by scale in place; pressure is left unchanged.
     */
    public static List<VOStroke> getResizedStrokes(List<VOStroke> strokes, float scale) throws Exception {
        for(VOStroke stroke : strokes) {
            for(VOPoint point : stroke.getPoints()) {
                point.x *= scale;
                point.y *= scale;
            }
        }

        return strokes;
    }

    /**
     * Finds the smallest and largest x and y over all points, truncates them to int and pads by 5
     * on every side, so the outermost ink does not sit on the box edge.
     */
    private static Rect getBounds(List<VOStroke> strokes) {
        float minX = Float.MAX_VALUE;
        float maxX = 0;
        float maxY = 0;
        float minY = Float.MAX_VALUE;

        for(VOStroke stroke : strokes) {
            for(VOPoint point : stroke.getPoints()) {
                minX = Math.min(point.getX(), minX);
                maxX = Math.max(point.getX(), maxX);

                minY = Math.min(point.getY(), minY);
                maxY = Math.max(point.getY(), maxY);
            }
        }

        return new Rect((int)(minX) - 5, (int)(minY) - 5, (int)(maxX) + 5, (int)(maxY) + 5);
    }
}
