/*
 * A mutable axis-aligned rectangle backed by an Android RectF, built from a path's bounds.
 * expandTo grows it in place, while union, intersect and clone return new copies that share no
 * RectF with the original.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * a very simple MutableRectF
 */
public class Bounds {

    private RectF rect = new RectF();

    public Bounds(Path path) {
        // Fills the rectangle from the path's bounds.
        path.computeBounds(rect, false);
    }

    private Bounds(RectF r) {
        // Copies the values so the new Bounds never shares a RectF with the source.
        rect.set(r);
    }

    public void expandTo(Bounds bounds) {
        // Mutates this rectangle so that it also covers the other one.
        rect.union(bounds.rect);
    }

    public Bounds union(Bounds bounds) {
        // Works on a copy, so the receiver and the argument are left unchanged.
        Bounds r = new Bounds(rect);
        r.rect.union(bounds.rect);
        return r;
    }

    public Bounds intersect(Bounds bounds) {
        Bounds r = new Bounds(rect);
        // RectF.intersect leaves the rectangle unchanged when there is no overlap, so a new empty
        // RectF is put in its place to report "no intersection".
        if(!r.rect.intersect(bounds.rect))
            r.rect = new RectF();
        return r;
    }

    public boolean containsXY(float x, float y) {
        // RectF.contains treats the right and bottom edges as outside and is false for an empty
        // rectangle.
        return rect.contains(x, y);
    }

    public boolean containsCoords(float [] coords) {
        return rect.contains(coords[0], coords[1]);
    }

    public boolean contains(Bounds bounds) {
        return rect.contains(bounds.rect);
    }

    public boolean intersects(Bounds bounds) {
        return RectF.intersects(bounds.rect, rect);
    }

    @Override
    public Bounds clone() {
        return new Bounds(rect);
    }

    public double getLeft() {
        return rect.left;
    }

    public double getRight() {
        return rect.right;
    }

    public double getTop() {
        return rect.top;
    }

    public double getBottom() {
        return rect.bottom;
    }

    public double getArea() {
        return rect.width() * rect.height();
    }

    public double getWidth() {
        return rect.width();
    }

    public double getHeight() {
        return rect.height();
    }

    public float [] getCorners() {
        // Eight values, x then y, for the corners in this order: left-top, left-bottom, right-top,
        // right-bottom.
        return new float [] {
                rect.left, rect.top,
                rect.left, rect.bottom,
                rect.right, rect.top,
                rect.right, rect.bottom
        };
    }
}
