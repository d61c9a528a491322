/*
 * Groups one or more TextSpan segments from a text line into a unit that can be merged with
 * neighbouring cells, text lines and groups, keeping the segments ordered by left edge, the union
 * of their bounds, their mean angle and their per-character average width. Merging is scored from
 * horizontal gaps, vertical overlap and height similarity; mergeInto makes the leftmost cell lead,
 * copies it and absorbs the other. For search, the cell's flattened text is matched with a regex,
 * and match offsets are mapped back to per-segment character indices. Those indices select
 * per-character quads, which become the outline and quadrilateral of a TextPosition.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cell extends BaseRegion implements Mergeable<Cell> {

	/**
	 * Kept in ascending left-edge order by absorb; getElements exposes this same list, so
	 * collectPoints indexes straight into it.
	 */
	protected List<TextSpan> segments = new ArrayList<>();

	/**
	 * Union of the segments' getBounds, while bounds is the union of their getExtent; getLeft,
	 * getTop and the other edge getters all read bounds.
	 */
	protected Bounds glyphBounds;
	protected Bounds bounds;

	/**
	 * Rebuilt by recomputeMetrics as each segment's getUprightScale weighted by its character
	 * count, and used as the gap unit when scoring merges.
	 */
	protected double averageCharWidth = 0;
	protected int charCount = 0;

	/**
	 * Unweighted mean of the segment angles, later passed to Matrix.preRotate in
	 * collectTextPositions.
	 */
	protected double angle = 0;

	@Override
	public Cell mergeAt(Cell to, Bounds bounds) {
		// merge and mergeAlt behave the same and both go through mergeInto's left-to-right
		// ordering.
		return mergeInto(to, bounds);
	}

	@Override
	public Cell mergeWithAt(Cell to, Bounds bounds) {
		return mergeInto(to, bounds);
	}

	@Override
	public Bounds getExtent() {
		return bounds;
	}

	@Override
	public Mergeable<?> joinWith(Mergeable<?> other) {
		// Double dispatch: when other is a Cell, its tryAddChar calls this.mergeWith(other), so
		// this cell leads without mergeInto's left-edge check.
		return other.tryAddChar(this);
	}

	@Override
	public double getHeight() {
		return getExtent().getHeight();
	}

	@Override
	public Mergeable<?> tryAddLine(TextLine segment) {
		// A null result tells the caller that the line refused this cell.
		if (segment.addItem(this, null))
			return segment;
		else
			return null;
	}

	@Override
	public Mergeable<?> tryJoinLine(TextLine segment) {
		if (segment.addItem(this, null))
			return segment;
		else
			return null;
	}

	@Override
	public Mergeable<?> tryAddChar(Cell element) {
		// No bounds are passed, so gapSimilarity always scores the individual span gaps.
		return element.mergeWith(this, null);
	}

	@Override
	public Mergeable<?> tryAddCharAlt(Cell element) {
		return TextLine.tryMerge(element, this);
	}

	@Override
	public Mergeable<?> dispatchTo(Mergeable<?> other) {
		return other.tryAddCharAlt(this);
	}

	@Override
	public Mergeable<?> joinWithGroup(
			TextGroup other) {
		if (other.addChar(this))
			return other;
		else
			return null;
	}

	@Override
	public Mergeable<?> tryMergeWith(
			TextGroup other) {
		if (other.addChar(this))
			return other;
		else
			return null;
	}

	@Override
	protected boolean isRightToLeft() {
		return true;
	}

	/**
	 * Scores the ratio of the two heights: heights 10 and 4 give 0.4, which scores 0.9, and
	 * heights 10 and 2 give 0.2, which scores 0.2/0.3*0.9 = 0.6.
	 */
	private double verticalAlignment(Cell c1, Cell c2) {
		double ext1 = c1.getTop();
		double ext2 = c1.getBottom();
		double ext3 = c2.getTop();
		double ext4 = c2.getBottom();

		double w = (ext2 - ext1);
		double h = (ext4 - ext3);

		double ratio = Math.min(w, h) / Math.max(w, h);

		if (ratio > 0.5)
			return 1.0;
		else if (ratio > 0.3)
			return 0.9;
		else
			return (ratio / 0.3) * 0.9;
	}

	/**
	 * Measures the gap in units of av, and a small negative value (overlap) is still tolerated;
	 * gap 3 with av 2 gives 1.5, which fails the first range and scores 0.9. When av is zero the
	 * ratio is infinite or NaN, every comparison fails and the result is 0.
	 */
	private double gapWeight(double width, double av) {
		double ratio = width / av;

		if (ratio > -0.25 && ratio < 1.5)
			return 1;
		else if (ratio > -0.5 && ratio < 2.5)
			return 0.9;
		else if (ratio > -2.0 && ratio < 5.0)
			return 0.5;
		else
			return 0;
	}

	/**
	 * Vertical overlap as a fraction of the shorter height: spans 0..10 and 5..12 overlap by 5 of
	 * 7, so the ratio is about 0.71 and the score 1.0. Cells that don't overlap give a negative
	 * ratio and so a negative score.
	 */
	private double overlapScore(Cell c1, Cell c2) {
		double ext1 = c1.getTop();
		double ext2 = c1.getBottom();
		double ext3 = c2.getTop();
		double ext4 = c2.getBottom();

		double h1 = (ext2 - ext1);
		double h2 = (ext4 - ext3);

		double vTop = Math.max(ext1, ext3);
		double vBottom = Math.min(ext2, ext4);

		double ratio = (vBottom - vTop) / Math.min(h1, h2);

		if (ratio >= 0.5)
			return 1.0;
		else if (ratio >= 0.3)
			return 0.9;
		else
			return (ratio / 0.3) * 0.9;
	}

	/**
	 * Walks both segment lists in left-edge order, the way a merge would, and averages gapWeight
	 * over the places where the two sequences interleave. Both lists must be non-empty, because
	 * next() is called without checking.
	 */
	private double gapSimilarity(Cell c, double avgCharWidth, Bounds region) {
		double score = 0;
		int nGaps = 0;

		// Both cells lying more than a character width inside the given
		// bounds count as a full match.
		if (region != null) {
			double segRight = Math.min(c.getRight(), getRight());
			double segLeft = Math.max(c.getLeft(), getLeft());

			// The avgCharWidth > 0 test sends cells with a zero or NaN width unit on to the
			// span-by-span scoring.
			if (segRight - region.getLeft() > avgCharWidth
					&& region.getRight() - segLeft > avgCharWidth
					&& avgCharWidth > 0.0)
				return 1.0;
		}

		// Actually sum up all the gap scores
		Iterator<TextSpan> segIter = segments
				.iterator();
		Iterator<TextSpan> cellIter = c.segments
				.iterator();

		TextSpan si = segIter.next();
		TextSpan mi = cellIter.next();

		while (si != null && mi != null) {
			// The side whose current span starts further left advances, and a gap is counted only
			// when its next span jumps past the other side's current span, or when that side runs
			// out.
			if (si.getExtent().getLeft() < mi.getExtent().getLeft()) {
				if (segIter.hasNext()) {
					TextSpan si2 = segIter.next();
					if (si2.getExtent().getLeft() > mi.getExtent().getLeft()) {
						double gapWeight = gapWeight(mi.getExtent().getLeft()
								- si.getExtent().getRight(), avgCharWidth);
						score += gapWeight;
						++nGaps;
					}
					si = si2;
				} else {
					// this was the last one for si. Add the distance this far.
					double gapWeight = gapWeight(mi.getExtent().getLeft()
							- si.getExtent().getRight(), avgCharWidth);
					score += gapWeight;
					++nGaps;
					si = null;
				}
			} else {
				if (cellIter.hasNext()) {
					TextSpan mi2 = cellIter.next();
					if (mi2.getExtent().getLeft() > si.getExtent().getLeft()) {
						double gapWeight = gapWeight(si.getExtent().getLeft()
								- mi.getExtent().getRight(), avgCharWidth);
						score += gapWeight;
						++nGaps;
					}
					mi = mi2;
				} else
				// this was the last one for mi. Add the distance this far.
				{
					double gapWeight = gapWeight(si.getExtent().getLeft()
							- mi.getExtent().getRight(), avgCharWidth);
					score += gapWeight;
					++nGaps;
					mi = null;
				}
			}
		}
		// Every way out of the loop records a gap first, and the loop runs at least once, so nGaps
		// is at least 1.
		assert (nGaps > 0);

		return score / (double) nGaps;
	}

	/*
	 * There are three components to the merge score:
	 * 
	 * (1) The overlap is how much the two cells overlap vertically. An overlap
	 * of at least 0.5 scores 1.0, at least 0.3 scores 0.9, and anything less is
	 * linearly mapped from 0.0 to 0.9.
	 * 
	 * (2) The gap is how much horizontal space exists between the segments of
	 * the two cells, measured in average character widths.
	 * 
	 * (3) Vertical alignment. If two cells are close to the same size
	 * vertically, then this score is 1.0.
	 * 
	 * All three are weighted 1/3, and 0.9 is the threshold for mergeability.
	 */
	private boolean canMerge(Cell c, Bounds region) {
		// Since c is declared as Cell, this returns false only for a null c.
		if (!(c instanceof Cell)) {
			return false;
		}

		// The smaller of the two averages sets the gap unit, so the narrower text is the one that
		// judges spacing.
		double avgCharWidth = Math.min(getAverageCharWidth(),
				c.getAverageCharWidth());

		double gapScore = gapSimilarity(c, avgCharWidth, region);
		double overlapScore = overlapScore(this, c);
		double alignScore = verticalAlignment(this, c);

		// Each score is at most 1, so one score below 0.7 always fails the 0.9 threshold; gap 0.9,
		// overlap 1.0 and alignment 0.8 sum to 2.7/3 = 0.9 and pass.
		double lineScore = (gapScore / 3.0) + (overlapScore / 3.0) + (alignScore / 3.0);

		return lineScore >= 0.9;
	}

	private Cell mergeWith(Cell c, Bounds region) {
		if (canMerge(c, region)) {
			// The result is a fresh copy, so neither input cell is changed; only the TextSpan
			// objects are shared.
			Cell c2 = copy();
			c2.absorb(c);
			return c2;
		}
		else
			return null;
	}

	public Cell mergeInto(Cell c, Bounds region) {
		// On equal left edges c leads the merge.
		if (c.getLeft() <= getLeft()) {
			// The other item starts left of this item, so it leads the merge.
			return c.mergeWith(this, region);
		} else
			return mergeWith(c, region);
	}

	/**
	 * Used only by copy, which sets every field itself.
	 */
	private Cell(){
	}

	public Cell(TextSpan first) {
		segments.add(first);
		glyphBounds = first.getBounds();
		bounds = first.getExtent();
		angle = first.getAngle();
		recomputeMetrics();
	}

	private List<TextSpan> getItems() {
		return segments;
	}

	/**
	 * Character counts and widths are summed over all segments; spans of 3 chars at scale 2 and 1
	 * char at scale 6 give (6+6)/4 = 3. If the total count is zero the average is 0/0 = NaN.
	 */
	private void recomputeMetrics() {
		charCount = 0;
		double totalWidth = 0;
		double totalAngle = 0;

		//
		// Compute the average char width
		//
		for (Iterator<TextSpan> iterator = segments.iterator(); iterator
				.hasNext();) {
			TextSpan seg = iterator.next();
			int nc = seg.getCharCount();
			charCount += nc;
			totalWidth += seg.getUprightScale() * nc;
			totalAngle += seg.getAngle();
		}

		angle = totalAngle / (double) segments.size();

		averageCharWidth = totalWidth / (double) charCount;
	}

	// Maps an offset in the cell's text to a character index over all segments.
	private int toCharIndex(int offset) {
		int charIndex = 0;
		TextSpan previous = null;
		for (TextSpan seg : segments) {
			if (previous != null && previous.isSeparatedFrom(seg)) {
				offset--;
			}
			int local = seg.offsetAt(offset);
			if (local < seg.getCharCount()) {
				return charIndex + local;
			}
			charIndex += seg.getCharCount();
			offset -= seg.getText().length();
			previous = seg;
		}
		return charIndex;
	}

	/**
	 * Character counts 3 and 4 with charIndex 5 give segment 1, local index 2; an index past the
	 * end gives null.
	 */
	private AbstractPageItem.Index getIndex(int charIndex) {
		int segmentIndex = 0;
		for (TextSpan seg : segments) {
			int nc = seg.getCharCount();
			if (charIndex < nc) {
				return new BaseRegion.NodePosition(segmentIndex, new AbstractPageItem.Index(charIndex));
			}
			segmentIndex++;
			charIndex -= nc;
		}
		return null;
	}

	/**
	 * Joins the first quad's points 0 and 2 with the last quad's points 1 and 3, so the result
	 * spans the whole range.
	 */
	private PointF[] getQuadrilateral(AbstractPageItem.Index from, AbstractPageItem.Index to) {
		Vector<PointF[]> points = new Vector<>();
		collectPoints(points, from, to);
		if (points.isEmpty()) {
			return null;
		}
		PointF[] first = points.get(0);
		PointF[] last = points.get(points.size() - 1);
		return new PointF[]{first[0], last[1], first[2], last[3]};
	}

	private TextPosition createTextPosition(String text, int start, int end) {
		AbstractPageItem.Index from = getIndex(start);
		AbstractPageItem.Index to = getIndex(end);
		Path path = new Path();
		appendPath(path, from, to);
		PointF[] quad = getQuadrilateral(from, to);
		if (quad == null) {
			return null;
		}
		// The angle is taken along the edge from point 2 to point 3 of the quad.
		float textAngle = (float) Math.atan2(quad[3].y - quad[2].y, quad[3].x - quad[2].x);
		RectF rect = new RectF();
		path.computeBounds(rect, false);
		PathShape shape = new PathShape(path, rect.width(), rect.height());
		return new TextPosition(text, shape, quad, textAngle);
	}

	/**
	 * Takes up to 30 characters after the match and, when the text continues beyond them, cuts
	 * back to the last space so no word is split at the end.
	 */
	private static String getTrailingContext(String text, int end) {
		int limit = end + 30;
		if (limit >= text.length()) {
			return text.substring(end, text.length());
		}
		String context = text.substring(end, limit);
		int lastSpace = context.lastIndexOf(" ");
		return lastSpace >= 0 ? context.substring(0, lastSpace) : context;
	}

	/**
	 * Takes up to 10 characters before the match and, when that window doesn't reach the start of
	 * the text, drops everything through the first space.
	 */
	private static String getLeadingContext(String text, int start) {
		int begin = start - 10;
		if (begin <= 0) {
			return text.substring(0, start);
		}
		String context = text.substring(begin, start);
		int firstSpace = context.indexOf(" ");
		if (firstSpace >= 0) {
			firstSpace++;
			context = context.substring(firstSpace);
		}
		return context;
	}

	@Override
	public void appendPath(Path path, AbstractPageItem.Index fromIndex, AbstractPageItem.Index toIndex) {
		Path outline = new Path();
		Vector<PointF[]> points = new Vector<>();
		collectPoints(points, fromIndex, toIndex);
		ListIterator<PointF[]> iterator = points.listIterator();
		if (!iterator.hasNext()) {
			return;
		}

		// Forward along the top edges
		PointF[] quad = iterator.next();
		outline.moveTo(quad[0].x, quad[0].y);
		outline.lineTo(quad[1].x, quad[1].y);
		while (iterator.hasNext()) {
			quad = iterator.next();
			outline.lineTo(quad[0].x, quad[0].y);
			outline.lineTo(quad[1].x, quad[1].y);
		}

		// Back along the bottom edges
		outline.lineTo(quad[3].x, quad[3].y);
		outline.lineTo(quad[2].x, quad[2].y);
		// The iterator now sits past the end, so walking backwards revisits every quad, starting
		// with the last one.
		while (iterator.hasPrevious()) {
			quad = iterator.previous();
			outline.lineTo(quad[3].x, quad[3].y);
			outline.lineTo(quad[2].x, quad[2].y);
		}

		outline.close();
		path.addPath(outline);
	}

	@Override
	public void writeTo(Appendable a) {
		// IOException is ignored, so nothing is reported if the append fails.
		try {
			a.append(separator);
		} catch (IOException e) {
		}
	}

	@Override
	public void writeWithSeparator(Appendable a, Element last) {
		try {
			// The doubled separator is written only when last is empty; otherwise nothing is
			// appended.
			if (last.isEmpty()) {
				a.append(String.valueOf(separator) + separator);
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void collectValues(List<Float> values) {
		values.add(Float.valueOf((float) getHeight()));
	}

	@Override
	protected void collectText(Vector<TextPosition> positions, Matrix transform) {
		StringBuffer buffer = new StringBuffer();
		appendTo(buffer);
		Path path = new Path();
		appendPath(path, null, null);
		if (transform != null) {
			path.transform(transform);
		}
		RectF rect = new RectF();
		path.computeBounds(rect, false);
		PathShape shape = new PathShape(path, rect.width(), rect.height());
		PointF[] quad = {
				new PointF((float) bounds.getLeft(), (float) bounds.getBottom()),
				new PointF((float) bounds.getRight(), (float) bounds.getBottom()),
				new PointF((float) bounds.getLeft(), (float) bounds.getTop()),
				new PointF((float) bounds.getRight(), (float) bounds.getTop())};
		Matrix rotation;
		if (transform != null) {
			rotation = new Matrix(transform);
		} else {
			rotation = new Matrix();
		}
		// preRotate applies the rotation before the transform, so the corners are rotated in
		// untransformed coordinates.
		rotation.preRotate((float) angle);
		for (int i = 0; i < quad.length; i++) {
			float[] point = {quad[i].x, quad[i].y};
			rotation.mapPoints(point);
			quad[i].set(point[0], point[1]);
		}
		float textAngle = (float) Math.atan2(quad[3].y - quad[2].y, quad[3].x - quad[2].x);
		positions.add(new TextPosition(buffer.toString(), shape, quad, textAngle));
	}

	@Override
	public void collectPoints(Vector<PointF[]> points, AbstractPageItem.Index from,
							  AbstractPageItem.Index to) {
		// A null from or to means the first or last segment. A NestedIndex's index picks the
		// segment and its child picks the character within it.
		List<? extends AbstractPageItem> elements = getElements();
		int lastIndex = elements.size() - 1;
		int firstIndex;
		AbstractPageItem.Index fromChild;
		if (from != null) {
			firstIndex = from.offset;
			if (from instanceof BaseRegion.NodePosition) {
				fromChild = ((BaseRegion.NodePosition) from).inner;
			} else {
				fromChild = null;
			}
		} else {
			firstIndex = 0;
			fromChild = null;
		}
		AbstractPageItem.Index toChild;
		if (to != null) {
			lastIndex = to.offset;
			if (to instanceof BaseRegion.NodePosition) {
				toChild = ((BaseRegion.NodePosition) to).inner;
			} else {
				toChild = null;
			}
		} else {
			toChild = null;
		}
		// Across several segments, the first runs from fromChild to its end, the middle ones are
		// taken whole, and the last runs from its start to toChild.
		if (firstIndex != lastIndex) {
			((TextSpan) elements.get(firstIndex)).collectPoints(points, fromChild, null);
			while (++firstIndex < lastIndex) {
				((TextSpan) elements.get(firstIndex)).collectPoints(points, null, null);
			}
			((TextSpan) elements.get(lastIndex)).collectPoints(points, null, toChild);
			return;
		}
		((TextSpan) elements.get(firstIndex)).collectPoints(points, fromChild, toChild);
	}

	@Override
	protected void findText(Vector<TextPosition> results, Pattern pattern) {
		StringBuffer buffer = new StringBuffer();
		// The matched text includes any separators, so match offsets are text offsets, and
		// toCharIndex turns them into character indices.
		appendRange(buffer, null, null);
		Matcher matcher = pattern.matcher(buffer);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			int startChar = toCharIndex(start);
			int endChar = toCharIndex(end);
			TextPosition position = createTextPosition(matcher.group(), startChar, endChar);
			// Matches whose range yields no quads are skipped.
			if (position == null) {
				continue;
			}
			results.add(position);
		}
	}

	@Override
	protected void findTextWithContext(Vector<TextPositionWithContext> results, Pattern pattern, int pageIndex) {
		StringBuffer buffer = new StringBuffer();
		appendRange(buffer, null, null);
		String text = buffer.toString();
		Matcher matcher = pattern.matcher(buffer);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			// The page index is shown in the context prefix.
			String before = "(P" + pageIndex + ") " + getLeadingContext(text, start);
			String after = getTrailingContext(text, end);
			String found = matcher.group();
			TextPosition position = createTextPosition(found, toCharIndex(start), toCharIndex(end));
			if (position == null) {
				continue;
			}
			results.add(new TextPositionWithContext(pageIndex, before, found, after, position.getSelectionShape(),
					position.getQuadrilateral(), position.getAngle()));
		}
	}

	public double getAverageCharWidth() {
		return averageCharWidth;
	}

	@Override
	public double getWidth() {
		return getExtent().getWidth();
	}

	public TextGroup getSelection() {
		// Wraps this cell alone in a new TextLine and clusters that line.
		return newMerger().toCluster();
	}

	@Override
	public Bounds getBounds() {
		return glyphBounds;
	}

	public TextLine newMerger() {
		return new TextLine(this);
	}

	@Override
	public double getLeft() {
		return bounds.getLeft();
	}

	@Override
	public double getRight() {
		return bounds.getRight();
	}

	public Bounds getGlyphBounds() {
		return glyphBounds;
	}

	@Override
	public double getTop() {
		return bounds.getTop();
	}

	public double getAngle() {
		return angle;
	}

	@Override
	public double getBottom() {
		return bounds.getBottom();
	}

	public int getCharCount() {
		return charCount;
	}

	@Override
	public double getMinHalfWidth() {
		// Ten percent of the cell's height.
		return bounds.getHeight() * 0.1;
	}

	public double getLineHeight() {
		return bounds.getHeight();
	}

	public Cell copy() {
		Cell c = new Cell();
		// The segment list is new but shares the TextSpan objects; glyphBounds and bounds are cloned.
		c.segments.addAll(segments);
		c.glyphBounds = glyphBounds.clone();
		c.bounds = bounds.clone();
		c.averageCharWidth = averageCharWidth;
		c.charCount = charCount;
		c.angle = angle;
		return c;
	}

	@Override
	public double getAverageWeight() {
		return averageCharWidth;
	}

	/**
	 * Two-way merge by left edge: the span that was not taken is pushed back with previous(), and
	 * on equal left edges c's span goes first. Always returns true.
	 */
	public boolean absorb(Cell c) {
		//
		// Combine the two segment lists
		//
		List<TextSpan> nseg = new ArrayList<TextSpan>();

		ListIterator<TextSpan> segIter = segments
				.listIterator();
		ListIterator<TextSpan> cellIter = c.getItems()
				.listIterator();

		while (segIter.hasNext() && cellIter.hasNext()) {
			TextSpan si = segIter.next();
			TextSpan mi = cellIter.next();
			if (si.getExtent().getLeft() < mi.getExtent().getLeft()) {
				nseg.add(si);
				cellIter.previous();
			} else {
				nseg.add(mi);
				segIter.previous();
			}
		}

		while (segIter.hasNext()) {
			nseg.add(segIter.next());
		}

		while (cellIter.hasNext()) {
			nseg.add(cellIter.next());
		}

		segments = nseg;

		//
		// Merge glyphBounds and extent
		//
		glyphBounds = glyphBounds.union(c.getGlyphBounds());
		bounds = bounds.union(c.getExtent());

		recomputeMetrics();

		return true;
	}

	@Override
	public List<? extends AbstractPageItem> getElements() {
		return segments;
	}

	@Override
	public int compareFirst(Mergeable<?> item) {
		// What's the vertical gap between these items?
		double gap = item.getTop() - getBottom();
		if (gap <= 0)
			return 0;
		else
			return (int) (gap / getLineHeight());
	}

	@Override
	public int compareOrder(Mergeable<?> item) {
		// What's the vertical gap between these items?
		double gap = getTop() - item.getBottom();
		if (gap <= 0)
			return 0;
		else
			return (int) (gap / getLineHeight());
	}

	@Override
	public String toString() {
		return "<<<T>>>" + super.toString() + "<<</T>>>\n";
	}
}
