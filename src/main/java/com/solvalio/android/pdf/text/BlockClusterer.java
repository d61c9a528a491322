/*
 * Groups text elements into blocks by cutting the set into smaller sets and merging the pieces
 * back together. cluster builds two orderings of the same elements, one by left edge ascending and
 * one by bottom descending. mergeGroupRight then uses splitDecision to cut the set along a left
 * position or a bottom position and recurses on each half. When no cut is found, it collapses the
 * set with mergeWith and joinWith. On the way back up, mergeAxis and mergeAxisDescending zip the
 * two halves' chains, merging facing pairs and wrapping unmerged runs in SegmentChain and
 * PathComposite. groupByAngle separately splits spans into groups of similar angle, starting after
 * the widest circular gap.
 */
package com.solvalio.android.pdf.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Clusters text elements into blocks by recursively cutting the set at
 * horizontal or vertical gaps and merging the resulting runs.
 */
public class BlockClusterer {
	
	/**
	 * Full turn in radians, used to wrap negative angle differences and to unroll the angles that
	 * follow the widest gap.
	 */
	private static final double TWO_PI = 2*Math.PI;
	
	/**
	 * Outcome of a cut choice. split says whether to cut at all. atGap true means cut by left edge
	 * through partitionAtRight, and false means cut by bottom through partitionAtLeft. cutPosition
	 * is the coordinate of the cut line.
	 */
	private static class SplitDecision {
		boolean split;
		boolean atGap;
		double cutPosition;
		
		SplitDecision(boolean split, boolean atGap, double cutPosition) {
			this.split = split;
			this.atGap = atGap;
			this.cutPosition = cutPosition;
		}
	}

	/**
	 * Forward distance from r1 to r2, adding a full turn when r2 is smaller: r1 = 6.0 and r2 = 0.5
	 * give -5.5 + 2π ≈ 0.78, the short way across zero.
	 */
	private static double angleGap(double r1, double r2) {
		double diff = r2 - r1;
		return diff < 0 ? diff + TWO_PI : diff;
	}

	/**
	 * Candidate left-edge cut from findHorizontalGap. position is the left edge of the element
	 * after the gap and count is the gap width in column units. flagged marks a zero-unit gap
	 * inside a band where every element reaches past the last left edge.
	 */
	private class HorizontalGap {
		boolean flagged;
		double position;
		int count;
		
		HorizontalGap(int index, double x, int cnt) {
			position = x;
			count = cnt;
		}
	}
	
	/**
	 * Candidate bottom cut from findVerticalGap. position is the bottom of the element after the
	 * gap and count is the gap size in line units. flagged marks a zero-unit gap where the last
	 * bottom lies beyond every top.
	 */
	private class VerticalGap {
		boolean flagged;
		double position;
		int count;
		
		VerticalGap(int index, double y, int cnt) {
			position = y;
			count = cnt;
		}
	}
	
	/**
	 * Overlap of the intervals [t1,b1] and [t2,b2] as a share of the shorter one, floored at zero:
	 * [0,10] and [5,20] overlap by 5 out of 10, giving 0.5, while disjoint intervals give 0.
	 */
	private double overlapRatio(double t1, double b1, double t2, double b2) {
		double overlap = Math.min(b1, b2) - Math.max(t1, t2);
		double ratio = overlap/Math.min(b1- t1, b2 - t2);
		return Math.max(0, ratio);
	}
	
	/** Whether two elements overlap both across and down, so that one belongs in the other. */
	static boolean canMerge(Mergeable<?> a0, Mergeable<?> a1) {
		// Both tests must pass: the overlap exceeds 10% of the narrower width and 35% of the
		// shorter height.
		return overlapsHorizontally(a0, a1) && overlapsVertically(a0, a1);
	}

	static boolean overlapsHorizontally(Mergeable<?> a0, Mergeable<?> a1) {
		double overlap = horizontalOverlap(a0, a1);
		double minWidth = Math.min(a0.getWidth(), a1.getWidth());
		// Widths 10 and 20 with 2 units of overlap give 0.2 > 0.1, so they overlap. With a
		// zero-width element the ratio is undefined, so mere touching or crossing of the edges
		// counts.
		if (minWidth > 0)
			return overlap / minWidth > .1;
		else
			return a1.getRight() >= a0.getLeft() && a1.getLeft() <= a0.getRight();
	}
	
	static boolean overlapsVertically(Mergeable<?> a0, Mergeable<?> a1) {
		double overlap = verticalOverlap(a0, a1);
		double minHeight = Math.min(a0.getHeight(), a1.getHeight());
		
		// The vertical test is stricter than the horizontal one. A zero height falls back to the
		// intervals touching.
		if (minHeight > 0) 
			return overlap / minHeight > .35;
		else
			return a0.getTop() <= a1.getBottom() && a0.getBottom() >= a1.getTop();
	}

	private static double horizontalOverlap(Mergeable<?> a0, Mergeable<?> a1) {
		return Math.min(a0.getRight(), a1.getRight()) - Math.max(a0.getLeft(), a1.getLeft());
	}

	private static double verticalOverlap(Mergeable<?> a0, Mergeable<?> a1) {
		return Math.min(a0.getBottom(), a1.getBottom()) - Math.max(a0.getTop(), a1.getTop());
	}
	
	/**
	 * Population standard deviation of seq over [offset, end): for {1, 3} the mean is 2 and the
	 * result is sqrt((1+1)/2) = 1. The assert requires at least one element, since len divides.
	 */
	private static double deviation(double[] seq, int offset, int end) {
		assert end <= seq.length && end > offset;
		int len = end - offset;
		double sum = 0;
		for (int i = offset; i < end; i++) {
			sum += seq[i];
		}
		double mean = sum / len;
		sum = 0;
		for (int i = offset; i < end; i++) {
			double delta = mean - seq[i];
			sum += delta * delta;
		}
		return Math.sqrt(sum / len);
	}
	
	/**
	 * Assumes seq ascending and returns the index just after the widest step; ties keep the first.
	 * For {0, 1, 5, 6} the steps are 1, 4, 1, so the result is 2. It returns offset when no step
	 * is positive.
	 */
	private static int largestGapIndex(double seq[], int offset, int end) {
		double gapWidth = 0;
		int index = offset;
		for (int i = offset + 1; i < end; i++) {
			double delta = seq[i] - seq[i - 1];
			if (delta > gapWidth) {
				gapWidth = delta;
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Like largestGapIndex but also counts the wrap from the last angle back to the first. For
	 * {0.1, 3.0, 6.2} the steps are 2.9, 3.2 and about 0.18 across zero, so the result is 2. An
	 * empty or single-element array gives 0.
	 */
	private static int largestCircularGapIndex(double seq[]) {
		double gapWidth = 0;
		int index = 0;
		
		for (int i = 0; i < seq.length; i++) {
			int next;
			if (i == seq.length-1) {
				next = 0;
			} else {
				next = i+1;
			}
			double delta = angleGap(seq[i], seq[next]);
			if (delta > gapWidth) {
				gapWidth = delta;
				index = (i+1)%seq.length;
			}
		}
		return index;
	}
	
	/**
	 * The same elements held twice: vertical ordered by bottom descending and horizontal by left
	 * ascending. Splits keep both lists the same size so that each scan can read two elements from
	 * either one.
	 */
	private static class Partition {
		List<Mergeable<?>> vertical;
		List<Mergeable<?>> horizontal;
		
		Partition(LinkedList<Mergeable<?>> v, LinkedList<Mergeable<?>> h) {
			vertical = v;
			horizontal = h;
		}
		
		@Override
		public String toString() {
			return new String(
					"VSize: " + vertical.size() + "\nHSize: " + horizontal.size()
					+ "\nVertically:\n" + vertical 
					+ "\nHorizontally:\n" + horizontal
					);
		}
	}

	/**
	 * Picks a cut from the step counts of the middle widest gaps. A missing gap or two flagged
	 * gaps means no split, and one flagged gap picks the other direction. Otherwise a horizontal
	 * count above 3 wins unless the vertical count is above 1 and at least as large. Below that,
	 * any vertical count of 1 or more cuts by bottom.
	 */
	private SplitDecision classifySplit(Partition p) {
		HorizontalGap hgap = findHorizontalGap(p);
		VerticalGap vgap = findVerticalGap(p);
		
		if (hgap == null || vgap == null)
			return new SplitDecision(false, false, 0.0);
		
		if (hgap.flagged) {
			if (vgap.flagged)
				return new SplitDecision(false, false, 0.0);
			
			/// cut at bottom of vertical gap
			return new SplitDecision(true, false, vgap.position);
		}
		
		if (vgap.flagged) {
			return new SplitDecision(true, true, hgap.position);
		}
		
		if (hgap.count > 3) {
			if (vgap.count > 1) {
				if (hgap.count > vgap.count) {
					/// cut at left of horizontal gap
					return new SplitDecision(true, true, hgap.position);
				} else {
					/// cut at bottom of vertical gap
					return new SplitDecision(true, false, vgap.position);
				}
			} else {
					/// cut at left of horizontal gap
				return new SplitDecision(true, true, hgap.position);
			}			
		} else if (vgap.count >= 1) {
			/// cut at bottom of vertical gap
			return new SplitDecision(true, false, vgap.position);
		} else {
			/// cut at left of horizontal gap
			return new SplitDecision(true, true, hgap.position);
		}
	}

	/**
	 * Scans both orderings for the deepest hole in each profile. It then tests whether each
	 * profile is one overlapping band (overlaps) or starts at its own extreme (coincides), and
	 * cuts across whichever profile has a real hole. With holes in both, chooseCut decides when
	 * both depths are positive.
	 */
	private SplitDecision splitDecision(Partition p) {
		Iterator<Mergeable<?>> it = p.horizontal.iterator();
		
		/// decide whether a horizontal or a vertical cut better
		/// separates the given set of tuples.
		
		/// if fewer than two nodes, the set can't be split into groups.
		/// return a distinguished code: {split, cutHoriz, position}
		if (p.horizontal.size() < 2) {
			return new SplitDecision(false, false, 0.0);
		}
		
		/// find the largest hole in the horizontal profile and the vertical profile.
		Mergeable<?> t1 = it.next();
		Mergeable<?> t2 = it.next();
		
		double hGapRight = t2.getLeft();
		double hLeftExtreme = t1.getRight();
		
		double hGapLeft = t1.getLeft();
		double hRightExtreme = t1.getRight();
		double hGapDepth = t2.getLeft() - hRightExtreme;
		double hGapTop = t2.getLeft();
		
		/// track the smallest tuple width; it is used as a reference
		/// value to distinguish between overlap and gapping.
		double hMinSize = Math.min(t1.getRight() - t1.getLeft(), t2.getRight() - t2.getLeft());
		
		// The running right extreme grows only for elements whose isEmpty is true. Otherwise an
		// element ending at or before it becomes the smallest right edge seen, hLeftExtreme.
		if (t2.getRight() > hRightExtreme && t2.isEmpty()) {
			hRightExtreme = t2.getRight(); 
		} else if (t2.getRight() <= hRightExtreme) {
			hLeftExtreme = t2.getRight(); 
		}
		
		/// look for the largest hole in the horizontal profile
		while (it.hasNext()) {
			Mergeable<?> t0 = it.next();
			hGapRight = t0.getLeft();
			// The hole is measured from the running right extreme to this element's left edge, and
			// the deepest one keeps its left edge as the cut position hGapTop.
			if (t0.getLeft()- hRightExtreme > hGapDepth) {
				/// record the location of the largest gap
				hGapDepth = t0.getLeft()-hRightExtreme;
				hGapTop = t0.getLeft();
			}
			
			if (t0.getRight() > hRightExtreme && t0.isEmpty()) {
				hRightExtreme = t0.getRight();
			} else if (t0.getRight() < hLeftExtreme) {
				hLeftExtreme = t0.getRight();
			}
			hMinSize = Math.min(hMinSize, t0.getRight() - t0.getLeft());
		}
		
		// The smallest right edge minus the last left edge, relative to the narrowest width. For
		// example, 30 minus 20 over a width of 10 gives 1.0 > 0.5, so the elements form one
		// horizontal band with no usable hole.
		boolean hOverlaps = hMinSize <= 0 ? 
				hLeftExtreme - hGapRight >= 0 
				: (hLeftExtreme - hGapRight)/hMinSize > .5;
		// Exact equality: the running right extreme still sits on the first element's left edge.
		boolean hCoincides = hRightExtreme == hGapLeft;
				
		// The vertical list holds the same elements, so it too has at least two.
		it = p.vertical.iterator();

		t1 = it.next();
		t2 = it.next();
		double vGapBottom = t2.getBottom();
		/// track deepest part of the deepest vertical gap
		double vGapDepth = t1.getTop() - vGapBottom;
		/// bottom of the last tuple seen
		double vGapLeft = t2.getBottom();
		/// highest extreme of intermediate nodes
		double vTopExtreme = t1.getTop();
		/// lowest extreme of intermediate nodes
		double vBottomExtreme = t1.getTop();
		/// lowest extreme of first tuple in list
		double vGapHead = t1.getBottom();

		double vMinSize = Math.min(t1.getBottom() - t1.getTop(), t2.getBottom() - t2.getTop());

		if (t2.getTop() < vTopExtreme && t2.isEmpty()) {
			vTopExtreme = t2.getTop();
		} else if (t2.getTop() >= vTopExtreme) {
			vBottomExtreme = t2.getTop();
		}
		
		/// look for the largest hole in the vertical profile
		while (it.hasNext()) {
			t2 = it.next();
			vGapLeft = t2.getBottom();
			// Distance from the running top extreme down to this element's bottom. Because the
			// list runs by bottom descending, a positive value is a hole between them.
			double cGap = vTopExtreme - vGapLeft;
			if (cGap > vGapDepth) {
				vGapDepth = cGap;
				vGapBottom = vGapLeft;
			}
			if (t2.getTop() < vTopExtreme && t2.isEmpty()) {
				vTopExtreme = t2.getTop();
			}
			// vBottomExtreme ends as the largest top seen, the counterpart of hLeftExtreme.
			vBottomExtreme = Math.max(vBottomExtreme, t2.getTop());
			vMinSize = Math.min(vMinSize, t2.getBottom() - t2.getTop());
		}
		
		// Last bottom minus largest top, relative to the smallest height. Above 0.5 means the
		// elements share one vertical band.
		boolean vOverlaps = vMinSize <= 0 ? 
					vGapLeft - vBottomExtreme >= 0 
					: (vGapLeft - vBottomExtreme)/vMinSize > .5;
		// Exact equality: the running top extreme still equals the first element's bottom.
		boolean vCoincides = vTopExtreme == vGapHead;
		
		// A profile that neither overlaps nor coincides has a hole to cut at. The branches below
		// prefer the deeper hole, cut at its recorded edge when that edge lies inside the range,
		// and otherwise use a midpoint.
		if (!hOverlaps && !hCoincides) {
			if (!vOverlaps && !vCoincides) {
				/// holes in both orientations: choose the better cut
				if (vGapDepth > 0 && hGapDepth > 0) {
					// Both directions have positive holes, so the quadrant alignment test breaks
					// the tie.
					return chooseCut(p, vGapBottom, hGapTop);
				}
				if (vGapDepth > hGapDepth && vGapHead > vGapBottom) {
					return new SplitDecision(true, false, vGapBottom);
				}
				if (hGapLeft < hGapTop) {
					return new SplitDecision(true, true, hGapTop);
				}
				if (vGapDepth > hGapDepth) {
					// The recorded bottom is not inside the head's range, so the cut falls midway
					// between the first and last bottoms.
					return new SplitDecision(true, false, (vGapHead + vGapLeft)/2);
				}
				return new SplitDecision(true, true, (hGapLeft + hGapRight)/2);
			}
			/// cut at left of horizontal gap
			if (hGapLeft < hGapTop) {
				return new SplitDecision(true, true, hGapTop);
			}
			return new SplitDecision(true, true, (hGapLeft + hGapRight)/2);
		}
		
		// Only the vertical profile has a hole, so the cut is by bottom.
		if (!vOverlaps && !vCoincides) {
			/// cut at bottom of vertical gap
			if (vGapHead > vGapBottom) {
				return new SplitDecision(true, false, vGapBottom);
			}
			return new SplitDecision(true, false, (vGapHead + vGapLeft)/2);
		}
		
		/// both profiles are uniform for the set: no logical division
		return new SplitDecision(false, false, 0.0);
	}

	/// compares how well the quadrants around both cut lines line up
	/// to decide between a cut at the bottom position and one at the left position
	private SplitDecision chooseCut(Partition p, double bottomCut, double leftCut) {
		// Sorts elements into four quadrants around the two cut lines and grows each quadrant's
		// bounds. clone keeps expandTo from altering an element's own bounds.
		Bounds lowerLeft = null;
		Bounds upperLeft = null;
		Bounds lowerRight = null;
		Bounds upperRight = null;
		
		for (Mergeable<?> t : p.horizontal) {
			if (t.getLeft() < leftCut) {
				if (t.getBottom() > bottomCut) {
					if (lowerLeft == null) {
						lowerLeft = t.getBounds().clone();
						continue;
					}
					lowerLeft.expandTo(t.getBounds());
					continue;
				}
				if (upperLeft == null) {
					upperLeft = t.getBounds().clone();
					continue;
				}
				upperLeft.expandTo(t.getBounds());
				continue;
			}
			if (t.getBottom() > bottomCut) {
				if (lowerRight == null) {
					lowerRight = t.getBounds().clone();
					continue;
				}
				lowerRight.expandTo(t.getBounds());
				continue;
			}
			if (upperRight == null) {
				upperRight = t.getBounds().clone();
				continue;
			}
			upperRight.expandTo(t.getBounds());
		}
		
		// The test needs both left quadrants. A missing lower-right quadrant means a left cut
		// leaves the right side in one piece, so it is chosen outright.
		if (lowerLeft != null && upperLeft != null) {
			if (lowerRight == null) {
				return new SplitDecision(true, true, leftCut);
			}
			// Row alignment measures how well the two lower quadrants line up across the cut. For
			// example, tops 100 and 105 with bottoms 120 and 125 give (120-105)/(125-105) = 0.75.
			double lowerRowAlignment = (Math.min(lowerLeft.getBottom(), lowerRight.getBottom()) - Math.max(lowerLeft.getTop(), lowerRight.getTop()))
					/ (Math.max(lowerLeft.getBottom(), lowerRight.getBottom()) - Math.max(lowerLeft.getTop(), lowerRight.getTop()));
			double upperRowAlignment;
			if (upperRight == null) {
				upperRowAlignment = 1.0;
			} else {
				upperRowAlignment = (Math.min(upperLeft.getBottom(), upperRight.getBottom()) - Math.max(upperLeft.getTop(), upperRight.getTop()))
						/ (Math.max(upperLeft.getBottom(), upperRight.getBottom()) - Math.max(upperLeft.getTop(), upperRight.getTop()));
			}
			// Row and column alignments each multiply their two factors. A missing upper-right
			// quadrant contributes a neutral 1.0.
			double rowAlignment = upperRowAlignment * lowerRowAlignment;
			double leftColumnAlignment = overlapRatio(lowerLeft.getLeft(), lowerLeft.getRight(), upperLeft.getLeft(), upperLeft.getRight());
			double columnAlignment = (upperRight == null ? 1.0 : overlapRatio(lowerRight.getLeft(), lowerRight.getRight(), upperRight.getLeft(), upperRight.getRight())) * leftColumnAlignment;
			// Written with negations so that a NaN alignment, from a zero-size denominator, fails
			// both comparisons and falls to the bottom cut.
			if (!(columnAlignment > 0.55) && !(columnAlignment > rowAlignment)) {
				return new SplitDecision(true, false, bottomCut);
			}
			return new SplitDecision(true, true, leftCut);
		}
		// Without both left quadrants the bottom cut is used.
		return new SplitDecision(true, false, bottomCut);
	}

	/**
	 * Walks the left-ordered elements and measures each step from the element reaching furthest
	 * right so far. It keeps every gap that ties the largest step count and returns the middle
	 * one. The result is null when there are fewer than two elements.
	 */
	private HorizontalGap findHorizontalGap(Partition p) {
		Iterator<Mergeable<?>> it;
		if (p.horizontal.size() < 2) {
			return null;
		}
		
		List<HorizontalGap> gaps = new ArrayList<HorizontalGap>();
		
		it = p.horizontal.iterator();
		Mergeable<?> h0 = it.next();
		Mergeable<?> h1 = it.next();

		double hGapEdge = h1.getLeft();
		double hMinGap = Math.min(h0.getRight(), h1.getRight());
		
		int hGapDepth = horizontalStepCount(h0, h1);
		
		gaps.add(new HorizontalGap(1, h1.getLeft(), hGapDepth));
		
		int hGapIndex = 1;
		
		// h0 is replaced before advancing, so it is always the furthest-reaching element before
		// h1, and a wide earlier element hides gaps under it.
		while (it.hasNext()) {
			/// keep the neighbor that reaches furthest right
			if (h1.getRight() > h0.getRight()) {
				h0 = h1;
			}
			h1 = it.next();
			hGapIndex++;

			int cGapDepth = horizontalStepCount(h0, h1);
			// A larger count discards earlier candidates and an equal count joins them. Since
			// counts start at the first pair's value, the list is never empty here.
			if (cGapDepth > hGapDepth) {
				gaps.clear();
				gaps.add(new HorizontalGap(hGapIndex, h1.getLeft(), cGapDepth));
				hGapDepth = cGapDepth;
			} else if (cGapDepth == hGapDepth) {
				gaps.add(new HorizontalGap(hGapIndex, h1.getLeft(), cGapDepth));
			}

			hGapEdge = h1.getLeft();
			hMinGap = Math.min(hMinGap, h1.getRight());
		}
		
		if (gaps.isEmpty())
			return null;
		// With candidates at indices 0 to 3, (4-1)/2 = 1 picks the lower of the two middle ones.
		HorizontalGap g = gaps.get((gaps.size() - 1)/2);
		// A zero-unit gap is flagged when the last left edge lies before every right edge, that
		// is, when all elements overlap one band.
		if (hGapEdge < hMinGap && g.count < 1) {
			g.flagged = true;
		}
		return g;
	}
	
	/**
	 * Gap between two elements in units of the narrower column width. An offset of the left edges
	 * under 0.2 units counts as no step, and any step counts as at least 1.
	 */
	private int horizontalStepCount(Mergeable<?> a0, Mergeable<?> a1) {
		// This assignment compiles only because Mergeable is a subtype of SpanQuad, which supplies
		// getColumnWidth.
		SpanQuad t0 = a0;
		SpanQuad t1 = a1;
		
		double xUnit = Math.min(t0.getColumnWidth(), t1.getColumnWidth());
		
		if (xUnit == 0) 
			return 0;
		
		if (t1.getLeft() - t0.getLeft() < .2*xUnit)
			return 0;
		
		double hGapDepth = t1.getLeft() - t0.getRight();
		
		// With a unit of 5, t0 at [0,10] and t1 at [22,30]: the left offset of 22 is a step, the
		// gap is 12, and the result is 1 + 2 = 3.
		return hGapDepth > 0 ? 1 + (int)(hGapDepth/xUnit) : 1;
	}
	
	/**
	 * Mirror of findHorizontalGap over the bottom-descending list. The reference element is the
	 * one with the smallest top so far, each gap's position is the following element's bottom, and
	 * the middle of the tied largest gaps is returned.
	 */
	private VerticalGap findVerticalGap(Partition p) {
		if (p.vertical.size() < 2) {
			return null;
		}

		List<VerticalGap> gaps = new ArrayList<VerticalGap>();
		
		Iterator<Mergeable<?>> it;
		
		it = p.vertical.iterator();
		Mergeable<?> v0 = it.next();
		Mergeable<?> v1 = it.next();
		
		double vMaxGap = v1.getBottom();
		double vMinGap = Math.max(v0.getTop(), v1.getTop());
		
		int n = verticalStepCount(v0, v1);
		int vGapDepth = n;
		
		gaps.add(new VerticalGap(1, v1.getBottom(), n));
		
		int vGapIndex = 1;
		
		while (it.hasNext()) {
			/// keep the neighbor that reaches highest
			if (v1.getTop() < v0.getTop()) {
				v0 = v1;
			}
			v1 = it.next();
			vGapIndex++;
			
			n = verticalStepCount(v0, v1);
			if (n > vGapDepth) {
				gaps.clear();
				gaps.add(new VerticalGap(vGapIndex, v1.getBottom(), n));
				vGapDepth = n;
			} else if (n == vGapDepth) {
				gaps.add(new VerticalGap(vGapIndex, v1.getBottom(), n));
			}
			
			vMaxGap = v1.getBottom();
			vMinGap = Math.max(vMinGap, v1.getTop());
		}
		
		if (gaps.isEmpty())
			return null;
		
		VerticalGap g = gaps.get((gaps.size()-1)/2);
		// The last (smallest) bottom exceeding the largest top means every element shares one
		// band, so a zero-unit gap there is flagged.
		if (vMaxGap > vMinGap && g.count < 1)
			g.flagged = true;

		return g;
	}
	
	/**
	 * Gap between two consecutive elements in units of the smaller height, plus extra units when
	 * one height exceeds 1.3 times the other. Bottoms less than half a unit apart count as the
	 * same line and give 0.
	 */
	private int verticalStepCount(Mergeable<?> a0, Mergeable<?> a1) {
		double yUnit = Math.min(a0.getHeight(), a1.getHeight());
		double yUnitMax = Math.max(a0.getHeight(), a1.getHeight());
		
		if (yUnit == 0.0) {
			return 0;
		}
			
		if (a0.getBottom() - a1.getBottom() < .5*yUnit) {
			return 0;
		}

		int n = 1;
		
		// Heights 10 and 20, a0 from 100 to 110 and a1 from 60 to 80: the bottoms differ by 30,
		// the gap 100-80 = 20 gives n = 3, and ceil((20-13)/10) = 1 more, returning 4.
		double vGapDepth = a0.getTop() - a1.getBottom();
		
		if (vGapDepth > 0) {
			/// compute additional units of gap
			n += (int)(vGapDepth/yUnit);
		}

		/// add units when the line heights differ noticeably
		return (int)(n + Math.max(0.0, Math.ceil((yUnitMax - 1.3 * yUnit)/yUnit)));
	}

	/// merges the chain of elements starting with merged as far as the
	/// next elements of either iterator (in descending bottom order) allow
	@SuppressWarnings("unchecked")
	private static <T extends Mergeable<T>> T extendMerge(T merged, ListIterator<T> i0, ListIterator<T> i1) {
		// Peeks at both iterators, keeps the element with the larger bottom and steps the other
		// back, so that only consumed elements are lost.
		while (i0.hasNext() && i1.hasNext()) {
			T t0 = i0.next();
			T t1 = i1.next();
			ListIterator<T> source;
			if (t0.getBottom() >= t1.getBottom()) {
				i1.previous();
				source = i0;
			} else {
				i0.previous();
				t0 = t1;
				source = i1;
			}
			T mr = merged.mergeAt(t0, null);
			// On a failed mergeAt the element is pushed back, so the caller still sees it as
			// unread.
			if (mr == null) {
				source.previous();
				return merged;
			}
			merged = mr;
		}
		// Once either iterator runs out, the merge continues on the other alone until mergeAt
		// refuses.
		if (! i0.hasNext()) {
			i0 = i1;
		}
		while (i0.hasNext()) {
			T mr = merged.mergeAt(i0.next(), null);
			if (mr == null) {
				i0.previous();
				return merged;
			}
			merged = mr;
		}
		return merged;
	}

	/**
	 * Merges two lists each ordered by bottom descending, holding at most one pending element per
	 * side. When both sides have one pending, the larger-bottom element tries mergeAt with the
	 * other, and a success is extended as far as both iterators allow.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Mergeable<T>> List<T> mergeSorted(List<T> a0, List<T> a1) {

		/// merge a0 and a1, both ordered by descending bottom
		ListIterator<T> i0 = a0.listIterator();
		ListIterator<T> i1 = a1.listIterator();
		List<T> result = new ArrayList<T>();
		
		// The outer loop repeats only through continue restart, which clears both pending slots
		// after an extended merge; every other path returns on its first pass.
		restart:
		while (true) {
			T m0 = null;
			T m1 = null;
			while (i0.hasNext() && i1.hasNext()) {
				assert ! (m0 != null && m1 != null);
				
				T t0 = i0.next();
				T t1 = i1.next();
				
				/// descending order
				if (t0.getBottom() >= t1.getBottom()) {
					if (m0 != null) {
						result.add(m0);
					} 
					i1.previous();
					m0 = t0;
				} else {
					if (m1 != null) {
						result.add(m1);
					}
					i0.previous();
					m1 = t1;
				}
				
				if (m1 != null && m0 != null) {
					T first;
					T second;
					if (m0.getBottom() >= m1.getBottom()) {
						first = m0;
						second = m1;
					} else {
						second = m0;
						first = m1;
					}
					T mr = first.mergeAt(second, null);
					// A failed merge emits the larger-bottom element and frees its slot, which
					// keeps the assert above true.
					if (mr == null) {
						result.add(first);
						if (first == m0) {
							m0 = null;
						} else {
							m1 = null;
						}
					} else {
						/// merge as much as possible onto the combined node
						result.add(extendMerge(mr, i0, i1));
						continue restart;
					}
				}
			}
			
			// A pending element left over is extended into whatever remains on the other side.
			if (m0 != null) {
				result.add(i1.hasNext() ? extendMerge(m0, i0, i1) : m0);
			} else if (m1 != null) {
				result.add(i0.hasNext() ? extendMerge(m1, i0, i1) : m1);
			}
			
			// At most one iterator can still have elements, and its tail is appended unchanged.
			assert ! (i1.hasNext() && i0.hasNext());
			/// append whichever list still has unmerged elements
			while (i1.hasNext()) {
				result.add(i1.next());
			}

			while (i0.hasNext()) {
				result.add(i0.next());
			}
			return result;
		}
	}

	/**
	 * Recursive core. It either collapses an uncut set or cuts it and recurses, returning a list
	 * of merged chains for the set.
	 */
	private List<Mergeable<?>> mergeGroupRight(Partition p, boolean isResult) {
		
		SplitDecision splitDecision = splitDecision(p);
		
		List<Mergeable<?>> horizB;
		
		if (! splitDecision.split) {
			horizB = mergeGroup(p, isResult);
		} else if (splitDecision.atGap) {
			horizB = partitionAtRight(p, splitDecision.cutPosition, isResult);
		} else { 
			horizB = partitionAtLeft(p, splitDecision.cutPosition, isResult);
		} 
		return horizB;
	}

	/**
	 * First merges overlapping neighbours in left order, then re-sorts by bottom descending and
	 * joins adjacent pieces. The second pass therefore sees the first pass's results in vertical
	 * order.
	 */
	private List<Mergeable<?>> mergeGroup(Partition p, boolean isResult) {
		List<Mergeable<?>> vchain = collapseChain(p.horizontal, false);
		
		sortByBottomDesc(vchain);
		
		return collapseChain(vchain, true);
	}

	/**
	 * Cuts by bottom, with elements whose bottom is beyond position on the left side, recurses on
	 * both halves and zips them with joinWith.
	 */
	private List<Mergeable<?>> partitionAtLeft(Partition p,
			double position, boolean isResult) {
		Partition[] split = partitionByBottom(p, position);
		Partition lpart = split[0];
		Partition rpart = split[1];
		
		List<Mergeable<?>> lchain = mergeGroupRight(lpart, false);
		List<Mergeable<?>> rchain = mergeGroupRight(rpart, false);
		
		return mergeAxisDescending(lchain, rchain, isResult);
	}

	/**
	 * Cuts by left edge, recurses on both halves and zips them with mergeWith.
	 */
	private List<Mergeable<?>> partitionAtRight(Partition p, double position, boolean isResult) {
		Partition[] split = partitionByLeft(p, position);
		Partition lpart = split[0];
		Partition rpart = split[1];
		
		List<Mergeable<?>> lchain = mergeGroupRight(lpart, false);
		List<Mergeable<?>> rchain = mergeGroupRight(rpart, false);
		
		return mergeAxis(lchain, rchain, isResult);
	}

	/**
	 * Applies the same test to both orderings, so each half keeps its own sorted lists. The
	 * asserts require both halves to be non-empty, or the recursion would not shrink.
	 */
	private Partition[] partitionByLeft(Partition p, double position) {
		LinkedList<Mergeable<?>> lvert = new LinkedList<Mergeable<?>>();
		LinkedList<Mergeable<?>> lhoriz = new LinkedList<Mergeable<?>>();
		
		LinkedList<Mergeable<?>> rvert = new LinkedList<Mergeable<?>>();
		LinkedList<Mergeable<?>> rhoriz = new LinkedList<Mergeable<?>>();
		
		for (Mergeable<?> t : p.horizontal) {
			if (t.getLeft() < position)
				lhoriz.add(t);
			else 
				rhoriz.add(t);
		}
		
		for (Mergeable<?> t : p.vertical) {
			if (t.getLeft() < position)
				lvert.add(t);
			else 
				rvert.add(t);
		}
		
		assert lhoriz.size() == lvert.size();
		assert rhoriz.size() == rvert.size();
		assert lhoriz.size() + rhoriz.size() == p.horizontal.size();;
		assert ! (lhoriz.isEmpty() || rhoriz.isEmpty());
		Partition lsplit = new Partition(lvert, lhoriz);
		Partition rsplit = new Partition(rvert, rhoriz);
		return new Partition[]{lsplit, rsplit};
	}

	/**
	 * Same split as partitionByLeft but on bottom, with strictly greater bottoms in the first
	 * half.
	 */
	private Partition[] partitionByBottom(Partition p, double position) {
		LinkedList<Mergeable<?>> lvert = new LinkedList<Mergeable<?>>();
		LinkedList<Mergeable<?>> lhoriz = new LinkedList<Mergeable<?>>();
		
		LinkedList<Mergeable<?>> rvert = new LinkedList<Mergeable<?>>();
		LinkedList<Mergeable<?>> rhoriz = new LinkedList<Mergeable<?>>();
		
		for (Mergeable<?> t : p.horizontal) {
			if (t.getBottom() > position)
				lhoriz.add(t);
			else 
				rhoriz.add(t);
		}
		
		for (Mergeable<?> t : p.vertical) {
			if (t.getBottom() > position)
				lvert.add(t);
			else 
				rvert.add(t);
		}
		
		if (lhoriz.isEmpty() || rhoriz.isEmpty()) {
			System.out.println("finbs");
		}
		
		assert lhoriz.size() == lvert.size();
		assert rhoriz.size() == rvert.size();
		assert lhoriz.size() + rhoriz.size() == p.horizontal.size();;
		assert ! (lhoriz.isEmpty() || rhoriz.isEmpty());
		Partition lsplit = new Partition(lvert, lhoriz);
		Partition rsplit = new Partition(rvert, rhoriz);
		return new Partition[]{lsplit, rsplit};
	}

	/**
	 * Folds neighbours left to right: the accumulated piece absorbs the next one until joinWith or
	 * mergeWith returns null, and then the piece is emitted. For [A, B, C] where A+B merges but
	 * AB+C does not, the result is [AB, C]. The input must be non-empty.
	 */
	private List<Mergeable<?>> collapseChain(List<Mergeable<?>> chain, boolean byJuxtaposition) {
		assert ! chain.isEmpty();
		Mergeable<?> m0;
		Mergeable<?> m1;
		Mergeable<?> mr;

		/// continuously combine neighboring segments to form chains
		Iterator<Mergeable<?>> it = chain.listIterator();
		m0 = it.next();
		List<Mergeable<?>> horizChains = new ArrayList<Mergeable<?>>();
		while (it.hasNext()) {
			m1 = it.next();
			if (byJuxtaposition) {
				mr = m0.joinWith(m1);
			} else {
				// overlap
				mr = m0.mergeWith(m1);
			}
			
			if ( mr != null) {
				m0 = mr;
			} else {
				horizChains.add(m0);
				m0 = m1;
			}
		}
		horizChains.add(m0);
		return horizChains;
	}

	/**
	 * Zips two chains from a left-edge cut. Vertically overlapping pairs are merged, and unmerged
	 * elements gather into runs that flushRuns combines. Sorting by left happens only when
	 * isResult is set.
	 */
	private List<Mergeable<?>> mergeAxis(
			List<Mergeable<?>> lchain,
			List<Mergeable<?>> rchain,
			boolean isResult) {
		LinkedList<Mergeable<?>> result = new LinkedList<Mergeable<?>>();
		List<Mergeable<?>> lrun = new ArrayList<Mergeable<?>>();
		List<Mergeable<?>> rrun = new ArrayList<Mergeable<?>>();
		ListIterator<Mergeable<?>> lit = lchain.listIterator();
		ListIterator<Mergeable<?>> rit = rchain.listIterator();
		assert lit.hasNext() && rit.hasNext();
		
		Mergeable<?> m0 = lit.next();
		nextRight:
		while (true) {
			Mergeable<?> m1 = rit.next();
			while (m0 != null && m1 != null) {
				if (overlapsVertically(m0, m1)) {
					Mergeable<?> mr = m0.mergeWith(m1);
					if (mr == null) {
						// When an overlapping pair does not merge, the element with the larger top
						// is held in its run and the other stays to meet the next element.
						if (m0.getTop() > m1.getTop()) {
							lrun.add(m0);
							m0 = null;
						} else {
							rrun.add(m1);
							m1 = null;
						}
					} else {
						flushRuns(lrun, rrun, result);
						result.add(mr);
						m0 = null;
						m1 = null;
					}
				} else {
					// Without overlap, the element with the larger bottom goes first and the runs
					// are flushed at once.
					if (m0.getBottom() > m1.getBottom()) {
						lrun.add(m0);
						m0 = null;
					} else {
						rrun.add(m1);
						m1 = null;
					}
					flushRuns(lrun, rrun, result);
				}
				if (m0 == null && lit.hasNext()) {
					m0 = lit.next();
				}
				// Reading the next right element restarts the outer loop, while the left side
				// refills in place.
				if (m1 == null && rit.hasNext()) {
					continue nextRight;
				}
			}
			assert ! (m0 == null && lit.hasNext());
			assert ! (m1 == null && rit.hasNext());
			assert ! (m0 != null && m1 != null);
			if (m0 != null) {
				lrun.add(m0);
			}
			if (m1 != null) {
				rrun.add(m1);
			}
			flushRuns(lrun, rrun, result);
			while (lit.hasNext()) {
				result.add(lit.next());
			}
			while (rit.hasNext()) {
				result.add(rit.next());
			}
			// Sorting only when isResult is set and there are at least two chains.
			if (isResult && result.size() > 1) {
				sortByLeft(result);
			}
			return result;
		}
	}

	/**
	 * Mirror of mergeAxis for a bottom cut. It tests horizontal overlap, merges with joinWith and
	 * orders unmerged elements by their right and left edges, and it re-sorts by bottom descending
	 * only when isResult is false.
	 */
	private List<Mergeable<?>> mergeAxisDescending(
			List<Mergeable<?>> lchain,
			List<Mergeable<?>> rchain,
			boolean isResult) {
		LinkedList<Mergeable<?>> result = new LinkedList<Mergeable<?>>();
		List<Mergeable<?>> lrun = new ArrayList<Mergeable<?>>();
		List<Mergeable<?>> rrun = new ArrayList<Mergeable<?>>();
		ListIterator<Mergeable<?>> lit = lchain.listIterator();
		ListIterator<Mergeable<?>> rit = rchain.listIterator();
		assert lit.hasNext() && rit.hasNext();
		
		Mergeable<?> m0 = lit.next();
		nextRight:
		while (true) {
			Mergeable<?> m1 = rit.next();
			while (m0 != null && m1 != null) {
				if (overlapsHorizontally(m0, m1)) {
					Mergeable<?> mr = m0.joinWith(m1);
					if (mr == null) {
						// When an overlapping pair does not join, the one ending further left is
						// held and the other meets the next element.
						if (m0.getRight() < m1.getRight()) {
							lrun.add(m0);
							m0 = null;
						} else {
							rrun.add(m1);
							m1 = null;
						}
					} else {
						flushRunsReversed(lrun, rrun, result);
						result.add(mr);
						m0 = null;
						m1 = null;
					}
				} else {
					if (m0.getLeft() < m1.getLeft()) {
						lrun.add(m0);
						m0 = null;
					} else {
						rrun.add(m1);
						m1 = null;
					}
					flushRunsReversed(lrun, rrun, result);
				}
				if (m0 == null && lit.hasNext()) {
					m0 = lit.next();
				}
				if (m1 == null && rit.hasNext()) {
					continue nextRight;
				}
			}
			assert ! (m0 == null && lit.hasNext());
			assert ! (m1 == null && rit.hasNext());
			assert ! (m0 != null && m1 != null);
			if (m0 != null) {
				lrun.add(m0);
			}
			if (m1 != null) {
				rrun.add(m1);
			}
			flushRunsReversed(lrun, rrun, result);
			while (lit.hasNext()) {
				result.add(lit.next());
			}
			while (rit.hasNext()) {
				result.add(rit.next());
			}
			if (! isResult && result.size() > 1) {
				sortByBottomDesc(result);
			}
			return result;
		}
	}

	/**
	 * If both runs hold elements, they become one SegmentChain of two parts, each a PathComposite
	 * when the run has several elements. Otherwise the single non-empty run is appended element by
	 * element. Both runs are left empty.
	 */
	private void flushRuns(List<Mergeable<?>> prevVRun, List<Mergeable<?>> curHRun, LinkedList<Mergeable<?>> result) {
		Mergeable<?> qu = null;
		Mergeable<?> qv = null;
		if (! prevVRun.isEmpty() && ! curHRun.isEmpty()) {
			/// combination of both runs
			qv = prevVRun.size() > 1 ? new PathComposite(prevVRun) : prevVRun.get(0);
			prevVRun.clear();
			qu = curHRun.size() > 1 ? new PathComposite(curHRun) : curHRun.get(0);
			curHRun.clear();
			result.add(new SegmentChain(qv, qu));
		} else {
			if (! prevVRun.isEmpty()) {
				result.addAll(prevVRun);
				prevVRun.clear();
			} else if (! curHRun.isEmpty()) {
				result.addAll(curHRun);
				curHRun.clear();
			}
		}
	}

	/**
	 * Counterpart of flushRuns for bottom cuts: several-element runs become SegmentChain, and the
	 * pair is wrapped in a PathComposite with the left run first.
	 */
	private void flushRunsReversed(List<Mergeable<?>> prevVRun, List<Mergeable<?>> curHRun, LinkedList<Mergeable<?>> result) {
		Mergeable<?> qu = null;
		Mergeable<?> qv = null;
		if (! curHRun.isEmpty() && ! prevVRun.isEmpty()) {
			/// combination of both runs
			qv = curHRun.size() > 1 ? new SegmentChain(curHRun) : curHRun.get(0);
			curHRun.clear();
			qu = prevVRun.size() > 1 ? new SegmentChain(prevVRun) : prevVRun.get(0);
			prevVRun.clear();
			result.add(new PathComposite(qu, qv));
		} else {
			if (! curHRun.isEmpty()) {
				result.addAll(curHRun);
				curHRun.clear();
			} else if (! prevVRun.isEmpty()) {
				result.addAll(prevVRun);
				prevVRun.clear();
			}
		}
	}

	/**
	 * Collections.sort is stable, so equal left edges keep their previous order.
	 */
	private void sortByLeft(List<Mergeable<?>> list) {
		Collections.sort(list, new Comparator<Mergeable<?>>() {
			@Override
			public int compare(Mergeable<?> o1, Mergeable<?> o2) {
				return Double.compare(o1.getLeft(), o2.getLeft());
			}
		});
	}

	private void sortByBottomDesc(List<Mergeable<?>> list) {
		Collections.sort(list, new Comparator<Mergeable<?>>() {
			@Override
			public int compare(Mergeable<?> o1, Mergeable<?> o2) {
				return Double.compare(o2.getBottom(), o1.getBottom());
			}
		});
	}


	/**
	 * Copies before sorting so that the caller's list keeps its order.
	 */
	private static LinkedList<Mergeable<?>> copySortedByLeft(List<? extends Mergeable<?>> elements) {
		LinkedList<Mergeable<?>> copy = new LinkedList<Mergeable<?>>(elements);
		Collections.sort(copy, new Comparator<Mergeable<?>>() {
			@Override
			public int compare(Mergeable<?> o1, Mergeable<?> o2) {
				return Double.compare(o1.getLeft(), o2.getLeft());
			}
		});
		return copy;
	}

	private static LinkedList<Mergeable<?>> copySortedByBottom(List<? extends Mergeable<?>> elements) {
		LinkedList<Mergeable<?>> copy = new LinkedList<Mergeable<?>>(elements);
		Collections.sort(copy, new Comparator<Mergeable<?>>() {
			@Override
			public int compare(Mergeable<?> o1, Mergeable<?> o2) {
				/// descending
				return Double.compare(o2.getBottom(), o1.getBottom());
			}
		});
		return copy;
	}

	/**
	 * Fewer than two elements are returned as the same list. Otherwise a single partition holding
	 * both orderings starts the recursion.
	 */
	public List<? extends Mergeable<?>> cluster(List<? extends Mergeable<?>> elements) {
		if (elements.size() < 2) {
			return elements;
		}

		LinkedList<Mergeable<?>> lHorizSort = copySortedByLeft(elements);
		LinkedList<Mergeable<?>> lVertSort = copySortedByBottom(elements);
		
		return mergeGroupRight(new Partition(lVertSort, lHorizSort), false);
	}

	/**
	 * Sorts the given list in place by angle, then rotates it to start after the widest circular
	 * gap. Groups that wrap past zero thus stay contiguous. The returned groups are subList views
	 * of this rotated list.
	 */
	public static List<List<TextSpan>> groupByAngle(List<TextSpan> spans) {
		Collections.sort(spans, new Comparator<TextSpan>() {
			@Override
			public int compare(TextSpan q0, TextSpan q1) {
				return Double.compare(q0.getAngle(), q1.getAngle());
			} 
		});
		
		double[] sdata = new double[spans.size()];
		
		int k = 0;
		
		for (TextSpan q : spans) {
			sdata[k] = q.getAngle();
			k++;
		}
		
		// The index of the first angle after the widest gap becomes the new start.
		int pos = largestCircularGapIndex(sdata);
		
		Collections.rotate(spans, -pos);
		
		/// angles in rotated order, wrapped ones shifted by a full turn
		double[] adata = new double[sdata.length];
		// Angles that were before the new start get a full turn added, so the sequence ascends.
		// For {0.1, 3.0, 6.2} with start 2 this gives 6.2, 6.38, 9.28.
		for (k = 0; k < spans.size(); k++) {
			int src = (k+pos)%spans.size();
			adata[k] = src < pos ? sdata[src] + TWO_PI : sdata[src];
		}
		
		return splitByAngle(spans, adata, 0, adata.length);
	}

	/**
	 * Recursively splits [offset, end) at the largest angle gap until each range is tight enough,
	 * returning the groups in order.
	 */
	private static List<List<TextSpan>> splitByAngle(List<TextSpan> spans, double[] angles, int offset, int end) {
		List<List<TextSpan>> groups = new ArrayList<List<TextSpan>>();
		if (end <= offset) {
			return groups;
		}
		if (end - offset < 2) {
			// Groups are subList views backed by spans, so later structural changes to spans
			// invalidate them.
			groups.add(spans.subList(offset, end));
			return groups;
		}
		// For angles {0, 0.01, 0.5} the deviation is about 0.23, below the range of 0.5, so the
		// cut at index 2 gives {0, 0.01} and {0.5}.
		double dev = deviation(angles, offset, end);
		double range = angles[end - 1] - angles[offset];
		int cut;
		/// 0.017453292519943295 is one degree in radians
		if (dev <= 0.017453292519943295) {
			// Under one degree of spread, a range up to twice the deviation or up to one degree
			// stays whole. For {0, 0.01} the deviation is 0.005 and the range 0.01, so they stay
			// together.
			if (range <= 2.0 * dev || range <= 0.017453292519943295) {
				groups.add(spans.subList(offset, end));
				return groups;
			}
			cut = largestGapIndex(angles, offset, end);
			assert cut > offset && cut < end;
		} else {
			// With a wider spread, the range must not exceed the deviation itself for the group to
			// stay whole.
			if (range <= dev) {
				groups.add(spans.subList(offset, end));
				return groups;
			}
			cut = largestGapIndex(angles, offset, end);
			assert cut > offset && cut < end;
		}
		// Each recursive call gets a range strictly smaller than the current one, because the cut
		// lies strictly inside it.
		groups = splitByAngle(spans, angles, offset, cut);
		groups.addAll(splitByAngle(spans, angles, cut, end));
		return groups;
	}
}
