/*
 * Base class for laid-out pieces of extracted page text. Subclasses supply the bounding box,
 * extent, text ranges, hit-testing and search, and this class derives the shared geometry from
 * them. Width, height, containment, intersection and distance to a point are all computed from
 * getBounds() and getExtent(). The transform hooks return null here, so points are tested as given
 * unless a subclass overrides them. Plain-text output writes the platform line separator, which a
 * static block resolves once. Index wraps an integer offset that marks a position for the range
 * methods.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Pattern;

public abstract class AbstractPageItem implements Element {
    /**
     * Platform line separator used by writeTo and by subclasses; set once by the static block
     * below and never left null.
     */
    static String lineSeparator;
    /** What separates the lines of a cell, and paragraphs (twice). */
    static final String separator = "\n", lineBreak = separator;

    public abstract void appendPath(Path path, Index index, Index index2);

    public abstract void appendRange(StringBuffer stringBuffer, Index index, Index index2);

    public abstract void appendTo(StringBuffer stringBuffer);

    public abstract void collectPoints(Vector<PointF[]> vector, Index index, Index index2);

    protected abstract void collectText(Vector<TextPosition> vector, Matrix matrix);

    protected abstract void findText(Vector<TextPosition> vector, Pattern pattern);

    protected abstract void findTextWithContext(Vector<TextPositionWithContext> vector, Pattern pattern, int pageIndex);

    public abstract Bounds getBounds();

    public abstract Bounds getExtent();

    public abstract boolean isEmpty();

    public abstract Index positionAt(double x, double y);

    public abstract PointF pointAt(Index index);

    static {
        // Reading a system property can throw a SecurityException under a restrictive security
        // manager, so any exception falls back to "\n"; a null result is handled the same way just
        // after.
        try {
            lineSeparator = System.getProperty("line.separator");
        } catch (Exception e) {
            lineSeparator = "\n";
        }
        if (lineSeparator == null) {
            lineSeparator = "\n";
        }
    }

    @Override
    public Matrix getTransform() {
        // Null means no transform; containsPoint then tests the point unmapped, and intersects
        // falls back to a plain bounds comparison.
        return null;
    }

    @Override
    public Matrix getInverseTransform() {
        return null;
    }

    @Override
    public double getXSpan() {
        return getExtent().getWidth();
    }

    @Override
    public double getExtentHeight() {
        return getExtent().getHeight();
    }

    @Override
    public boolean isInside(double x, double y) {
        return containsPoint(x, y);
    }

    @Override
    public boolean containsPoint(double x, double y) {
        // The point goes into a two-element float array because Matrix.mapPoints transforms the
        // array in place; it is mapped only when a subclass supplies a transform.
        float[] p = {(float) x, (float) y};
        Matrix t = getTransform();
        if (t != null) {
            t.mapPoints(p);
        }
        return getBounds().containsCoords(p);
    }

    @Override
    public boolean intersects(Bounds region) {
        Bounds r0 = getBounds();
        Matrix t0 = getTransform();
        Matrix t1 = getInverseTransform();
        // The corner test needs both directions, so if either transform is missing the bounds are
        // compared directly.
        if (t0 == null || t1 == null) {
            return region.intersects(getBounds());
        }
        // Region corners come as a flat x,y array, so the loop steps by two. They are mapped into
        // this item's space and the method returns true as soon as one lies inside the own bounds;
        // the same test then runs the other way with this item's corners mapped back through the
        // inverse.
        float[] p = region.getCorners();
        t0.mapPoints(p);
        for (int i = 0; i < p.length - 1; i += 2) {
            if (r0.containsXY(p[i], p[i + 1])) {
                return true;
            }
        }
        float[] p1 = r0.getCorners();
        t1.mapPoints(p1);
        for (int i2 = 0; i2 < p1.length - 1; i2 += 2) {
            if (region.containsXY(p1[i2], p1[i2 + 1])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public double getWidth() {
        return getBounds().getWidth();
    }

    @Override
    public double getHeight() {
        return getBounds().getHeight();
    }

    @Override
    public boolean hasNonNegativeSize() {
        // Zero width or height still counts as non-negative.
        return getWidth() >= 0.0d && getHeight() >= 0.0d;
    }

    @Override
    public PointF distanceVector(double x, double y) {
        // Returns the offset from the nearest point of the bounds to (x, y), or (0, 0) inside
        // them. The checks treat top as the smaller y. The x part is point minus edge and the y
        // part is edge minus point, so the signs differ per axis. Example: bounds left 10, right
        // 20, top 5, bottom 15 and point (25, 2) hit the upper-right corner case and give (5, 3).
        Bounds d = getBounds();
        if (x < d.getLeft() || x > d.getRight()) {
            if (y < d.getTop() || y > d.getBottom()) {
                if (x < d.getLeft()) {
                    if (y > d.getBottom()) {
                        return new PointF((float) (x - d.getLeft()), (float) (d.getBottom() - y));
                    }
                    return new PointF((float) (x - d.getLeft()), (float) (d.getTop() - y));
                } else if (y > d.getBottom()) {
                    return new PointF((float) (x - d.getRight()), (float) (d.getBottom() - y));
                } else {
                    return new PointF((float) (x - d.getRight()), (float) (d.getTop() - y));
                }
            } else if (x < d.getLeft()) {
                return new PointF((float) (x - d.getLeft()), 0.0f);
            } else {
                if (x > d.getRight()) {
                    return new PointF((float) (x - d.getRight()), 0.0f);
                }
                return new PointF(0.0f, 0.0f);
            }
        } else if (y > d.getBottom()) {
            return new PointF(0.0f, (float) (d.getBottom() - y));
        } else {
            if (y < d.getTop()) {
                return new PointF(0.0f, (float) (d.getTop() - y));
            }
            return new PointF(0.0f, 0.0f);
        }
    }

    @Override
    public double distanceSquared(double x, double y) {
        // Squared length of distanceVector, with no square root; the corner example (5, 3) gives
        // 25 + 9 = 34.
        PointF p = distanceVector(x, y);
        return (p.x * p.x) + (p.y * p.y);
    }

    @Override
    public void writeWithSeparator(Appendable writer, Element next) {
    }

    @Override
    public void writeTo(Appendable writer) {
        try {
            // An item ends with one line separator; an IOException from the appender is dropped.
            writer.append(lineSeparator);
        } catch (IOException e) {
            // a StringBuffer or SpannableStringBuilder does not throw
        }
    }

    @Override
    public double getMinY() {
        return getBounds().getTop();
    }

    @Override
    public void appendSeparator(Appendable to, Element next) {
        writeTo(to);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Null for both ends is handed to the subclass's appendRange, which decides what range
        // that covers.
        appendRange(sb, null, null);
        return sb.toString();
    }

    /**
     * Position inside an item as an integer offset; as a non-static inner class each instance is
     * bound to an enclosing item.
     */
    public class Index {
        int offset;

        public Index(int i) {
            this.offset = i;
        }

        public Index copy() {
            return new Index(this.offset);
        }

        public boolean isBefore(Index other) {
            // A null other counts as not after this one, so the result is false rather than an
            // exception; isSameAs treats null the same way.
            return other == null ? false : this.offset < other.offset;
        }

        public boolean isSameAs(Index other) {
            return other != null && other.offset == this.offset;
        }

        @Override
        public String toString() {
            return new String(new StringBuilder(String.valueOf(this.offset)).toString());
        }
    }
}
