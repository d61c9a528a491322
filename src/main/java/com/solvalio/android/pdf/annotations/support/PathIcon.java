/*
 * Draws small vector icons built from Android Path objects: one path is filled and another is
 * stroked after the canvas is shifted to a given point. A static initializer builds shared
 * template paths once: a note shape and a wave shape. It also builds the shared NOTE_ICON and a
 * default stroke paint. Each instance records an integer width and height from its path bounds
 * when it is built, so callers can lay out the icon before drawing it. ofSize makes fill-only
 * icons by scaling a copy of the wave template.
 */
package com.solvalio.android.pdf.annotations.support;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.drawing.DrawingUtil;

public class PathIcon {
    /**
     * NOTE_ICON holds references to these template paths rather than copies, so changing a
     * template would change that icon too.
     */
    private static Path noteOutline;
    private static Path noteDetail;
    private static Path waveShape;

    public static final PathIcon NOTE_ICON;

    private static final Paint defaultPaint;

    private Path fillPath;
    private Path strokePath;

    private int height;
    private int width;

    static {
        noteOutline = new Path();
        noteOutline.moveTo(1, 1);
        noteOutline.lineTo(17, 1);
        noteOutline.lineTo(17, 15);
        noteOutline.lineTo(12, 20);
        noteOutline.lineTo(1, 20);
        noteOutline.lineTo(1, 1);

        // Starts as a copy of the outline, so stroking it redraws the border and then adds three
        // text lines and the folded corner edges.
        noteDetail = new Path(noteOutline);
        noteDetail.moveTo(4, 5);
        noteDetail.lineTo(13, 5);
        noteDetail.moveTo(4, 9);
        noteDetail.lineTo(13, 9);
        noteDetail.moveTo(4, 13);
        noteDetail.lineTo(10, 13);
        noteDetail.moveTo(17, 15);
        noteDetail.lineTo(12, 15);
        noteDetail.lineTo(12, 20);
        // Wave image
        waveShape = new Path();        
        // The wave's points and control points span 0 to 10 on both axes, so its bounds form a 10
        // by 10 box, and ofSize relies on that 10-unit height.
        waveShape.moveTo(0, 10);
        waveShape.lineTo(10, 10);
        waveShape.cubicTo(5, 10, 5, 0, 5, 0);
        waveShape.cubicTo(5, 0, 5, 10, 0, 10);

        NOTE_ICON = new PathIcon(noteOutline, noteDetail);

        defaultPaint = DrawingUtil.createStrokePaint(0.75f, Paint.Cap.ROUND, Paint.Join.ROUND);
    }

    private PathIcon(Path fill) {
        this.fillPath = fill;
        this.strokePath = null;
        RectF bounds = new RectF();
        fillPath.computeBounds(bounds, true);
        this.width = (int) bounds.width();
        this.height = (int) bounds.height();
    }

    private PathIcon(Path fill, Path stroke) {
        this.fillPath = fill;
        this.strokePath = stroke;
        RectF fillBounds = new RectF();
        strokePath.computeBounds(fillBounds, true);
        RectF strokeBounds = new RectF();
        strokePath.computeBounds(strokeBounds, true);

        if (fillPath == null) {
            this.width = (int) fillBounds.width();
            this.height = (int) fillBounds.height();

        } else if (stroke == null) {
            this.width = (int) strokeBounds.width();
            this.height = (int) strokeBounds.height();

        } else {
            this.width = (int) Math.max(strokeBounds.width(), fillBounds.width());
            this.height = (int) Math.max(strokeBounds.height(), fillBounds.height());
        }
    }

    /**
     * Scales a fresh copy of the wave template uniformly so its 10-unit height becomes heightInDp.
     * For 24 the factor is 2.4, giving a 24 by 24 shape and an icon reporting width and height 24.
     * The shared template is never transformed, so repeated calls do not compound.
     */
    public static PathIcon ofSize(float heightInDp) {
    	Matrix scaleMatrix = new Matrix();
    	float scaleRate = heightInDp/10; 
    	
    	scaleMatrix.setScale(scaleRate, scaleRate);
    	Path path = new Path(waveShape);
    	path.transform(scaleMatrix);
    	
    	return new PathIcon(path);
    }
    
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void draw(Canvas c, int x, int y, int color1, int color2, boolean reverse) {
        draw(c, x, y, color1, color2, reverse, new Paint(defaultPaint));
    }

    /**
     * The supplied Paint is changed in place (anti-aliasing, colour and style), so a caller
     * reusing one keeps those settings afterwards. Path coordinates count from (x, y) while
     * drawing, and the shift is undone at the end.
     */
    public void draw(Canvas c, int x, int y, int color1, int color2, boolean reverse, Paint p) {
        p.setAntiAlias(true);
        c.translate(x, y);
        int fillColor = color1;
        int strokeColor = color2;

        // With color1 white and color2 black the icon normally fills white with a black outline;
        // reversed, it fills black with a white outline.
        if (reverse) {
            fillColor = color2;
            strokeColor = color1;
        }

        // Filling comes first so the stroke is painted over the fill's edge.
        if (fillPath != null) {
            p.setColor(fillColor);
            p.setStyle(Paint.Style.FILL);
            c.drawPath(fillPath, p);
        }

        if (strokePath != null) {
            p.setColor(strokeColor);
            p.setStyle(Paint.Style.STROKE);
            c.drawPath(strokePath, p);
        }

        c.translate(-x, -y);
    }
}
