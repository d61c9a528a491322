/*
 * Gathers text lines that sit one above another into a block and keeps them ordered by descending
 * bottom coordinate. Alongside the list it keeps derived state: the union of the lines' bounds and
 * extents, the sum, minimum and maximum of their average widths, and the sum of their weights.
 * tryMerge starts a group from two lines. Further lines and cells come in through canAccept,
 * addLine and addChar: each finds the slot by bottom coordinate, tries to merge into the
 * neighbouring line, and then lets mergeNeighbors fold any newly touching lines together. Whole
 * groups combine only when isSimilarTo's averaged score reaches 0.90.
 */
package com.solvalio.android.pdf.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TextGroup extends BaseRegion implements Mergeable<TextGroup> {

    /**
     * Ordered by descending getBottom(); addLine and addChar search on this order, and the merge
     * calls always pass the earlier line as the argument to the later line's merge.
     */
    protected List<TextLine> lines = new ArrayList<TextLine>();
    /**
     * Union of the lines' getBounds(), while boundingBox is the union of their getExtent(); the
     * add methods widen both, and recomputeStats rebuilds both after a merge.
     */
    protected Bounds unionBounds;
    protected Bounds boundingBox;
    protected double primaryOffset;
    protected double secondaryOffset;
    /**
     * Sum of each line's averageWidth(); divided by the line count it gives averageWidth().
     */
    protected double totalWidth;
    protected double minWidth;
    protected double maxWidth;
    protected double totalWeight;

    /**
     * Leaves every field unset; only copy() uses it, and copy() fills all the fields itself.
     */
    private TextGroup() {
    }

    /**
     * Adds at the cursor of the ListIterator, so the line lands between the two neighbours that
     * addLine found; the statistics are widened in the same way as in appendLine.
     */
    private void insertAt(TextLine toInsert, ListIterator<TextLine> line) {
        line.add(toInsert);
        unionBounds.expandTo(toInsert.getBounds());
        boundingBox.expandTo(toInsert.getExtent());
        totalWidth += toInsert.averageWidth();
        maxWidth = Math.max(maxWidth, toInsert.averageWidth());
        minWidth = Math.min(minWidth, toInsert.averageWidth());
        totalWeight += toInsert.getAverageWeight();
    }

    /**
     * Rebuilds every statistic from scratch, because merging lines can replace or remove entries,
     * and min/max cannot be undone incrementally.
     */
    private void recomputeStats() {
        Iterator<TextLine> itt = lines.iterator();
        unionBounds = null;
        totalWidth = 0;
        maxWidth = minWidth = 0;
        totalWeight = 0;

        while(itt.hasNext()) {
            TextLine next = itt.next();
            // The first line seeds both boxes and minWidth; without this, minWidth would stay at 0
            // and the union would have nothing to start from.
            if(unionBounds == null) {
                unionBounds = next.getBounds().clone();
                boundingBox = next.getExtent().clone();
                minWidth = next.averageWidth();
            }
            else {
                unionBounds.expandTo(next.getBounds());
                boundingBox.expandTo(next.getExtent());
            }
            totalWidth += next.averageWidth();
            maxWidth = Math.max(maxWidth, next.averageWidth());
            minWidth = Math.min(minWidth, next.averageWidth());
            totalWeight += next.getAverageWeight();
        }
    }

    /**
     * Seeds a group only when the lines are near and aligned. For example, average widths 5 and 6
     * give 5; a separation of 8 gives 8/5 = 1.6, which is under 2, so an overlap ratio above 0.8
     * starts a group that must still accept the second line.
     */
    public static Mergeable<?> tryMerge(TextLine first, TextLine second) {
        double oy = first.overlapRatio(second, null);
        double avgLoneWidth = Math.min(first.averageWidth(), second.averageWidth());
        double vsep = first.getTop() - second.getBottom();
        if((vsep / avgLoneWidth < 2.0D) && (oy > 0.8D)) {
            TextGroup group = new TextGroup(first);
            if(group.canAccept(second)) {
                return group;
            }
        }
        return null;
    }

    TextGroup(TextLine first) {
        lines.add(first);
        unionBounds = first.getBounds().clone();
        boundingBox = first.getExtent().clone();
        totalWidth += first.averageWidth();
        maxWidth = minWidth = first.averageWidth();
        totalWeight += first.getAverageWeight();
    }

    /**
     * Appends the lines in the order given, without sorting, so the list must already follow the
     * descending-bottom order; get(0) needs at least one line.
     */
    private TextGroup(List<TextLine> ordered) {
        this(ordered.get(0));
        Iterator<TextLine> itt = ordered.iterator();
        itt.next();
        while(itt.hasNext()) {
            appendLine(itt.next());
        }
    }

    /**
     * left edge of the group's extent
     */
    public double getStart() {
        return boundingBox.getLeft();
    }

    /**
     * how well the horizontal position and length of another group match this one
     */
    private double similarity(TextGroup other) {

        double b0 = getStart(), b1 = other.getStart(), e0 = getEnd(), e1 = other.getEnd();
        double l0 = e0 - b0, l1 = e1 - b1;

        double startD = Math.abs(b1 - b0);
        double endD = Math.abs(e1 - e0);

        double centroidD = Math.abs(b1 + (l1 / 2.0) - (b0 + (l0 / 2.0)));
        double comparatorWidth = Math.min(l0, l1);

        // Align left & right
        double posScore = 1.0 - (Math.min(startD, Math.min(centroidD, endD)) / comparatorWidth);

        // Similar Length
        double sizeScore = Math.min(l0, l1) / Math.max(l0, l1);

        double rv = sizeScore * posScore;
        return rv < 0 ? 0 : rv;
    }

    private void prependLine(TextLine line) {
        lines.add(0, line);
        unionBounds.expandTo(line.getBounds());
        boundingBox.expandTo(line.getExtent());
        totalWidth += line.averageWidth();
        maxWidth = Math.max(maxWidth, line.averageWidth());
        minWidth = Math.min(minWidth, line.averageWidth());
        totalWeight += line.getAverageWeight();
    }

    /**
     * right edge of the group's extent
     */
    public double getEnd() {
        return boundingBox.getRight();
    }

    /**
     * Both groups' line lists are passed to BlockClusterer.mergeSorted, and the returned list is
     * taken as already ordered by the list constructor.
     */
    private TextGroup mergeWith(TextGroup other) {
        if(isSimilarTo(other)) {
            List<TextLine> blocks = BlockClusterer.mergeSorted(other.lines, lines);
            return new TextGroup(blocks);
        } else {
            return null;
        }
    }

    /**
     * top edge of the group's extent
     */
    public double getTop() {
        return boundingBox.getTop();
    }

    /**
     * Always returns true. After the search the cursor sits just before the first line whose
     * bottom is not above the new line's bottom, or at the end.
     */
    private boolean addLine(TextLine line) {
        ListIterator<TextLine> itt = lines.listIterator();
        while(itt.hasNext()) {
            TextLine next = itt.next();
            if(line.getBottom() >= next.getBottom()) {
                itt.previous();
                break;
            }
        }
        // adding before
        if(itt.hasPrevious()) {
            // Tries to fold the new line into the line before the slot; on success the cursor
            // rests before the merged line, as mergeNeighbors requires, and the statistics are
            // rebuilt.
            TextLine cnt = line.merge(itt.previous(), getExtent());
            if(cnt != null) {
                itt.set(cnt);
                mergeNeighbors(itt);
                recomputeStats();
                return true;
            } else {
                // Undoes the previous() step so that the next check looks at the line after the
                // slot.
                itt.next();
            }
        }
        // adding after
        if(itt.hasNext()) {
            TextLine cnt = itt.next().merge(line, getExtent());
            if(cnt != null) {
                itt.set(cnt);
                itt.previous();
                mergeNeighbors(itt);
                recomputeStats();
                return true;
            } else {
                // Steps back so the cursor again rests at the slot before inserting.
                itt.previous();
            }
        }
        // At the end of the list the line has the lowest bottom, and at the start the highest;
        // both cases widen the statistics the same way insertAt does.
        if(!itt.hasNext()) {
            appendLine(line);
            return true;
        }
        if(!itt.hasPrevious()) {
            prependLine(line);
            return true;
        }
        insertAt(line, itt);
        return true;
    }

    /**
     * bottom edge of the group's extent
     */
    public double getBottom() {
        return boundingBox.getBottom();
    }

    /**
     * Compares the midpoints of each group's width range. For example, 4..6 gives 5 and 8..12
     * gives 10, so the ratio is 5/10 = 0.5.
     */
    private double widthRatio(TextGroup other) {

        double c0 = minWidth + ((maxWidth - minWidth) / 2.0), c1 = other.minWidth + (other.maxWidth - other.minWidth) / 2.0;
        return Math.min(c0, c1) / Math.max(c0, c1);
    }

    @Override
    public double getMinHalfWidth() {
        // Half of the narrowest line's average width, instead of the default tenth of the height.
        return minWidth * 0.5;
    }

    @Override
    public double getAverageWeight() {
        return totalWeight / lines.size();
    }

    private void appendLine(TextLine line) {
        lines.add(line);
        unionBounds.expandTo(line.getBounds());
        boundingBox.expandTo(line.getExtent());
        totalWidth += line.averageWidth();
        maxWidth = Math.max(maxWidth, line.averageWidth());
        minWidth = Math.min(minWidth, line.averageWidth());
        totalWeight += line.getAverageWeight();
    }

    /**
     * For example, tops 0 and 12 with bottoms 10 and 20 give sep = max(0-20, 12-10) = 2 and
     * heights 10 and 8, so the result is 1 - 2/8 = 0.75. A sep of 0 or less counts as full
     * overlap, 1.0.
     */
    private double verticalOverlap(TextGroup other) {

        double sep = Math.max(getTop() - other.getBottom(), other.getTop() - getBottom());
        if(sep <= 0) {
            return 1.0;
        }
        double rel = getBottom() - getTop(), orel = other.getBottom() - other.getTop();

        double minRel = Math.min(rel, orel);

        double rv;
        return (rv = 1.0 - (sep / minRel)) < 0 ? 0 : rv;
    }

    /**
     * Accepts a line whose horizontal score from computeOverlap is above 0.8 and whose gap is less
     * than four of the narrower average widths; the gap is taken from whichever side the line lies
     * on.
     */
    private boolean overlapsLine(TextLine line) {
        double length = computeOverlap(line);
        double avgLoneWidth = Math.min(averageWidth(), line.averageWidth());
        double vsep;
        if(getBottom() > line.getBottom()) {
            vsep = getTop() - line.getBottom();
        } else {
            vsep = line.getTop() - getBottom();
        }
        if((vsep / avgLoneWidth < 4.0D) && (length > 0.8D)) {
            return true;
        } else {
            return false;
        }
    }

    private double averageWidth() {
        return totalWidth / lines.size();
    }

    public double getAverageWidth() {
        return totalWidth / lines.size();
    }

    public double getStartCoordinate() {
        return getStart();
    }

    public double getEndCoordinate() {
        return getEnd();
    }

    /**
     * The new group has its own list and cloned boxes, but holds the same TextLine objects, so a
     * change made to a line inside one group shows in the other.
     */
    public TextGroup copy() {
        TextGroup rv = new TextGroup();
        rv.lines.addAll(lines);
        rv.unionBounds = unionBounds.clone();
        rv.boundingBox = boundingBox.clone();
        rv.totalWidth = totalWidth;
        rv.maxWidth = maxWidth;
        rv.minWidth = minWidth;
        rv.secondaryOffset = secondaryOffset;
        rv.totalWeight = totalWeight;
        rv.primaryOffset = primaryOffset;
        return rv;
    }

    public boolean canAccept(TextLine line) {
        if(overlapsLine(line)) {
            if(addLine(line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 1.0 early when one extent nearly covers their union: the narrower one must exceed
     * 0.9 of the union, or else the wider must exceed 0.95. For example, a group at [0,100] and a
     * line at [2,95] give 93/100 = 0.93, so the result is 1.0.
     */
    double computeOverlap(TextLine line) {
        Bounds merged = getExtent().union(line.getExtent());
        // check for an internal PDF size difference
        if(line.getExtent().getWidth() < getExtent().getWidth()) {
            if(Math.min(line.getExtent().getWidth(), getExtent().getWidth()) / merged.getWidth() > 0.9) {
                return 1.0;
            }
        } else {
            if(Math.max(line.getExtent().getWidth(), getExtent().getWidth()) / merged.getWidth() > 0.95) {
                return 1.0;
            }
        }

        // Same scoring as similarity(). For example, [0,100] against [10,90] has centroid distance
        // 0, so posScore is 1 and sizeScore is 80/100, which gives 0.8.
        double b0 = getStart(), b1 = line.getStart(), e0 = getEnd(), e1 = line.getEnd();
        double l0 = e0 - b0, l1 = e1 - b1;

        double startD = Math.abs(b1 - b0);
        double endD = Math.abs(e1 - e0);

        double centroidD = Math.abs(b1 + (l1 / 2.0) - (b0 + (l0 / 2.0)));
        double comparatorWidth = Math.min(l0, l1);

        // Align left & right
        double posScore = 1.0 - (Math.min(startD, Math.min(centroidD, endD)) / comparatorWidth);

        // Similar Length
        double sizeScore = Math.min(l0, l1) / Math.max(l0, l1);

        double rv = sizeScore * posScore;
        return rv < 0 ? 0 : rv;
    }

    @Override
    public Mergeable<?> dispatchTo(Mergeable<?> e) {
        // Double dispatch: the other element decides how to take a group in, via its tryMergeWith.
        return e.tryMergeWith(this);
    }

    @Override
    public Mergeable<?> joinWith(Mergeable<?> e) {
        return e.joinWithGroup(this);
    }

    @Override
    public Mergeable<?> joinWithGroup(TextGroup other) {
        // Two groups never join through joinWith; groups combine only through tryMergeWith,
        // mergeAt or mergeWithAt, which check isSimilarTo.
        return null;
    }

    public double getBottomEdge() {
        return getBottom();
    }

    public double getTopEdge() {
        return getTop();
    }

    @Override
    public Mergeable<?> tryMergeWith(TextGroup other) {
        if(isSimilarTo(other)) {
            List<TextLine> blocks = BlockClusterer.mergeSorted(other.lines, lines);
            return new TextGroup(blocks);
        } else {
            return null;
        }
    }

    @Override
    public Mergeable<?> tryJoinLine(TextLine line) {
        if(canAccept(line)) {
            return this;
        } else {
            return null;
        }
    }

    @Override
    public Mergeable<?> tryAddCharAlt(Cell c) {
        if(addChar(c) == true) {
            return this;
        } else {
            return null;
        }
    }

    @Override
    public Mergeable<?> tryAddChar(Cell cell) {
        return tryAddCharAlt(cell);
    }

    @Override
    public Mergeable<?> tryAddLine(TextLine line) {
        if(canAccept(line)) {
            return this;
        } else {
            return null;
        }
    }

    @Override
    public void writeTo(Appendable writer) {
        try {
            // A group is closed off by two line breaks; an IOException from the writer is dropped,
            // so output may be partial.
            writer.append(String.valueOf(lineBreak) + lineBreak);
        } catch (IOException e) {
            // nothing to do if the writer fails
        }
    }

    @Override
    public void writeWithSeparator(Appendable writer, Element anchor) {
        try {
            // The separator is written only after an anchor that has text, so an empty or missing
            // anchor adds no blank lines.
            if(anchor != null && anchor.hasText()) {
                writer.append(String.valueOf(lineBreak) + lineBreak);
            }
        } catch (IOException e) {
            // nothing to do if the writer fails
        }
    }

    @Override
    public TextGroup mergeAt(TextGroup other, Bounds ref) {
        return mergeWith(other);
    }

    @Override
    public TextGroup mergeWithAt(TextGroup other, Bounds ref) {
        return mergeWith(other);
    }

    /**
     * Equal-weighted mean of position/length similarity, vertical overlap and width ratio. For
     * example, 0.8, 1.0 and 1.0 give about 0.933, which passes.
     */
    protected boolean isSimilarTo(TextGroup other) {

        double similarity = similarity(other);
        double textSimilarity = verticalOverlap(other);
        double widthSimilarity = widthRatio(other);

        return (similarity / 3.0) + (textSimilarity / 3.0) + (widthSimilarity / 3.0) >= 0.90;
    }

    /**
     * Finds the slot by the cell's bottom coordinate as addLine does, and offers the cell first to
     * the line before the slot, then to the line after it.
     */
    public boolean addChar(Cell cell) {
        ListIterator<TextLine> itt = lines.listIterator();
        while(itt.hasNext()) {
            TextLine next = itt.next();
            if(cell.getBottom() >= next.getBottom()) {
                itt.previous();
                break;
            }
        }
        // adding before
        if(itt.hasPrevious()) {
            TextLine before = itt.previous();
            if(before.addItem(cell, getExtent())) {
                mergeNeighbors(itt);
                recomputeStats();
                return true;
            } 
            itt.next();
        }
        // adding after
        if(itt.hasNext()) {
            TextLine after = itt.next();
            if(after.addItem(cell, getExtent())) {
                itt.previous();
                mergeNeighbors(itt);
                recomputeStats();
                return true;
            }
        }
        // When neither neighbour takes the cell, it is wrapped by newMerger and goes through the
        // same overlap test as a line, so the result can be false.
        return canAccept(cell.newMerger());
    }

    /**
     * should try to merge from where the text line was placed to see if any adjacent text lines can be melted into it. If one can be merged, it
     * should be removed, and another check made.
     * 
     * @param cursor iterator positioned just before the placed line
     */
    private void mergeNeighbors(ListIterator<TextLine> cursor) {
        // Precondition: next() returns the placed line. The list shrinks by one entry for each
        // successful merge.
        TextLine next;
        TextLine last = cursor.next();
        // scan for merge candidates after us
        while(cursor.hasNext()) {
            next = cursor.next();
            // The later line absorbs the earlier one; on success the later line is removed, the
            // placed slot gets the merged line, and the scan goes on forward.
            TextLine cnt = next.merge(last, getExtent());
            if(cnt != null) {
                cursor.remove();
                cursor.previous();
                cursor.set(cnt);
                cursor.next();
                last = cnt;
            } else {
                cursor.previous();
                break;
            }
        }
        // then for merge candidates before us
        while(true) {
            // Moves back over the current merged line; if nothing lies before it, no backward
            // merge is possible.
            cursor.previous();
            if(!cursor.hasPrevious()) {
                return;
            }
            // The current line absorbs the one before it; that earlier entry is removed and the
            // merged line is written back into the current slot.
            last = last.merge(cursor.previous(), getExtent());
            if(last == null) {
                break;
            }
            cursor.remove();
            cursor.next();
            cursor.set(last);
        }
    }

    @Override
    public int compareOrder(Mergeable<?> e) {
        // Order comparison uses the last line in the list, and compareFirst uses the first; the
        // list is never empty for groups built through the constructors.
        return lines.get(lines.size() - 1).compareOrder(e);
    }

    @Override
    public int compareFirst(Mergeable<?> e) {
        return lines.get(0).compareFirst(e);
    }

    @Override
    public List<? extends AbstractPageItem> getElements() {
        // Returns the group's own list, not a copy, so changes made by a caller alter the group
        // without updating its statistics.
        return lines;
    }

    @Override
    public String toString() {
        return "<<<C>>>\n" + lines + "\n<<</C>>>\n";
    }

    @Override
    public Bounds getBounds() {
        return unionBounds;
    }

    public Bounds getUnionBounds() {
        return unionBounds;
    }

    @Override
    public Bounds getExtent() {
        return boundingBox;
    }
}
