/*
 * Groups page text cells into one horizontal line, scoring each candidate cell by width, vertical
 * overlap and horizontal gap before inserting it at either end or merging it into an existing
 * cell. Running sums of width, gap, spacing and height are kept in step with items and feed the
 * average width, pitch and height used by both the scoring and indexFor's slot estimate. merge
 * combines two lines by locating one line's first cell in the other and merging cells pairwise.
 * The Mergeable methods route to merge or addItem, falling back to TextGroup.tryMerge when two
 * lines do not merge. appendSpans and appendTo render the cells as text with spaces or separators
 * between them.
 */
package com.solvalio.android.pdf.text;

import android.text.SpannableStringBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TextLine extends BaseRegion implements Mergeable {
	
	/**
	 * insertItem puts a cell at index 0 for position -1 and at the end for position equal to the
	 * size; other positions merge into the cell already there.
	 */
	protected LinkedList<Cell> items = new LinkedList<Cell>();
	/**
	 * Both start as clones of the first cell's bounds and are grown with expandTo; bounds drives
	 * getTop, getBottom, getStart and getEnd, while charBounds is only returned by getExtent.
	 */
	protected Bounds charBounds, bounds;
	
	/**
	 * gapSum gets one term per cell added after the first, so averageGap divides it by size minus
	 * one; replaceItem merges into an existing cell without touching any of these sums.
	 */
	protected double widthSum, gapSum, spacingSum, heightSum;
	
	/**
	 * Used only by copy, which fills every field itself.
	 */
	private TextLine() {
		
	}
	
	public TextLine(Cell el) {
		items.add(el);
		charBounds = el.getCharBounds().clone();
		bounds = el.getBounds().clone();
		
		widthSum += el.getWidth();
		spacingSum += el.getSpacing();
		heightSum += el.getHeight();
	}
	
	/**
	 * The list must be non-empty; the remaining cells are appended in list order through
	 * appendItem, which applies no scoring.
	 */
	private TextLine(List<Cell> items) {
		this(items.get(0));
		// skip the first item, the constructor above already added it
		Iterator<Cell> iter = items.iterator(); iter.next();
		while(iter.hasNext())
			appendItem(iter.next());
	}
	
	protected double averageWidth() {
		return widthSum / (double)items.size();
	}
	
	double averageHeight() {
		return heightSum / (double)items.size();
	}
	
	private double averageGap() {
		return (items.size() > 1) ? (gapSum / (double)(items.size() - 1)) : 0.0;
	}
	
	public double averagePitch() {
		return averageWidth() + averageGap();
	}
	
	/**
	 * Example: average width 10 and w 13 give 1 - 2*0.3 = 0.4; w 15 or more gives 0, and an exact
	 * match gives 1.
	 */
	private double widthScore(double w) {
		double score = -2.0 * (Math.abs(averageWidth() - w) / averageWidth()) + 1.0;
		if (score < 0.0)
			return 0.0;
		if (score > 1.0)
			return 1.0;
		return score;
	}
	
	/**
	 * With a region, the score is the share of the pair's combined vertical span (0 to 12 for tops
	 * 0 and 2, bottoms 10 and 12) lying inside it, so a region from 0 to 9 gives 0.75, the lowest
	 * non-zero result. Without one, tops, bottoms or centres within the smaller height score 1,
	 * else overlap over the smaller height.
	 */
	private static double overlapScore(Cell a, Cell b, Bounds r) {
		if(r != null) {
			double r0 = r.getTop(), r1 = r.getBottom();
			double y0 = Math.min(a.getTop(), b.getTop());
			double y1 = Math.max(a.getBottom(), b.getBottom());
			double v = (Math.min(r1, y1) - Math.max(r0, y0)) / (y1 - y0);
			return (v < 0.75) ? 0.0 : v;
		} else {
			double ydiff = Math.abs(a.getTop() - b.getTop()), dimen = Math.min(a.getHeight(), b.getHeight());
			if (ydiff <= dimen)
				return 1.0;
			if (Math.abs(b.getBottom() - a.getBottom()) <= dimen)
				return 1.0;
			double h0 = a.getBottom() - a.getTop(), h1 = b.getBottom() - b.getTop();
			if (Math.abs((h0 / 2.0 + a.getTop()) - (h1 / 2.0 + b.getTop())) <= dimen)
				return 1.0;
			double overlap = Math.min(a.getBottom(), b.getBottom()) - Math.max(a.getTop(), b.getTop());
			if (overlap < 0.0)
				return 0.0;
			dimen = Math.min(h0, h1);
			if (dimen <= 0.0)
				return 0.0;
			return overlap / dimen;
		}
	}
	
	/**
	 * The gap is measured in widths of a, positive when b starts before a ends; with a ending at
	 * 100 and 10 wide, b starting at 105 scores 1.0, at 117 scores 0.5 and at 125 scores 0.1.
	 */
	private static double gapScore(Cell a, Cell b) {
		double score = (a.getEnd() - b.getStart()) / a.getWidth();
		if(score > -1.5 && score < 0.5)
			return 1.0;
		else if(score > -2.0 && score < 1.0)
			return 0.5;
		else if(score > -3.0 && score < 2.0)
			return 0.1;
		else
			return 0.0;
	}
	
	/**
	 * Widths 5 and 10 give 0.5 * 0.9 = 0.45; ratios of 0.9 or more score a full 1.
	 */
	private static double ratioScore(double w, double h) {
		double v = Math.min(w, h) / Math.max(w, h);
		return (v >= 0.9) ? 1.0 : (v * 0.9);
	}
	
	/**
	 * verticalOverlap is 0 or 1, so a cell failing it can reach at most 2/3 and is always rejected
	 * by the 0.80 threshold.
	 */
	private boolean acceptsItem(Cell el, int pos) {
		if(widthScore(el.getWidth()) / 3.0 + verticalOverlap(el) / 3.0 + distanceScore(el) / 3.0 >= 0.80)
			return insertItem(el, pos);
		return false;
	}
	
	/**
	 * The argument order passed to sameLine depends on which starts first, and gapScore is not
	 * symmetric in its two cells.
	 */
	private boolean tryAttach(Cell el, int pos, Bounds overlapPageRegion) {
		if (getStart() >= el.getStart()) {
			// push at end
			if(sameLine(items.get(0), el, overlapPageRegion))
				return insertItem(el, pos);
		} else {
			// push at start
			if(sameLine(el, items.get(0), overlapPageRegion))
				return insertItem(el, pos);
		}
		return false;
	}
	
	/**
	 * The gap is taken on whichever side gives a non-negative distance; if both are negative the
	 * cell counts as perfectly placed.
	 */
	private double distanceScore(Cell el) {
		double d = el.getEnd() - getStart();
		if (d < 0.0)
			d = getEnd() - el.getStart();
		if (d < 0.0)
			return 1.0;
		return spacingScore(averageWidth(), d, averageGap(), items.size() > 1);
	}
	
	/**
	 * With several cells, average width 10, average gap 2 and gap 5 score 1 - 3/10 = 0.7. With one
	 * cell the score is 1 - gap/(10*width), so gap 20 scores 0.8 and a negative gap scores above
	 * 1.
	 */
	private double spacingScore(double avgWidth, double gap, double avgGap, boolean hasSeveralEl) {
		double score;
		if (hasSeveralEl) {
			double spacingDelta = Math.abs(gap - avgGap);
			score = 1.0 - (spacingDelta / avgWidth);
			if(score < 0.0)
				return 0.0;
			return score;
		} else {
			double spacingOverlap = gap / avgWidth;
			score = spacingOverlap / -10.0 + 1.0;
			if(score < 0.0)
				return 0.0;
			return score;
		}
	}
	
	/**
	 * Gap terms are computed before the bounds expand, so getStart and getEnd still give the
	 * line's old edges.
	 */
	private boolean insertItem(Cell el, int pos) {
		if (pos == -1) {
			if(!el.hasText())
				return false;
			items.add(0, el);
			widthSum += el.getWidth();
			gapSum += el.getEnd() - getStart();
			spacingSum += el.getSpacing();
			heightSum += el.getHeight();
			charBounds.expandTo(el.getCharBounds());
			bounds.expandTo(el.getBounds());
			return true;
		} else if (pos == items.size()) {
			if(!el.hasText())
				return false;
			items.add(el);
			widthSum += el.getWidth();
			gapSum += getEnd() - el.getStart();
			spacingSum += el.getSpacing();
			heightSum += el.getHeight();
			charBounds.expandTo(el.getCharBounds());
			bounds.expandTo(el.getBounds());
			return true;
		} else {
			return items.get(pos).absorb(el);
		}
	}
	
	/**
	 * Adds unconditionally; as in insertItem the gap is taken against the end before expansion.
	 */
	private void appendItem(Cell el) {
		gapSum += getEnd() - el.getStart();
		items.add(el);
		charBounds.expandTo(el.getCharBounds());
		bounds.expandTo(el.getBounds());
		widthSum += el.getWidth();
		spacingSum += el.getSpacing();
		heightSum += el.getHeight();
	}
	
	/**
	 * Returns the slot that l0's indexFor assigns to l1's first cell.
	 */
	private int compareByPosition(TextLine l0, TextLine l1) {
		Cell e0 = l1.items.get(0);
		return l0.indexFor(e0);
	}
	
	private double spacingRatio(TextLine l) {
		// The ratio lies in (0, 1] for positive pitches; merge rejects at 0.75 or below.
		double ll = averagePitch(), rl = l.averagePitch();
		return (Math.min(ll, rl) / Math.max(ll, rl));
	}
	
	/**
	 * Without a region, heights 10 and 10 with tops 0 and 2 give 1 - 2/10 = 0.8, then scaled by
	 * the height ratio 1, leaving 0.8.
	 */
	double overlapRatio(TextLine l, Bounds overlapPageRegion) {
		if(overlapPageRegion != null) {
			TextLine nl = l;
			double intersection = nl.getBounds().intersect(overlapPageRegion).getArea();
			double smallerArea = Math.min(nl.getBounds().getArea(), overlapPageRegion.getArea());
			return intersection / smallerArea;
		} else {
			double l0 = getTop(), l1 = l.getTop();
			double r0 = getBottom(), r1 = l.getBottom();
			double w0 = r0 - l0, w1 = r1 - l1;
			double dSF = Math.abs(l1 - l0), dSL = Math.abs(r1 - r0);
			double ov = 1.0 - Math.min(dSF, Math.min(Math.abs((l1 + w1 / 2.0) - (l0 + w0 / 2.0)), dSL)) / Math.min(w0, w1);
			ov *= (Math.min(w0, w1) / Math.max(w0, w1));
			if (ov < 0.0)
				return 0.0;
			return ov;
		}
	}
	
	/**
	 * f is the line starting later, or this on a tie, and pos is where s's first cell falls in f.
	 * Cells of f before pos are copied, then cells of both are merged one to one, the one with the
	 * greater or equal top calling mergeInto, then leftovers of f and then of s are appended; any
	 * failed pairing returns null.
	 */
	public TextLine merge(TextLine l, Bounds overlapPageRegion) {
		TextLine f, s;
		int pos;
		if (getStart() < l.getStart()) {
			f = l;
			s = this;
		} else {
			f = this;
			s = l;
		}
		pos = compareByPosition(f, s);
		if (pos < 0 || pos > f.items.size())
			return null;
		
		// calculate left overlap
		double overlapLeft = (l.getBounds().contains(getBounds())) ? 1.0 : f.overlapRatio(s, overlapPageRegion);
		
		if (f.spacingRatio(s) <= 0.75)
			return null;
		
		double minHeight = Math.min(f.items.get(0).getHeight(), s.items.get(0).getHeight());
		// The left term is positive only when the two lines do not overlap vertically.
		if (Math.max(f.getTop(), s.getTop()) - Math.min(s.getBottom(), f.getBottom()) > minHeight * 2 && overlapLeft < 0.9)
			return null;
		Iterator<Cell> firstIterator = f.items.iterator(), secondIterator;
		List<Cell> pl = new ArrayList<Cell>();
		int i = 0;
		
		while (firstIterator.hasNext() && i < pos) {
			pl.add(firstIterator.next());
			i++;
		}
		secondIterator = s.items.iterator();
		while (firstIterator.hasNext() && secondIterator.hasNext() && i == pos) {
			Cell fel = firstIterator.next();
			Cell sel = secondIterator.next();
			if (!(fel.getTop() >= sel.getTop())) {
				Cell tmp = fel;
				fel = sel;
				sel = tmp;
			}
			fel = fel.mergeInto(sel, f.getBounds().union(s.getBounds()));
			if (fel == null)
				return null;
			pl.add(fel);
			
			i++;
			pos++;
		}
		while (firstIterator.hasNext())
			pl.add(firstIterator.next());
		while (secondIterator.hasNext())
			pl.add(secondIterator.next());
		return new TextLine(pl);
	}
	
	/**
	 * Returns null when either cell lacks text, the pair fails sameLine, or addItem rejects the
	 * second cell.
	 */
	public static Mergeable<?> tryMerge(Cell aEl, Cell bEl) {
		if(!aEl.hasText() || !bEl.hasText())
			return null;
		if(!sameLine(aEl, bEl, null))
			return null;
		
		TextLine l = new TextLine(aEl);
		if(!l.addItem(bEl, null))
			return null;
		return l;
	}

	@Override
	public Bounds getExtent() {
		return charBounds;
	}

	@Override
	public Bounds getBounds() {
		return bounds;
	}

	@Override
	public double getTop() {
		return bounds.getTop();
	}

	@Override
	public double getBottom() {
		return bounds.getBottom();
	}

	@Override
	public double getEnd() {
		return bounds.getRight();
	}

	@Override
	public double getStart() {
		return bounds.getLeft();
	}

	public double getSpaceTolerance() {
		// Example: a pitch of 10 gives a tolerance of 2.
		return averagePitch() * 0.2;
	}

	@Override
	public double getSpacing() {
		return spacingSum / (double)items.size();
	}

	@Override
	public String toString() {
		return "<<<P>>>\n" + items + "\n<<</P>>>\n";
	}

	/**
	 * A vertical gap up to 1.6 heights still counts: height 10 with a 15 gap gives -15 + 16 >= 0,
	 * so 1.
	 */
	protected double verticalOverlap(Cell el) {
		double h = Math.min(el.getHeight(), averageHeight());
		return (Math.min(el.getBottom(), getBottom()) - Math.max(el.getTop(), getTop()) + 1.6 * h >= 0) ? 1 : 0;
	}
	
	/**
	 * With fewer than two cells the slot is clamped to -1..1 and sameLine decides; otherwise only
	 * slot -1 or size goes through scoring, inner slots go to replaceItem, and any other slot is
	 * refused.
	 */
	public boolean addItem(Cell el, Bounds overlapPageRegion) {
		int pos = indexFor(el);
		if (items.size() < 2) {
			if (pos < -1) {
				pos = -1;
			} else if (pos > 1) {
				pos = 1;
			}
			return tryAttach(el, pos, overlapPageRegion);
		} else {
			if (pos < 0 || pos >= items.size()) {
				// insert at the start, or at the end
				if (pos == -1 || pos == items.size())
					return acceptsItem(el, pos);
			} else {
				return replaceItem(el, pos);
			}
			return false;
		}
	}	
	
	
	/**
	 * The Cell objects are shared with this line; only the two bounds are cloned.
	 */
	public TextLine copy() {
		TextLine c = new TextLine();
		
		c.items.addAll(items);
		c.charBounds = charBounds.clone();
		c.bounds = bounds.clone();
		
		c.widthSum = widthSum;
		c.gapSum = gapSum;
		c.spacingSum = spacingSum;		
		c.heightSum = heightSum;		
		
		return c;
	}
	
	/**
	 * If the average pitch is narrower than the first cell, the line's span divided by the cell
	 * count is used instead. Both cell edges are turned into pitch-wide slots counted from the
	 * line start; start 100, pitch 10 and a cell from 72 to 78 fall in slot 2 on both edges, so 2
	 * is returned.
	 */
	protected int indexFor(Cell el) {
		double pitch = averagePitch();
		if(pitch < items.getFirst().getXSpan()) {
			pitch = getXSpan() / (double)items.size();
		}
		int eLeftIndex = (int)Math.floor((getStart() - el.getStart()) / pitch);
		int eRightIndex = (int)Math.floor((getStart() - el.getEnd()) / pitch);

		assert(eLeftIndex <= eRightIndex);
		
		if((eRightIndex - eLeftIndex) > 1)
			eLeftIndex = eRightIndex - 1;
		
		if(eRightIndex == eLeftIndex)
			return eRightIndex;
		
		double cellLeftX = getStart() - eRightIndex * pitch;
		double eLeftAcceptable = (cellLeftX - el.getEnd()) / pitch;
		
		if(eLeftAcceptable > 0.75)
			return eRightIndex;
		if((el.getStart() - cellLeftX) / pitch >  eLeftAcceptable) // prioritize item's start
			return eLeftIndex;
		else
			return eRightIndex;
	}
	
	/**
	 * On success the merged cell replaces the old one and only the bounds grow.
	 */
	private boolean replaceItem(Cell el, int idx) {
		Cell ln = items.get(idx);
		Cell newEl = ln.mergeInto(el, getBounds());
		if(newEl != null) {
			items.set(idx, newEl);
			charBounds.expandTo(newEl.getCharBounds());
			bounds.expandTo(newEl.getBounds());
			return true;
		}
		
		return false;
	}


	/**
	 * With ratio and overlap both at 1, a gap score of 0.5 averages 0.83, so only the top gap band
	 * passes the 0.90 threshold.
	 */
	protected static boolean sameLine(Cell a, Cell b, Bounds r) {
		double bw = ratioScore(a.getWidth(), b.getWidth());
		double gp = gapScore(a, b);
		double ov = overlapScore(a, b, r);
		
		return (bw / 3.0 + ov / 3.0 + gp / 3.0 >= 0.90);
	}
	
	public TextGroup toCluster() {
		return new TextGroup(this);
	}

	public TextLine attachLine(TextLine l, Bounds overlapPageRegion) {
		return merge(l, overlapPageRegion);
	}

	public TextLine combineLine(TextLine l, Bounds overlapPageRegion) {
		return merge(l, overlapPageRegion);
	}

	@Override
	public Mergeable mergeWithAt(Mergeable region, Bounds overlapPageRegion) {
		return combineLine((TextLine) region, overlapPageRegion);
	}

	@Override
	public Mergeable mergeAt(Mergeable region, Bounds overlapPageRegion) {
		return attachLine((TextLine) region, overlapPageRegion);
	}

	@Override
	public int compareFirst(Mergeable l) {
		// Counts whole pitches by which this line's end passes l's start: end 130, start 100 and
		// pitch 10 give 3.
		double d = getEnd() - l.getStart();
		if (d <= 0.0)
			return 0;
		else
			return (int)(d / averagePitch());
	}

	@Override
	public int compareOrder(Mergeable l) {
		double d = l.getEnd() - getStart();
		if (d <= 0.0)
			return 0;
		else
			return (int)(d / averagePitch());
	}

	@Override
	public List<? extends AbstractPageItem> getElements() {
		return items;
	}
	

	@Override
	public void appendTo(StringBuffer builder) {
		Element prev = null;
		for(Element el : getElements()) {
			if(null != prev)
				builder.append(' ');
			el.appendTo(builder);
			prev = el;
		}
	}

	@Override
	public Mergeable dispatchTo(Mergeable mergeable) {
		return mergeable.tryAddLine(this);
	}

	@Override
	public Mergeable joinWith(Mergeable mergeable) {
		return mergeable.tryJoinLine(this);
	}
	
	/**
	 * A separator is written when a cell's top lies more than its height below the previous one,
	 * or its offset from the previous left edge is at least 1.2 times the previous offset;
	 * otherwise a single space, unless the cell's first span begins with whitespace. prevspace
	 * starts at the float maximum, so the first pair never meets the offset test.
	 */
	@Override
	public void appendSpans(SpannableStringBuilder b, float zoomLevel) {
		Element prev = null;
		float prevspace = Float.MAX_VALUE;
		
		for(Cell el : (List<Cell>) (List) getElements()) {
			// for all non-first items, decide what separates them from the previous item
			if (prev != null) {
				float space = (float)(prev.getBounds().getLeft() - el.getBounds().getLeft());
				
				if (el.getBounds().getTop() - prev.getBounds().getTop() > el.getHeight() || space >= 1.2f * prevspace) {
					prev.appendSeparator(b, el);					
				} else {					
					if (el.hasText()) {
						List<? extends AbstractPageItem> items = el.getElements();
						assert(!items.isEmpty());
						
						TextSpan begin = (TextSpan) items.get(0);						
						String text = begin.getText();
						if (text.matches("\\s.*")) {
							prev.appendSeparator(b, el);
						} else {
							b.append(' ');
						}
						
					}					
				}
				prevspace = space;
			}
			
			el.appendSpans(b, zoomLevel);
			prev = el;
		}
	}

	@Override
	public void appendSeparator(Appendable builder, Element delimiter) {
		// Appends the separator twice only when the delimiter has text; an IOException from the
		// Appendable is dropped.
		try {
			if (delimiter.hasText())
				builder.append(String.valueOf(separator) + separator);
		} catch (IOException e) {
			// ignored
		}
	}
	
	@Override
	public Mergeable<?> tryAddCharAlt(Cell otherCell) {
		// add the other cell to this one
		return addItem(otherCell, null) ? this : null;
	}
	
	@Override
	public Mergeable<?> tryAddLine(TextLine otherLine) {
		// merge this with another Textline
		TextLine mergedLine = merge(otherLine, null);
		// The fallback group is built with the later-starting line first.
		return mergedLine == null ? TextGroup.tryMerge((this.getStart() < otherLine.getStart() ? otherLine : this),
																									 (this.getStart() < otherLine.getStart() ? this : otherLine)) : mergedLine;
	}
	
	@Override
	public Mergeable<?> tryAddChar(Cell otherCell) {
		return addItem(otherCell, null) ? this : null;
	}
	
	@Override
	public Mergeable<?> tryJoinLine(TextLine otherLine) {
		// merge this with another Textline
		TextLine mergedLine = merge(otherLine, null);
		// Unlike tryAddLine, the fallback passes otherLine first regardless of position.
		return mergedLine == null ? TextGroup.tryMerge(otherLine, this) : mergedLine;
	}
	
	@Override
	public Mergeable<?> tryMergeWith(TextGroup otherGroup) {
		// Returns the group itself when canAccept says yes; nothing is added to this line here.
		return otherGroup.canAccept(this) ? otherGroup : null;
	}
	
	@Override
	public Mergeable<?> joinWithGroup(TextGroup otherGroup) {
		return otherGroup.canAccept(this) ? otherGroup : null;
	}
}
