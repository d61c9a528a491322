/*
 * Chain of mergeable text pieces kept in a linked list, with a bounding box and an extent box that
 * grow as pieces join. union, intersect, subtract and reverseSubtract each try to join an incoming
 * piece with one end of the chain, or with the first piece that BlockClusterer.canMerge accepts.
 * They then keep folding neighbours into the result until a join returns null, and put the result
 * back in the list. Chain-to-chain cases go to intersectChain, which extends this chain, or to
 * mergeChains, which builds a new one. Removing segments does not shrink the boxes, and simplify
 * hands back the lone segment once only one is left.
 */
package com.solvalio.android.pdf.text;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class SegmentChain extends BaseRegion implements Mergeable<SegmentChain> {
    // Always true, so the assertion checks below never run.
    private static final boolean assertionsOff = true;
    /**
     * bounds and extent are expanded in place with expandTo, so each constructor clones the first
     * piece's boxes instead of holding a reference to them; getBounds returns bounds, while the
     * edge getters read extent.
     */
    protected Bounds bounds;
    protected Bounds extent;
    /**
     * insertSorted places new pieces by left edge; the join operations replace a run of neighbours
     * in place with their joined result.
     */
    protected List<Mergeable<?>> segments = new LinkedList();

    /**
     * A chain argument is flattened one level, so its segments are added and not the chain itself;
     * the segment objects are shared, not copied. Either argument null throws
     * IllegalArgumentException.
     */
    public SegmentChain(Mergeable<?> m0, Mergeable<?> m1) {
        if (m0 == null || m1 == null) {
            throw new IllegalArgumentException();
        }
        if (m0 instanceof SegmentChain) {
            this.segments.addAll(((SegmentChain) m0).segments);
        } else {
            this.segments.add(m0);
        }
        if (m1 instanceof SegmentChain) {
            this.segments.addAll(((SegmentChain) m1).segments);
        } else {
            this.segments.add(m1);
        }
        this.bounds = m0.getBounds().clone();
        this.extent = m0.getExtent().clone();
        this.bounds.expandTo(m1.getBounds());
        this.extent.expandTo(m1.getExtent());
    }

    /**
     * The first segment's boxes are cloned and later ones expand them; an empty list leaves bounds
     * and extent null.
     */
    SegmentChain(List<Mergeable<?>> segments) {
        Iterator<Mergeable<?>> it = segments.iterator();
        while (it.hasNext()) {
            Mergeable<?> segment = it.next();
            this.segments.add(segment);
            if (this.bounds == null) {
                this.bounds = segment.getBounds().clone();
                this.extent = segment.getExtent().clone();
            } else {
                this.bounds.expandTo(segment.getBounds());
                this.extent.expandTo(segment.getExtent());
            }
        }
    }

    /**
     * Inserts before the first segment whose left edge is greater, so equal edges keep arrival
     * order. Example: lefts 0, 10, 30 and a new left of 10; the loop passes 0 and 10, stops at 30,
     * and previous() steps back so add() lands before 30. With no greater edge the piece goes at
     * the end.
     */
    protected void insertSorted(Mergeable<?> m) {
        ListIterator<Mergeable<?>> li = this.segments.listIterator();
        while (li.hasNext()) {
            Mergeable<?> p = li.next();
            if (m.getLeft() < p.getLeft()) {
                li.previous();
                break;
            }
        }
        li.add(m);
        this.bounds.expandTo(m.getBounds());
        this.extent.expandTo(m.getExtent());
    }

    protected boolean isComposite() {
        return true;
    }

    /**
     * A chain argument goes to its intersectChain, which joins its last segment to this chain's
     * first. Otherwise other.intersect(first) joins the piece in front of the first segment; on
     * null the chain is untouched and null is returned. Needs at least one segment, because next()
     * on an empty list throws NoSuchElementException.
     */
    public Mergeable<?> union(Mergeable<?> other) {
        if (other instanceof SegmentChain) {
            return ((SegmentChain) other).intersectChain(this);
        }
        ListIterator<Mergeable<?>> li = this.segments.listIterator();
        Mergeable<?> union = other.intersect(li.next());
        if (union == null) {
            return null;
        }
        li.remove();
        // Keeps absorbing following segments while the join succeeds; previous() after a failed
        // join steps back so add() places the result before the segment that did not join.
        while (li.hasNext()) {
            Mergeable<?> joined = union.intersect(li.next());
            if (joined == null) {
                li.previous();
                break;
            }
            li.remove();
            union = joined;
        }
        li.add(union);
        this.bounds.expandTo(union.getBounds());
        this.extent.expandTo(union.getExtent());
        return simplify();
    }

    @Override
    public Bounds getExtent() {
        return this.extent;
    }

    @Override
    public Bounds getBounds() {
        return this.bounds;
    }

    private Mergeable<?> simplify() {
        return this.segments.size() == 1 ? this.segments.get(0) : this;
    }

    /**
     * Same scan as subtract, but the incoming piece is the receiver, as in other.subtract(piece);
     * a chain argument goes to its mergeChains with this chain as the other side.
     */
    public Mergeable<?> reverseSubtract(Mergeable<?> other) {
        if (other instanceof SegmentChain) {
            return ((SegmentChain) other).mergeChains(this);
        }
        ListIterator<Mergeable<?>> li = this.segments.listIterator();
        boolean merged = false;
        while (li.hasNext()) {
            Mergeable<?> piece = li.next();
            if (BlockClusterer.canMerge(piece, other)) {
                merged = true;
                Mergeable<?> part = other.subtract(piece);
                if (part != null) {
                    li.remove();
                    this.bounds.expandTo(part.getBounds());
                    this.extent.expandTo(part.getExtent());
                    while (li.hasNext()) {
                        Mergeable<?> joined = part.intersect(li.next());
                        if (joined == null) {
                            li.previous();
                            break;
                        }
                        li.remove();
                        part = joined;
                    }
                    // After the forward fold the cursor sits before the first segment that did not
                    // join, or at the end, so previous() reaches the segment that stood before the
                    // replaced piece.
                    while (li.hasPrevious()) {
                        Mergeable<?> joined = li.previous().intersect(part);
                        if (joined == null) {
                            li.next();
                            break;
                        }
                        li.remove();
                        part = joined;
                    }
                    li.add(part);
                    return simplify();
                }
            }
        }
        // Some segment passed canMerge but no subtract succeeded; null reports the piece as
        // rejected, and the chain is left unchanged.
        if (merged) {
            return null;
        }
        // No segment passed canMerge, so the piece becomes a separate segment placed by left edge,
        // and the chain itself is returned.
        insertSorted(other);
        return this;
    }

    /**
     * Entry points map onto four operations: tryMergeWith, tryAddLine and tryAddCharAlt use
     * reverseSubtract; tryAddChar, joinWithGroup and tryJoinLine use union, which joins in front
     * of the first segment; joinWith uses intersect, which joins after the last.
     */
    @Override
    public Mergeable<?> tryMergeWith(TextGroup tg) {
        return reverseSubtract(tg);
    }

    @Override
    public Mergeable<?> tryAddLine(TextLine other) {
        return reverseSubtract(other);
    }

    @Override
    public Mergeable<?> tryAddChar(Cell other) {
        return union(other);
    }

    @Override
    public Mergeable<?> joinWithGroup(TextGroup tg) {
        return union(tg);
    }

    @Override
    public Mergeable<?> tryJoinLine(TextLine other) {
        return union(other);
    }

    @Override
    public Mergeable<?> tryAddCharAlt(Cell other) {
        return reverseSubtract(other);
    }

    @Override
    public Mergeable<?> joinWith(Mergeable<?> other) {
        return intersect(other);
    }

    @Override
    public Mergeable<?> intersect(Mergeable<?> other) {
        if (other instanceof SegmentChain) {
            return intersectChain((SegmentChain) other);
        }
        // Works from the tail: the last segment joins other on its right, then earlier segments
        // are folded in front. Example: with segments A, B, C, if C joins other into CX, B joins
        // CX into BCX and A declines, the list becomes A, BCX.
        ListIterator<Mergeable<?>> li = this.segments.listIterator(this.segments.size());
        Mergeable<?> last = li.previous();
        Mergeable<?> intersect = last.intersect(other);
        if (intersect == null) {
            return null;
        }
        li.remove();
        while (li.hasPrevious()) {
            Mergeable<?> joined = li.previous().intersect(intersect);
            if (joined == null) {
                li.next();
                break;
            }
            li.remove();
            intersect = joined;
        }
        li.add(intersect);
        this.bounds.expandTo(intersect.getBounds());
        this.extent.expandTo(intersect.getExtent());
        return simplify();
    }

    /**
     * Joins this chain's last segment with other's first and removes both from their lists, so
     * other is modified too. The join then absorbs earlier segments of this chain and later ones
     * of other while each intersect succeeds. Whatever is left of other is added after the joined
     * piece, and those segments also stay in other's list.
     */
    private Mergeable<?> intersectChain(SegmentChain other) {
        ListIterator<Mergeable<?>> myIter = this.segments.listIterator(this.segments.size());
        ListIterator<Mergeable<?>> otherIter = other.segments.listIterator();
        Mergeable<?> otherFirst = otherIter.next();
        Mergeable<?> myLast = myIter.previous();
        Mergeable<?> intersect = myLast.intersect(otherFirst);
        if (intersect == null) {
            return null;
        }
        otherIter.remove();
        myIter.remove();
        while (myIter.hasPrevious()) {
            Mergeable<?> joined = myIter.previous().intersect(intersect);
            if (joined == null) {
                myIter.next();
                break;
            }
            myIter.remove();
            intersect = joined;
        }
        while (otherIter.hasNext()) {
            Mergeable<?> joined = intersect.intersect(otherIter.next());
            if (joined == null) {
                otherIter.previous();
                break;
            }
            otherIter.remove();
            intersect = joined;
        }
        while (true) {
            // myIter sits just past the joined run, so each add() puts the next piece after the
            // one before it, keeping other's order.
            myIter.add(intersect);
            this.bounds.expandTo(intersect.getBounds());
            this.extent.expandTo(intersect.getExtent());
            if (otherIter.hasNext()) {
                intersect = otherIter.next();
            } else {
                return simplify();
            }
        }
    }

    @Override
    public Mergeable<?> subtract(Mergeable<?> other) {
        if (other instanceof SegmentChain) {
            return mergeChains((SegmentChain) other);
        }
        boolean merged = false;
        ListIterator<Mergeable<?>> li = this.segments.listIterator();
        while (li.hasNext()) {
            Mergeable<?> piece = li.next();
            if (BlockClusterer.canMerge(piece, other)) {
                merged = true;
                Mergeable<?> part = piece.subtract(other);
                if (part != null) {
                    li.remove();
                    this.bounds.expandTo(part.getBounds());
                    this.extent.expandTo(part.getExtent());
                    while (li.hasNext()) {
                        Mergeable<?> joined = part.intersect(li.next());
                        if (joined == null) {
                            li.previous();
                            break;
                        }
                        li.remove();
                        part = joined;
                    }
                    while (li.hasPrevious()) {
                        Mergeable<?> joined = li.previous().intersect(part);
                        if (joined == null) {
                            li.next();
                            break;
                        }
                        li.remove();
                        part = joined;
                    }
                    li.add(part);
                    return simplify();
                }
            }
        }
        if (merged) {
            return null;
        }
        insertSorted(other);
        return this;
    }

    /**
     * Walks both chains left to right like a merge and builds a new list; neither input list is
     * changed. Pieces that do not join are parked in current (this chain) or alt (other) and then
     * flushed to result. When both sides hold parked pieces, each side is wrapped, as a
     * SegmentChain if it has more than one piece, and the pair goes into one PathComposite.
     * Returns null if no pair joined.
     */
    private Mergeable<?> mergeChains(SegmentChain other) {
        List<Mergeable<?>> current = new LinkedList<>();
        List<Mergeable<?>> alt = new LinkedList<>();
        List<Mergeable<?>> result = new LinkedList<>();
        ListIterator<Mergeable<?>> currentIter = this.segments.listIterator();
        ListIterator<Mergeable<?>> altIter = other.segments.listIterator();
        if (!assertionsOff && (!currentIter.hasNext() || !altIter.hasNext())) {
            throw new AssertionError();
        }
        Mergeable<?> mine = currentIter.next();
        Mergeable<?> theirs = altIter.next();
        boolean merged = false;
        // The loop stops once either side runs out. Example: this holds A (0 to 10) and B (20 to
        // 30), other holds C (22 to 28). If canMerge rejects A with C, A (left 0 < 22) goes to
        // result. If B and C then join into BC, the result is A, BC, returned as a new two-segment
        // chain.
        while (mine != null && theirs != null) {
            if (BlockClusterer.canMerge(mine, theirs)) {
                Mergeable<?> subtract = mine.subtract(theirs);
                if (subtract == null) {
                    // canMerge accepted the pair but subtract refused, so the piece ending further
                    // left is parked and the one reaching further right can meet the next piece.
                    if (mine.getRight() < theirs.getRight()) {
                        current.add(mine);
                        mine = null;
                    } else {
                        alt.add(theirs);
                        theirs = null;
                    }
                } else {
                    // A join succeeded, so parked pieces before it are flushed first to keep
                    // result in order; then the joined piece is added and both sides advance.
                    if (!alt.isEmpty() && !current.isEmpty()) {
                        Mergeable<?> second = alt.size() > 1 ? new SegmentChain(alt) : alt.get(0);
                        alt.clear();
                        Mergeable<?> first = current.size() > 1 ? new SegmentChain(current) : current.get(0);
                        current.clear();
                        result.add(new PathComposite(first, second));
                    } else if (!alt.isEmpty()) {
                        result.addAll(alt);
                        alt.clear();
                    } else if (!current.isEmpty()) {
                        result.addAll(current);
                        current.clear();
                    }
                    merged = true;
                    result.add(subtract);
                    mine = null;
                    theirs = null;
                }
            } else {
                // Not mergeable: the piece starting further left is parked and flushed at once.
                if (mine.getLeft() < theirs.getLeft()) {
                    current.add(mine);
                    mine = null;
                } else {
                    alt.add(theirs);
                    theirs = null;
                }
                if (!alt.isEmpty() && !current.isEmpty()) {
                    Mergeable<?> second = alt.size() > 1 ? new SegmentChain(alt) : alt.get(0);
                    alt.clear();
                    Mergeable<?> first = current.size() > 1 ? new SegmentChain(current) : current.get(0);
                    current.clear();
                    result.add(new PathComposite(first, second));
                } else if (!alt.isEmpty()) {
                    result.addAll(alt);
                    alt.clear();
                } else if (!current.isEmpty()) {
                    result.addAll(current);
                    current.clear();
                }
            }
            if (mine == null && currentIter.hasNext()) {
                mine = currentIter.next();
            }
            if (theirs == null && altIter.hasNext()) {
                theirs = altIter.next();
            }
        }
        if (!assertionsOff && mine == null && currentIter.hasNext()) {
            throw new AssertionError();
        }
        if (!assertionsOff && theirs == null && altIter.hasNext()) {
            throw new AssertionError();
        }
        if (!assertionsOff && mine != null && theirs != null) {
            throw new AssertionError();
        }
        if (!merged) {
            return null;
        }
        // One side may still hold an unconsumed piece; it is parked and flushed like the others,
        // then the remaining segments of whichever chain is left are copied over.
        if (mine != null) {
            current.add(mine);
        } else if (theirs != null) {
            alt.add(theirs);
        }
        if (!alt.isEmpty() && !current.isEmpty()) {
            Mergeable<?> second = alt.size() > 1 ? new SegmentChain(alt) : alt.get(0);
            alt.clear();
            Mergeable<?> first = current.size() > 1 ? new SegmentChain(current) : current.get(0);
            current.clear();
            result.add(new PathComposite(first, second));
        } else if (!alt.isEmpty()) {
            result.addAll(alt);
            alt.clear();
        } else if (!current.isEmpty()) {
            result.addAll(current);
            current.clear();
        }
        while (currentIter.hasNext()) {
            result.add(currentIter.next());
        }
        while (altIter.hasNext()) {
            result.add(altIter.next());
        }
        // A single result is returned bare, as simplify does.
        if (result.size() == 1) {
            return result.get(0);
        }
        return new SegmentChain(result);
    }

    @Override
    public List<? extends Element> getElements() {
        // Returns the live list, so changes made through it are not reflected in bounds or extent.
        return this.segments;
    }

    /**
     * Appends at the end without sorting or joining; bounds must already be set, as they are after
     * any constructor given at least one piece.
     */
    public void append(Mergeable<?> segment) {
        this.segments.add(segment);
        this.bounds.expandTo(segment.getBounds());
        this.extent.expandTo(segment.getExtent());
    }

    @Override
    public double getLeft() {
        return this.extent.getLeft();
    }

    @Override
    public double getBottom() {
        return this.extent.getBottom();
    }

    @Override
    public double getRight() {
        return this.extent.getRight();
    }

    @Override
    public double getTop() {
        return this.extent.getTop();
    }

    @Override
    public int compareOrder(Mergeable<?> other) {
        // Counts how many of this chain's heights its top lies beyond other's bottom, truncated,
        // and gives zero when it is not beyond. Example: top 100, other bottom 70, height 12 gives
        // 30 / 12 = 2.5, so 2. A zero height makes the quotient infinite, which the int cast turns
        // into Integer.MAX_VALUE.
        double d = getTop() - other.getBottom();
        if (d <= 0.0d) {
            return 0;
        }
        return (int) (d / getHeight());
    }

    @Override
    public int compareFirst(Mergeable<?> other) {
        // Mirror of compareOrder: the distance from this chain's bottom to other's top, measured
        // in this chain's heights.
        double d = other.getTop() - getBottom();
        if (d <= 0.0d) {
            return 0;
        }
        return (int) (d / getHeight());
    }

    public double getOffsetX() {
        return 0.0d;
    }

    public double getOffsetY() {
        return 0.0d;
    }

    @Override
    public void writeWithSeparator(Appendable appendable, Element other) {
        try {
            // Two line separators, a paragraph break, are written only when the next element is
            // empty; otherwise nothing is written, and an IOException is ignored.
            if (other.isEmpty()) {
                appendable.append(new StringBuilder(String.valueOf(AbstractPageItem.lineSeparator)).append(AbstractPageItem.lineSeparator).toString());
            }
        } catch (IOException e) {
        }
    }

    @Override
    public SegmentChain mergeAt(SegmentChain line, Bounds region) {
        // Returns null for every input.
        return null;
    }

    @Override
    public SegmentChain mergeWithAt(SegmentChain line, Bounds region) {
        return null;
    }
}
