/*
 * Gives a page item made of an ordered list of child elements its shared behaviour: hit-testing,
 * geometry, text output and search are all passed down to those children. A subclass only supplies
 * getElements. A position inside the region is a NodePosition, which holds a child index plus that
 * child's own position, so nested regions form a path down the hierarchy. The range methods split
 * a start/end pair into a partial first child, whole middle children and a partial last child. The
 * reading direction from isRightToLeft decides which axis ranks candidates in positionAt.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.SpannableStringBuilder;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Base class for items that are composed of other elements.
 */
public abstract class BaseRegion extends AbstractPageItem {
    /**
     * Order matters: indexes in this list are the offsets stored in every NodePosition, so the
     * list must stay stable while positions made from it are in use.
     */
    public abstract List<? extends Element> getElements();

    protected boolean isRightToLeft() {
        return false;
    }

    protected boolean isLeftToRight() {
        return !isRightToLeft();
    }

    /**
     * Returns -1, 0 or 1 for the chosen axis, comparing the squares of the coordinates and so
     * their magnitudes. For example, x = -3 against x = 2 gives 9 against 4, which returns 1.
     */
    private int compareAxis(PointF a, PointF b, boolean horiz) {
        double a_coord, b_coord;
        if (horiz) {
            a_coord = a.x;
            b_coord = b.x;
        } else {
            a_coord = a.y;
            b_coord = b.y;
        }
        // Squaring turns each coordinate into its magnitude, so a sign difference alone never
        // decides the order.
        a_coord *= a_coord;
        b_coord *= b_coord;
        if (a_coord < b_coord)
            return -1;
        else if (a_coord == b_coord)
            return 0;
        return 1;
    }

    @Override
    public Index positionAt(double x, double y) {
        List<? extends Element> elements = getElements();
        Element best = null;
        PointF bestPosition = null;
        int idx = 0, bestIdx = 0;
        // The first child seeds the best candidate. A later child replaces it only when its
        // nearest point ranks strictly lower (order < 0), so ties keep the earlier child.
        for (Element e : elements) {
            if (best == null) {
                best = e;
                bestPosition = e.distanceVector(x, y);
                bestIdx = idx;
            } else {
                PointF nearest = e.distanceVector(x, y);
                // Starts at 1 (keep the current best) in case neither direction branch runs.
                // Because isLeftToRight is the negation of isRightToLeft, one branch always runs
                // here.
                int order = 1;
                if (isRightToLeft()) {
                    // order first on the X axis, then Y
                    order = compareAxis(nearest, bestPosition, true);
                    if (order == 0) {
                        order = compareAxis(nearest, bestPosition, false);
                    }
                } else if (isLeftToRight()) {
                    order = compareAxis(nearest, bestPosition, false);
                    if (order == 0) {
                        order = compareAxis(nearest, bestPosition, true);
                    }
                }
                // if they appear in the same "line", order spatially
                if (order == 0) {
                    // Reached only when both axes tie. The child whose whole shape is closer to
                    // the touch wins; an equal distance still keeps the earlier child.
                    if (e.distanceSquared(x, y) < best.distanceSquared(x, y))
                        order = -1;
                }
                if (order < 0) {
                    best = e;
                    bestPosition = nearest;
                    bestIdx = idx;
                }
            }
            idx++;
        }

        // With no children there is nothing to point into, so callers get null and must handle it.
        if (best != null) {
            // Wraps the winning child's own position with its list index, which makes a
            // NodePosition that pointAt, appendPath and the other range methods can take apart
            // again.
            return new NodePosition(bestIdx, best.positionAt(x, y));
        } else {
            return null;
        }
    }

    @Override
    public PointF pointAt(Index position) {
        // Only a NodePosition carries an inner position. A plain Index picks a child by offset,
        // and that child is asked about a null inner position.
        Index inner = null;
        if (position instanceof NodePosition) {
            inner = ((NodePosition) position).inner;
        }
        PointF p;
        if (position == null) {
            // A null position yields the origin (0,0), which is then still mapped through the
            // inverse transform below.
            p = new PointF();
        } else {
            List<? extends Element> elements = getElements();
            final Element e = elements.get(position.offset);
            p = e.pointAt(inner);
        }
        // The child's point is mapped through the region's inverse transform when there is one;
        // without a transform the child's coordinates are returned as they are.
        final Matrix inverse = getInverseTransform();
        if (inverse != null) {
            float[] coords = new float[] {p.x, p.y};
            inverse.mapPoints(coords);
            p.set(coords[0], coords[1]);
        }
        return p;
    }

    @Override
    public boolean isInside(double x, double y) {
        // Cheap check against the region's own area first, so children are probed only for points
        // that can possibly hit.
        if (!containsPoint(x, y))
            return false;
        for (Element e : getElements()) {
            if (e.isInside(x, y))
                return true;
        }
        return false;
    }

    @Override
    public double distanceSquared(double x, double y) {
        // Outside the region's area, or with no children, the region's own shape distance from the
        // superclass is used. Inside, the result is the smallest squared distance to any child.
        if (!containsPoint(x, y) || getElements().isEmpty())
            return super.distanceSquared(x, y);
        Iterator<? extends Element> it = getElements().iterator();
        double distance = it.next().distanceSquared(x, y);
        while (it.hasNext()) {
            double d1 = it.next().distanceSquared(x, y);
            if (d1 < distance)
                distance = d1;
        }
        return distance;
    }

    @Override
    public void appendPath(Path to, Index start, Index end) {
        List<? extends Element> elements = getElements();

        // A null start means "from the first child, from its beginning". A null end means "to the
        // last child, to its end". Offsets are expected in order, start not after end.
        int idx;
        Index startPos = null;
        if (start != null) {
            idx = start.offset;
            if (start instanceof NodePosition) {
                startPos = ((NodePosition) start).inner;
            }
        } else {
            idx = 0;
        }

        int endIdx = elements.size() - 1;
        Index endPos = null;
        if (end != null) {
            endIdx = end.offset;
            if (end instanceof NodePosition) {
                endPos = ((NodePosition) end).inner;
            }
        }

        // Example: start offset 1 and end offset 3 trace child 1 from startPos to its end, child 2
        // whole, and child 3 from its beginning to endPos. When both offsets name one child, that
        // child gets both bounds.
        if (idx != endIdx) {
            elements.get(idx).appendPath(to, startPos, null);
            idx++;
            for (; idx < endIdx; ++idx) {
                Element e = elements.get(idx);
                e.appendPath(to, null, null);
            }
            elements.get(endIdx).appendPath(to, null, endPos);
        } else {
            elements.get(idx).appendPath(to, startPos, endPos);
        }
    }

    @Override
    public void appendTo(StringBuffer to) {
        Element prev = null;
        for (Element e : getElements()) {
            if (prev != null) {
                prev.appendSeparator(to, e);
            }
            e.appendTo(to);
            prev = e;
        }
    }

    @Override
    public void appendRange(StringBuffer to, Index start, Index end) {
        List<? extends Element> elements = getElements();

        int idx;
        Index startPos = null;
        if (start != null) {
            idx = start.offset;
            if (start instanceof NodePosition) {
                startPos = ((NodePosition) start).inner;
            }
        } else {
            idx = 0;
        }

        int endIdx = elements.size() - 1;
        Index endPos = null;
        if (end != null) {
            endIdx = end.offset;
            if (end instanceof NodePosition) {
                endPos = ((NodePosition) end).inner;
            }
        }

        // Same slicing as appendPath, but lastElement tracks the previous child so that a
        // separator is written between every consecutive pair, including the one before the final
        // child.
        if (idx != endIdx) {
            Element lastElement = elements.get(idx);
            lastElement.appendRange(to, startPos, null);
            idx++;
            for (; idx < endIdx; ++idx) {
                Element e = elements.get(idx);
                lastElement.appendSeparator(to, e);
                lastElement = e;
                e.appendRange(to, null, null);
            }
            Element e = elements.get(endIdx);
            lastElement.appendSeparator(to, e);
            e.appendRange(to, null, endPos);
        } else {
            elements.get(idx).appendRange(to, startPos, endPos);
        }
    }


    @Override
    public void appendSpans(SpannableStringBuilder to, float lineHeight) {
        // Whole-region span output; lineHeight is passed unchanged to every child, and separators
        // are placed the same way as in appendTo.
        Element prev = null;
        for (Element e : getElements()) {
            if (prev != null) {
                prev.appendSeparator(to, e);
            }
            e.appendSpans(to, lineHeight);
            prev = e;
        }
    }

    @Override
    public void collectPoints(Vector<PointF[]> points, Index start, Index end) {
        List<? extends Element> elements = getElements();

        int idx;
        Index startPos = null;
        if (start != null) {
            idx = start.offset;
            if (start instanceof NodePosition) {
                startPos = ((NodePosition) start).inner;
            }
        } else {
            idx = 0;
        }

        // Default end is the last child, so with an empty child list endIdx is -1 and the get
        // calls below throw.
        int endIdx = elements.size() - 1;
        Index endPos = null;
        if (end != null) {
            endIdx = end.offset;
            if (end instanceof NodePosition) {
                endPos = ((NodePosition) end).inner;
            }
        }

        // Slices the range the same way as appendPath, collecting each child's quadrilaterals into
        // the shared vector in child order.
        if (idx != endIdx) {
            elements.get(idx).collectPoints(points, startPos, null);
            idx++;
            for (; idx < endIdx; ++idx) {
                Element e = elements.get(idx);
                e.collectPoints(points, null, null);
            }
            elements.get(endIdx).collectPoints(points, null, endPos);
        } else {
            elements.get(idx).collectPoints(points, startPos, endPos);
        }
    }

    @Override
    public void collectValues(List<Float> values) {
        // Gathers values from every child into one list, in child order, with no de-duplication.
        for (Element e : getElements()) {
            e.collectValues(values);
        }
    }

    @Override
    protected void collectText(Vector<TextPosition> text, Matrix context) {
        // The raw cast treats every child as an AbstractPageItem. A child of another type throws
        // ClassCastException while this loop iterates.
        for (AbstractPageItem el : (List<AbstractPageItem>) (List) getElements()) {
            el.collectText(text, context);
        }
    }

    @Override
    protected void findText(Vector<TextPosition> text, Pattern pattern) {
        // Matches are searched child by child, so results come out in child-list order, and a
        // match can't span two children.
        for (AbstractPageItem el : (List<AbstractPageItem>) (List) getElements()) {
            el.findText(text, pattern);
        }
    }

    @Override
    protected void findTextWithContext(Vector<TextPositionWithContext> text, Pattern pattern, int pageIndex) {
        // Like findText, but each child also records the text around each match, tagged
        // with pageIndex.
        for (AbstractPageItem el : (List<AbstractPageItem>) (List) getElements()) {
            el.findTextWithContext(text, pattern, pageIndex);
        }
    }

    @Override
    public boolean hasText() {
        for (Element e : getElements()) {
            if (e.hasText())
                return true;
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        List<? extends Element> elements = getElements();
        if (elements.isEmpty())
            return true;
        for (Element e : elements) {
            if (!e.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Not static, so every instance is tied to the region that created it. offset is the child
     * index and inner is the position inside that child, or null for the child as a whole.
     */
    public class NodePosition extends Index {
        /** position within the last element */
        Index inner;

        public NodePosition(int offset, Index pos) {
            super(offset);
            inner = pos;
        }

        @Override
        public Index copy() {
            // Copies the inner chain as well, so a copy can be kept as an anchor while the
            // original goes on changing.
            Index inner = this.inner != null ? this.inner.copy() : null;
            return new NodePosition(offset, inner);
        }

        @Override
        public boolean isBefore(Index other) {
            if (other == null)
                return false;
            if (other instanceof NodePosition) {
                NodePosition np = (NodePosition)other;
                // Ordered first by child index; the inner positions decide only when both point
                // into the same child.
                if (offset < np.offset) {
                    return true;
                } else if (offset == np.offset) {
                    if (inner != null) {
                        return inner.isBefore(np.inner);
                    } else if (np.inner != null) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return super.isBefore(other);
            }
        }

        @Override
        public boolean isSameAs(Index other) {
            // Equal only to another NodePosition with the same child index and either equal inner
            // positions or both inner values null.
            if (!(other instanceof NodePosition))
                return false;
            NodePosition np = (NodePosition)other;
            if (offset == np.offset) {
                if (inner != null) {
                    return inner.isSameAs(np.inner);
                } else if (np.inner == null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            // Prints "offset" or "offset, inner", so nested positions read as a comma-separated
            // path from the outermost child inward.
            if (inner == null)
                return new String(offset + "");
            else
                return new String(offset + ", " + inner);
        }
    }
}
