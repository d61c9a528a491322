/*
 * Holds one run of extracted text as a chunk of per-character offsets and font metrics in the
 * run's own text space, plus a matrix that places that space in a transformed output space. Each
 * constructor, and each mutator that changes the matrix or merges in another run, calls
 * updateGeometry. That call maps the chunk rectangle and baseline through the matrix into cached
 * corners, an angle and bounds, which the sorting, merging, hit-testing and path methods then
 * read. The static search helpers normalize curly quotes, find matches in each run's text and cut
 * a sub-run per match to report its quad. mergeRuns folds each run into the previous kept run when
 * they share an angle and a line, mutating the runs it is given.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;

import com.solvalio.android.geom.GeomUtil;
import com.solvalio.android.geom.Quad;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.util.Vector;

public class TextContent implements Comparable<TextContent> {
	/**
	 * Maps chunk (text-space) coordinates into the transformed space. setMatrix stores the
	 * caller's Matrix by reference, and the cached corners only follow a change once
	 * updateGeometry runs again.
	 */
	private Matrix matrix;

	//transformed corners, baseline and angle
	private PointF topLeft;
	/**
	 * The corners are cached images of chunk.fillBounds: bottomLeft comes from (left, top) of the
	 * chunk rectangle, topRight from (right, top), topLeft from (left, bottom) and bottomRight
	 * from (right, bottom). After a chunk change they are stale until updateGeometry runs.
	 */
	private PointF bottomLeft;
	private PointF topRight;
	private PointF bottomRight;
	/**
	 * Transformed baseline from the chunk's left edge to its right edge at y = 0; its origin and
	 * end drive merging and sorting.
	 */
	private Quad bounds;
	/**
	 * Direction of the run's x axis in radians, taken from atan2, so it lies between -pi and pi.
	 */
	private float angle;
	
	//text metrics
	private TextChunk chunk;
	
	
	/**
	 * Character data of a run in untransformed text space: the text, one offset per character
	 * along x, the total advance (width), an extent (end) that can differ from width after
	 * appends, and the font metrics used to build rectangles.
	 */
	private class TextChunk {
		String text;
		double width, end;
		float ascent, descent, fontSize;
		Vector<Double> offsets;
		RectF bounds;
		boolean vertical;
		
		/**
		 * Copies offsets into a new Vector, so the caller's list is not shared with the chunk.
		 */
		TextChunk(String text, double width, double end, Vector<Double> offsets, float ascent, float descent,
				float fontSize, boolean vertical) {
			this.text = text;
			this.width = width;
			this.end = end;
			this.ascent = ascent;
			this.descent = descent;
			this.fontSize = fontSize;
			this.offsets = new Vector<Double>(offsets);
			this.vertical = vertical;
			bounds = computeBounds();
		}
		
		/**
		 * Rectangle covering chunk positions start to finish. For horizontal text it spans y from
		 * -descent to |ascent| between the two x positions. For vertical text y runs from -start
		 * to finish and x from -(ascent + descent) / 2 to |ascent|.
		 */
		private RectF rangeRect(float start, float finish) {
			if (vertical) {
				return new RectF(-(ascent + descent) / 2, -start, Math.abs(ascent), finish);
			} else {
				return new RectF(start, -descent, finish, Math.abs(ascent));
			}
		}

		// drops a repeated character drawn at nearly the same offset
		private void compactOffsets() {
			// Starts at the second character. When a character equals the one before and their
			// offsets differ by at most 0.15 x fontSize, the later offset and character are
			// removed and i steps back so the new neighbour is checked. Example: fontSize 10 and
			// "ll" at offsets 0 and 1; since 1 <= 1.5, the text becomes "l".
			for (int i = 1; i < text.length(); i++) {
				if (text.charAt(i) == text.charAt(i - 1) && i < offsets.size()) {
					Double offset = offsets.get(i);
					Double previousOffset = offsets.get(i - 1);
					Double distance = new Double(offset.floatValue() - previousOffset.floatValue());
					
					if (distance.compareTo(new Double(0.15 * fontSize)) <= 0) {
						offsets.remove(i);
						text = text.substring(0, i).concat(text.substring(i + 1, text.length()));
						i--;
					}
				}
			}
		}
		
		/**
		 * Appends a chunk already expressed in this chunk's space (see TextContent.appendRun) and
		 * inserts a space character when the gap is wide. Offsets are copied unshifted because
		 * transformed() mapped them as points, which includes the translation. Example: width 20,
		 * fontSize 10, spacing 5 > 3, so ' ' is added at offset 20 and width becomes 25; with
		 * other.width 30 the final width is 55.
		 */
		private void appendWithSpacing(float spacing, TextChunk other) {
			float maxDescent = Math.max(Math.abs(descent), Math.abs(other.descent));
			float maxAscent = Math.max(Math.abs(ascent), Math.abs(other.ascent));
			// Bounds span both chunks and the gap between them, using the larger ascent and
			// descent magnitudes of the two chunks.
			bounds = new RectF(0, -maxDescent, (float)(width + spacing + other.width), maxAscent);
			if (spacing > 0.3 * fontSize) {
				text += ' ';
				offsets.add(new Double(width));
			}
				
			width += spacing;
			for (Double offset: other.offsets) {
				offsets.add(Double.valueOf(offset.doubleValue()));
			}
			
			end = width + other.end;
			width += other.width;
			text += other.text;
		}
		
		/**
		 * Writes the chunk rectangle as four x,y pairs in the order (left, top), (right, top),
		 * (left, bottom), (right, bottom); updateGeometry maps and unpacks them in that order.
		 */
		private void fillBounds(float[] bounds) {
			bounds[0] = this.bounds.left;
			bounds[1] = this.bounds.top;
			bounds[2] = this.bounds.right;
			bounds[3] = this.bounds.top;
			bounds[4] = this.bounds.left;
			bounds[5] = this.bounds.bottom;
			bounds[6] = this.bounds.right;
			bounds[7] = this.bounds.bottom;
		}

		/**
		 * Vertical counterpart of horizontalCharRange: character positions run along negative y,
		 * so each test negates the offset. Every character is tested and later ones overwrite
		 * earlier results, so start ends one past the last character passing the top test and end
		 * one past the last passing the bottom test.
		 */
		private int[] verticalCharRange(RectF intersection) {
			int[] range = new int[2];
			
			int count = offsets.size();
			int start = 0;
			int end = 0;
			
			for(int i = 0; i < count; i++) {
				float currentOffset = offsets.get(i).floatValue();
				// The last character's length runs to width; every other character's runs to the
				// next offset.
				float charLength = (i == count - 1 ? (float)width : offsets.get(i +1 ).floatValue()) - currentOffset;
				
				if (intersection.top > -currentOffset - charLength / 3) { 
					start = i + 1;
				}
				if (intersection.bottom > -currentOffset) {
					end = i + 1;
				}
			}
			
			range[0] = start;
			range[1] = end;
			return range;
		}

		/**
		 * Shrinks the chunk rectangle to the band a selection must touch. For horizontal text that
		 * is y from 0 up to half of |ascent|; for vertical text it is x from -avg to avg, where
		 * avg is the mean of ascent and descent.
		 */
		private RectF getAdjustedBounds() {
			RectF adjusted = new RectF(bounds);
			
			if (vertical) {
				float avg = (ascent + descent) / 2;
				adjusted.left = -avg;
				adjusted.right = avg;
			} else {
				adjusted.top = 0;
				adjusted.bottom = (float)(Math.abs(ascent) * 0.5D);
			}
			
			return adjusted;
		}

		/**
		 * Baseline at y = 0 across the chunk rectangle, written as two x,y pairs for updateBounds.
		 */
		private void fillBaseline(float[] baseline) {
			baseline[0] = bounds.left;
			baseline[1] = 0;
			baseline[2] = bounds.right;
			baseline[3] = 0;
		}
		
		/**
		 * Same quad as cornersBetween, except that an end index past the last offset stops at end
		 * rather than width. start must index an existing offset.
		 */
		private float[] quadCoords(int start, int end) {
			float updatedStart = offsets.get(start).floatValue();
			float updatedEnd;
			
			if (end >= offsets.size()) {
				updatedEnd = (float)this.end;
			} else {
				updatedEnd = offsets.get(end).floatValue();
			}
			
			RectF rect = rangeRect(updatedStart, updatedEnd);
			
			return new float[] { rect.left, rect.top,
					rect.right, rect.top,
					rect.left, rect.bottom,
					rect.right, rect.bottom };
		}

		/**
		 * Picks the characters a selection covers. A character is left out of the start if the
		 * selection's left edge lies beyond two thirds of it, and is counted into the end if the
		 * right edge passes one third of it. Example: offsets 0, 10, 20, width 30, selection 8 to
		 * 25. Since 8 > 6.67, start is 1; since 25 passes 3.33, 13.33 and 23.33, end is 3.
		 */
		private int[] horizontalCharRange(RectF intersection) {
			int[] range = new int[2];
			
			int count = offsets.size();
			int start = 0;
			int end = 0;
			
			for(int i = 0; i < count; i++) {
				float currentOffset = offsets.get(i).floatValue();
				float charLength = (i == count - 1 ? (float)width : offsets.get(i +1 ).floatValue()) - currentOffset;
				
				if (intersection.left > currentOffset + charLength * 2/3) { 
					start = i + 1;
				}
				if (intersection.right > currentOffset + charLength / 3) {
					end = i + 1;
				}
			}
			
			range[0] = start;
			range[1] = end;
			return range;
		}

		/**
		 * Fills the line rectangle, whose length comes from end rather than width, in the same
		 * pair order as fillBounds.
		 */
		private void fillCorners(float[] corners) {
			RectF rect = lineRect();
			
			corners[0] = rect.left;
			corners[1] = rect.top;
			corners[2] = rect.right;
			corners[3] = rect.top;
			corners[4] = rect.left;
			corners[5] = rect.bottom;
			corners[6] = rect.right;
			corners[7] = rect.bottom;
		}

		/**
		 * Quad of characters start up to end in chunk space: x runs from the start offset to the
		 * end offset, or to width when end is past the last character. Example: offsets 0, 10, 20
		 * and width 30 give 10 to 30 for (1, 3).
		 */
		private float[] cornersBetween(int start, int end) {
			float updatedStart = offsets.get(start).floatValue();
			float updatedEnd;
			
			if (end >= offsets.size()) {
				updatedEnd = (float)width;
			} else {
				updatedEnd = offsets.get(end).floatValue();
			}
			
			RectF rect = rangeRect(updatedStart, updatedEnd);
			
			return new float[] { rect.left, rect.top,
					rect.right, rect.top,
					rect.left, rect.bottom,
					rect.right, rect.bottom };
		}

		/**
		 * Returns {0, 0} when the selection misses the adjusted band. RectF.intersect replaces
		 * adjusted with the overlap only when they intersect, so the range helpers see just the
		 * covered part.
		 */
		private int[] charRange(RectF intersection) {
			int[] range = new int[2];
			RectF adjusted = getAdjustedBounds();
			
			if (adjusted.intersect(intersection)) {
				if (vertical) {
					range = verticalCharRange(adjusted);
				} else {
					range = horizontalCharRange(adjusted);
				}
			}
			
			return range;
		}

		private RectF lineRect() {
			if (vertical) {
				return new RectF(-(ascent + descent) / 2, (float)-end, Math.abs(ascent), (float)end);
			} else {
				return new RectF(0, -descent, (float)end, Math.abs(ascent));
			}
		}

		/**
		 * Rectangle held in bounds; it spans the advance width, whereas lineRect spans end.
		 */
		private RectF computeBounds() {
			if (vertical) {
				return new RectF(-(ascent + descent) / 2, (float)-width, Math.abs(ascent), (float)width);
			} else {
				return new RectF(0, -descent, (float)width, Math.abs(ascent));
			}
		}

		/**
		 * Position of a character boundary: 0 before the first character, and the right edge of
		 * bounds past the last.
		 */
		public float offsetAt(int index) {
			if (index < 0) {
				return 0;
			} else if (index >= offsets.size()) {
				return bounds.right;
			} else {
				return offsets.get(index).floatValue();
			}
		}
		
		/**
		 * Maps a chunk-space point to a character index. It returns length() when y exceeds
		 * bounds.bottom and -1 when y is under bounds.top; otherwise it returns the last character
		 * whose offset is at or left of x. Example: offsets 0, 10, 20 and x = 15 give 1. Past the
		 * last offset the result is length() when x is beyond the right edge, else length() - 1.
		 */
		public int charIndexAt(PointF point) {
			if (point.y > bounds.bottom) {
				return length();
			}
			if (point.y < bounds.top) {
				return -1;
			}
			
			int index = -1;
			for (Double offset: offsets) {
				if (point.x >= offset.floatValue()) {
					index++;
				} else {
					return index;
				}
			}
			
			if (point.x > bounds.right) {
				return length();
			} else {
				return length() - 1;
			}
		}
		
		/**
		 * Cuts characters start to end into a new chunk with offsets rebased so the first is 0.
		 * Its width runs to the offset at end when one exists, otherwise to this chunk's width.
		 * Example: offsets 0, 10, 20, 30 and width 40 give offsets 0, 10 and width 20 for both (1,
		 * 3) and (2, 4). Requires start < length().
		 */
		TextChunk subChunk(int start, int end) {
			String subText = text.substring(start, end);
			Vector<Double> subOffsets = new Vector<Double>();
			float baseOffset = offsets.get(start).floatValue();
			float totalWidth;
			
			subOffsets.add(new Double(0d));
			for (int i = start + 1; i < end; i++) {
				subOffsets.add(new Double(offsets.get(i).floatValue() - baseOffset));
			}
			
			totalWidth = (float)(width - baseOffset);
			if (offsets.size() >= end + 1) {
				totalWidth = offsets.get(end).floatValue() - baseOffset;
			} 
			
			return new TextChunk(subText, totalWidth, totalWidth, subOffsets,
					ascent, descent, fontSize, vertical);
		}
		
		/**
		 * Re-expresses the chunk through matrix. width, end and fontSize are the x of mapped
		 * horizontal vectors, and ascent and descent the y of mapped vertical vectors, so no
		 * translation applies to them. Offsets are mapped as points and keep only x, so they pick
		 * up the translation.
		 */
		TextChunk transformed(Matrix matrix) {
			float[] tmpMetrics = new float[] { (float)width, 0,
					0, ascent, 0, descent, fontSize, 0, (float)end, 0 };
			
			matrix.mapVectors(tmpMetrics);
			
			Vector<Double> newOffsets = new Vector<Double>();
			
			for(Double offset: offsets) {
				float[] temp = new float[] { offset.floatValue(), 0 };
				matrix.mapPoints(temp);
				newOffsets.add(new Double(temp[0]));
			}
			
			return new TextChunk(text, 
					tmpMetrics[0],
					tmpMetrics[8],
					newOffsets,
					tmpMetrics[3],
					tmpMetrics[5],
					tmpMetrics[6], vertical);
		}

		/**
		 * Adds one character at the current advance. Only the chunk's bounds are refreshed; the
		 * outer corners follow the next time updateGeometry runs.
		 */
		void appendChar(char value, float advance) {
			offsets.add(new Double(width));
			width += advance;
			end = width;
			bounds = computeBounds();
			text += value;
		}
		
		/**
		 * Appends chunk with each of its offsets shifted by the current width. No space is
		 * inserted, and both chunks are taken to share one text space.
		 */
		void appendChunk(TextChunk chunk) {
			for (int i = 0; i < chunk.offsets.size(); i++) {
				float val = chunk.offsets.get(i).floatValue();
				offsets.add(new Double(val + width));
			}
			end = width + chunk.end;
			width += chunk.width;
			bounds = computeBounds();
			text += chunk.text;
		}

		/**
		 * Limits index to 0 through length(); length() itself is allowed, as the position after
		 * the last character.
		 */
		public int clampIndex(int index) {
			if (index < 0) {
				return 0;
			} else if (index >= offsets.size()) {
				return offsets.size();
			} else {
				return index;
			}
		}

		public int length() {
			return offsets.size();
		}

		/**
		 * Clamps start to 0 and end to length(), and returns an empty path when nothing is left.
		 */
		public Path rangePath(int start, int end) {
			Path path;
			
			if (start < 0) {
				start = 0;
			}
			if (end > length()) {
				end = length();
			}
			
			path = new Path();
			
			if (start >= end) {
				return path;
			}
			
			// built in chunk space from the offsets and bounds, then mapped through the matrix
			path.moveTo(offsets.get(start).floatValue(), bounds.bottom);
			path.lineTo(offsetAt(end), bounds.bottom);
			path.lineTo(offsetAt(end), bounds.top);
			path.lineTo(offsets.get(start).floatValue(), bounds.top);
			path.close();
			path.transform(matrix);
			
			return path;
		}

		/**
		 * Clamps start and end to the text and returns "" when start >= end; when the clamped span
		 * covers the text, the whole text is returned.
		 */
		public String clampedSubstring(int start, int end) {
			if (start < 0) {
				start = 0;
			}
			if (end > text.length()) {
				end = text.length();
			}

			String txt = "";
			
			if (start >= end) {
				return txt;
			}
			
			if (end - start >= text.length()) {
				txt = text;
			} else {
				txt = text.substring(start, end);
			}
			
			return txt;
		}

		public boolean isEmpty() {
			return text.length() == 0;
		}
		
		@Override
		public String toString() {
			return "m_Text=" + text + " ,m_StringWidth=" + width + " ,m_OrigRect=" + bounds;
		}
	}
	
	/**
	 * Share of a run's height that must overlap another run's for overlapsVertically to put them
	 * on one line.
	 */
	private static final float OVERLAP_RATIO = 0.75f;
	
	public TextContent(String txt, double width, double end,
			Vector<Double> offsets, float ascent, float descent,
			float fontSize) {
		this(txt, width, end, offsets, ascent, descent,
				fontSize, false);
	}

	/**
	 * Builds the chunk and starts from an identity matrix, so the corners stay in text space until
	 * setMatrix is called.
	 */
	public TextContent(String txt, double width, double end,
			Vector<Double> offsets, float ascent, float descent,
			float fontSize, boolean vertical) {
		chunk = new TextChunk(txt, width, end, offsets, ascent, descent, fontSize, vertical);
		matrix = new Matrix();
		
		updateGeometry();
	}
	
	/**
	 * Finds ustrTextToFind in the quote-normalized strText from nCurPos; returns -1 if there is no
	 * match or either string is null. When bNoCase is false both strings are lowercased; when true
	 * the comparison is exact. With bWholeWord, a hit touching a word character on either side is
	 * skipped by searching again one position later. Example: "cat" in "scat cat" is rejected at 1
	 * and found at 5.
	 */
	private static int indexOfMatch(String ustrTextToFind, String strText,
			boolean bNoCase, boolean bWholeWord, int nCurPos) {
		strText = normalizeQuotes(strText);
		
		if ((ustrTextToFind == null) || (strText == null))
			return -1;

		int nIndex;
		if (!bNoCase) {
			nIndex = strText.toLowerCase().indexOf(
					ustrTextToFind.toLowerCase(), nCurPos);
		} else {
			nIndex = strText.indexOf(ustrTextToFind, nCurPos);
		}
		if ((nIndex >= 0) && (bWholeWord)) {
			if ((nIndex > 0) && (isWordChar(strText.charAt(nIndex - 1)))) {
				return indexOfMatch(ustrTextToFind, strText, bNoCase,
						bWholeWord, nIndex + 1);
			}
			if ((nIndex + ustrTextToFind.length() < strText.length())
					&& (isWordChar(strText.charAt(nIndex
							+ ustrTextToFind.length())))) {
				return indexOfMatch(ustrTextToFind, strText, bNoCase,
						bWholeWord, nIndex + 1);
			}
		}
		return nIndex;
	}

	private PointF mapVector(Matrix matrix, PointF pointF) {
		float[] coords = new float[] { pointF.x, pointF.y };
		
		matrix.mapVectors(coords);
		
		return new PointF(coords[0], coords[1]);
	}

	/**
	 * Closes a path through p2, p3, p1, p0 and wraps it in a PathShape sized to the path's
	 * bounding box; with corners in getCorners order this traces around the quad.
	 */
	public static Shape quadShape(PointF p0, PointF p1, PointF p2, PointF p3) {
		Path shapePath = new Path();
		
		shapePath.moveTo(p2.x, p2.y);
		shapePath.lineTo(p3.x, p3.y);
		shapePath.lineTo(p1.x, p1.y);
		shapePath.lineTo(p0.x, p0.y);
		shapePath.close();
		
		RectF mBounds = new RectF();
		
		shapePath.computeBounds(mBounds, false);
		
		return new PathShape(shapePath, mBounds.width(), mBounds.height());
	}

	/**
	 * Packs this run's corners, angle and outline shape together with the context strings;
	 * cornersEnclosing uses the getCorners order.
	 */
	private TextPositionWithContext createPositionWithContext(int pageIndex, String lineBefore, String lineContents,
			String lineAfter) {
		PointF[] cornersEnclosing = new PointF[4];

		cornersEnclosing[0] = bottomLeft;
		cornersEnclosing[1] = topRight;
		cornersEnclosing[2] = topLeft;
		cornersEnclosing[3] = bottomRight;

		Path shapePath = new Path();
		
		// In chunk terms the path visits (left, bottom), (right, bottom), (right, top), (left,
		// top), so it goes around the rectangle.
		shapePath.moveTo(topLeft.x, topLeft.y);
		shapePath.lineTo(bottomRight.x, bottomRight.y);
		shapePath.lineTo(topRight.x, topRight.y);
		shapePath.lineTo(bottomLeft.x, bottomLeft.y);
		shapePath.close();

		RectF mBounds = new RectF();
		
		shapePath.computeBounds(mBounds, false);
		
		Shape shape = new PathShape(shapePath, mBounds.width(), mBounds.height());
		return new TextPositionWithContext(pageIndex, lineBefore, lineContents, lineAfter, shape,
				cornersEnclosing, angle);
	}

	/**
	 * Replaces curly double and single quotes one for one with ASCII quotes, so lengths and
	 * indexes are unchanged; null passes through.
	 */
	private static String normalizeQuotes(String text) {
		if (text != null) {
			text = text.replaceAll("[\u201C\u201D]", "\"");
			text = text.replaceAll("[\u2018\u2019]", "'");
		}
		
		return text;
	}
	
	/**
	 * Reports every match in each non-null run with its quad and up to 10 characters before and 30
	 * after. Each new search starts one past the last hit, so matches can overlap: "aa" in "aaa"
	 * hits at 0 and 1.
	 */
	public static Vector<TextPositionWithContext> findWithContext(String strToFind, Vector<TextContent> vText, int pageNumber,
			boolean bNoCase, boolean bWholeWord) {
		Vector<TextPositionWithContext> positions = new Vector<TextPositionWithContext>();
		
		if ((vText != null) && (vText.size() > 0)) {
			String foundLine = null;
			strToFind = normalizeQuotes(strToFind);
			
			for (int i = 0; i < vText.size(); i++) {
				TextContent cur = vText.get(i);
				
				if(cur == null) {
					continue;
				}
				
				String text = cur.getText();
				
				for (int nIndex = indexOfMatch(strToFind, text, 
						bNoCase, bWholeWord, 0); nIndex >= 0; nIndex++, nIndex = indexOfMatch(strToFind, text, 
								bNoCase, bWholeWord, nIndex)) {
					int nEndIndex = nIndex + strToFind.length();
					
					StringBuilder builder = new StringBuilder("(P").append(pageNumber).append(") ");
					
					builder.append(contextBefore(text, nIndex));
					
					String beforeLine = builder.toString();
					String afterContext = contextAfter(text, nEndIndex);
					
					foundLine = text.substring(nIndex, nEndIndex);
					
					// Cuts the matched characters into their own run, so the reported corners
					// cover only the match.
					TextContent subContent = cur.subRun(nIndex, nEndIndex);
					
					positions.add(subContent.createPositionWithContext(pageNumber, beforeLine, foundLine, afterContext));
				}
			}
		}
		
		return positions;
	}
	
	/**
	 * Same search as findWithContext, but each match is reported only as a TextPosition of its
	 * sub-run, without context.
	 */
	public static Vector<TextPosition> findPositions(String strToFind, Vector<TextContent> vText,
			boolean bNoCase, boolean bWholeWord) {
		Vector<TextPosition> positions = new Vector<TextPosition>();
		
		if ((vText != null) && (vText.size() > 0)) {
			for (int i = 0; i < vText.size(); i++) {
				strToFind = normalizeQuotes(strToFind);
				
				TextContent cur = vText.get(i);
				
				if(cur == null) {
					continue;
				}
				
				String text = cur.getText();
				
				for (int nIndex = indexOfMatch(strToFind, text, 
						bNoCase, bWholeWord, 0); nIndex >= 0; nIndex++, nIndex = indexOfMatch(strToFind, text, 
								bNoCase, bWholeWord, nIndex)) {
					int nEndIndex = nIndex + strToFind.length();
					
					TextContent subContent = cur.subRun(nIndex, nEndIndex);
					positions.add(subContent.toTextPosition());
				}
			}
		}
		
		return positions;
	}

	/**
	 * Counts ASCII letters and the digits 0 to 9 as word characters for whole-word matching.
	 */
	private static boolean isWordChar(char cChar) {
		return ((('a' <= cChar) && (cChar <= 'z')) || (('A' <= cChar) && (cChar <= 'Z')))
				|| (('0' <= cChar) && (cChar <= '9'));
	}

	// joins runs that share angle and line into one run, dropping duplicated runs
	public static Vector<TextContent> mergeRuns(Vector<TextContent> runs, boolean perGlyphOffsets) {
		// Each run is compacted, then compared with lastRun. A run with the same angle and text
		// whose origin lies within 0.15 x fontSize is dropped but becomes lastRun. A run on the
		// same line within 1.8 x fontSize of lastRun's baseline end is appended into lastRun,
		// which stays current. Example: with fontSize 10, a gap of 12 merges and a gap of 20 does
		// not. Without perGlyphOffsets the gap is absolute, so overlapping runs merge too.
		Vector<TextContent> merged = new Vector<TextContent>();
		TextContent cur, lastRun;
		
		if ((runs != null) && (runs.size() > 0)) {
			lastRun = runs.get(0);
			merged.add(lastRun);

			lastRun.compactOffsets();
			
			for (int i = 1; i < runs.size(); i++) {
				cur = runs.get(i);

				cur.compactOffsets();
				
				if (hasSameAngle(lastRun, cur)) {
					Quad curBounds = cur.getBounds();
					Quad lastRunBounds = lastRun.getBounds();
					
					if ((GeometryUtils.equalObjects(cur.getText(), lastRun.getText()))
							&& (GeomUtil.distance(curBounds.getOrigin(), lastRunBounds.getOrigin()) <= 0.15 * lastRun
									.getFontSize())) {
						lastRun = cur;
						continue;
					}
					
					if (overlapsVertically(cur, lastRun)) {
						// The gap is measured in transformed x between cur's baseline start and
						// lastRun's baseline end; appendRun maps it back into text space.
						float xDistance = curBounds.getOrigin().x - lastRunBounds.getEnd().x;
						
						if (!perGlyphOffsets) {
							xDistance = Math.abs(xDistance);
						}
						
						if (xDistance <= lastRun.getFontSize() * 1.80D) {
							lastRun.appendRun(cur, xDistance);
							continue;
						}
					}

					merged.add(cur);
				} else {
					merged.add(cur);
				}

				lastRun = cur;
			}
		}

		return merged;
	}
	
	/**
	 * Maps the chunk baseline into the transformed space; its two ends become the origin and end
	 * of bounds.
	 */
	private void updateBounds() {
		float[] bounds = new float[4];
		chunk.fillBaseline(bounds);
		matrix.mapPoints(bounds);
		PointF start = new PointF(bounds[0], bounds[1]);
		PointF end = new PointF(bounds[2], bounds[3]);
		
		this.bounds = new Quad(start, end);
	}
	
	/**
	 * Compares the y extents from topLeft to bottomLeft of both runs; they share a line when the
	 * overlap is at least OVERLAP_RATIO of either height. Example: spans 0 to 10 and 5 to 15
	 * overlap by 5, a ratio of 0.5, so they do not. A span of 2 to 10 inside 0 to 20 has ratio 8 /
	 * 8 = 1, so it does.
	 */
	private static boolean overlapsVertically(TextContent cur, TextContent first) {
		float min = Math.min(cur.topLeft.y, cur.bottomLeft.y);
		float max = Math.max(cur.topLeft.y, cur.bottomLeft.y);

		float min1 = Math.min(first.topLeft.y, first.bottomLeft.y);
		float max1 = Math.max(first.topLeft.y, first.bottomLeft.y);

		float overlapMin = Math.max(min, min1);
		float overlapMax = Math.min(max, max1);
		
		if (overlapMin < overlapMax) {
			float currentOverlap = overlapMax - overlapMin;
			float curRatio = currentOverlap / (cur.bottomLeft.y - cur.topLeft.y);
			float firstRatio = currentOverlap / (first.bottomLeft.y - first.topLeft.y);
			
			float max_ratio = Math.max(curRatio, firstRatio);
			
			if (max_ratio >= OVERLAP_RATIO) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Takes up to 30 characters from nIndex. If the text ends first, the rest is returned whole;
	 * otherwise it is cut back to its last space, so a partial word at the end is dropped.
	 */
	private static String contextAfter(String strText, int nIndex) {
		int lastSpace;
		
		int nEndIndex = nIndex + 30;
		
		if (nEndIndex >= strText.length()) {
			return strText.substring(nIndex, strText.length());
		}
		
		String tempAfter = strText.substring(nIndex, nEndIndex);
		
		lastSpace = tempAfter.lastIndexOf(" ");
		if (lastSpace >= 0) {
			tempAfter = tempAfter.substring(0, lastSpace);
		}
		
		return tempAfter;
	}
	
	/**
	 * Keeps, in input order, the non-null runs whose text has at least one match.
	 */
	public static Vector<TextContent> filterMatching(String strToFind, Vector<TextContent> vText,
			boolean bNoCase, boolean bWholeWord) {
		Vector<TextContent> matching = new Vector<TextContent>();
		
		if ((vText != null) && (vText.size() > 0)) {
			TextContent cur;
			strToFind = normalizeQuotes(strToFind);
			
			for (int i = 0; i < vText.size(); i++) {
				cur = vText.get(i);
				if(cur != null) {
					if (indexOfMatch(strToFind, cur.getText(), 
							bNoCase, bWholeWord, 0) > -1)
						matching.add(cur);
				}
			}
		}
		
		return matching;
	}

	/**
	 * Recomputes all cached geometry and must run after the chunk or the matrix changes. topLeft
	 * and bottomRight both come from the rectangle's bottom edge, so the vector between them
	 * follows the text's x axis. Example: the identity matrix gives angle 0, and a 90 degree
	 * rotation gives pi / 2.
	 */
	private void updateGeometry() {
		float tempBounds[] = new float[8];
			
		chunk.fillBounds(tempBounds);
		matrix.mapPoints(tempBounds);
		
		bottomLeft = new PointF(tempBounds[0], tempBounds[1]);
		topRight = new PointF(tempBounds[2], tempBounds[3]);
		topLeft = new PointF(tempBounds[4], tempBounds[5]);
		bottomRight = new PointF(tempBounds[6], tempBounds[7]);
		
		angle = (float)Math.atan2(bottomRight.y - topLeft.y, bottomRight.x - topLeft.x);
		
		updateBounds();
	}
	
	/**
	 * Treats angles under 0.01 radians in magnitude as horizontal when compareTo orders runs.
	 */
	private boolean isNearZero(float val) {
		return Math.abs(val) < 0.01D;
	}
	
	/**
	 * Runs count as the same angle when their angles differ by less than 0.05 radians.
	 */
	public static boolean hasSameAngle(TextContent cur, TextContent first) {
		float baselineAngleDiff = Math.abs(cur.angle - first.angle);
		
		return (baselineAngleDiff < 0.05D);
	}
	
	/**
	 * Takes up to 10 characters before nIndex and drops everything up to and including the first
	 * space, so the context starts at a word. When nIndex <= 10, the whole prefix is returned.
	 */
	private static String contextBefore(String strText, int nIndex) {
		int firstSpace;
		int prevIndex = nIndex - 10;
		
		if (prevIndex <= 0) {
			return strText.substring(0, nIndex);
		}
		
		String tempBefore = strText.substring(prevIndex, nIndex);

		firstSpace = tempBefore.indexOf(" ");
		if (firstSpace >= 0) {
			tempBefore = tempBefore.substring(firstSpace + 1);
		}
		
		return tempBefore;
	}

	private void compactOffsets() {
		chunk.compactOffsets();
	}

	/**
	 * Extends only the chunk's width; offsets, end, bounds and the cached corners are not touched.
	 */
	public void advance(float xDistance) {
		chunk.width += xDistance;
	}

	/**
	 * When matrix cannot be inverted, Matrix.invert leaves inv as the identity.
	 */
	private Matrix inverseMatrix() {
		Matrix inv = new Matrix();
		
		matrix.invert(inv);

		return inv;
	}
	
	/**
	 * Maps the line rectangle, whose length comes from end, into four transformed points in
	 * fillBounds order.
	 */
	private PointF[] transformedCorners() {
		float[] corners = new float[8];
		
		chunk.fillCorners(corners);
		matrix.mapPoints(corners);
		
		return new PointF[] { new PointF(corners[0], corners[1]),
				new PointF(corners[2], corners[3]),
				new PointF(corners[4], corners[5]),
				new PointF(corners[6], corners[7]) };
	}
	
	/**
	 * Maps a transformed point back into text space and asks the chunk which character it hits;
	 * see charIndexAt for the -1 and length() results.
	 */
	public int indexAt(PointF pos) {
		float[] tmp = new float[] { pos.x, pos.y };
		
		inverseMatrix().mapPoints(tmp);
		
		return chunk.charIndexAt(new PointF(tmp[0], tmp[1]));
	}
	
	/**
	 * Same outline and corners as toTextPosition, but the position also carries index.
	 */
	public TextPosition charPosition(int index) {
		PointF[] cornersEnclosing = new PointF[4];

		cornersEnclosing[0] = bottomLeft;
		cornersEnclosing[1] = topRight;
		cornersEnclosing[2] = topLeft;
		cornersEnclosing[3] = bottomRight;

		Path shapePath = new Path();
		
		shapePath.moveTo(topLeft.x, topLeft.y);
		shapePath.lineTo(bottomRight.x, bottomRight.y);
		shapePath.lineTo(topRight.x, topRight.y);
		shapePath.lineTo(bottomLeft.x, bottomLeft.y);
		shapePath.close();

		RectF mBounds = new RectF();
		
		shapePath.computeBounds(mBounds, false);
		
		Shape shape = new PathShape(shapePath, mBounds.width(), mBounds.height());
		return new TextPosition(getText(), shape, cornersEnclosing, angle, index);
	}
	
	/**
	 * Returns the characters a selection rectangle covers, with their quad, or null when none are
	 * covered. mapRect yields the axis-aligned box around the mapped rectangle, so for rotated
	 * text the text-space selection can be larger than the drawn one.
	 */
	public TextPosition textInRect(RectF selectionRect) {
		// convert rect into the untransformed text space
		RectF convSelectionRect = new RectF(selectionRect);
		Matrix inverted = new Matrix();
		
		matrix.invert(inverted);
		inverted.mapRect(convSelectionRect);
		
		// get index range
		int[] r = chunk.charRange(convSelectionRect);
		if(r[0] >= r[1]) {
			return null;
		}
		
		// get text
		String txt = getText().substring(r[0], r[1]);
		
		// Quad of the chosen characters, mapped back into the transformed space; the returned
		// position has no shape.
		float[] corners = chunk.cornersBetween(r[0], r[1]);
		matrix.mapPoints(corners);
		
		PointF[] tpCorners = new PointF[] { 
				new PointF(corners[0], corners[1]),
				new PointF(corners[2], corners[3]),
				new PointF(corners[4], corners[5]),
				new PointF(corners[6], corners[7]) };
		
		// instantiate text position
		return new TextPosition(txt, null, tpCorners, angle);
	}

	/**
	 * Lists every match of searchText with its quad and context. Only the run text is lowercased,
	 * so an uppercase letter in searchText never matches. Each new search starts one past the last
	 * hit, so matches can overlap.
	 */
	public Vector<TextPositionWithContext> findAllWithContext(String searchText, int pageNumber) {
		Vector<TextPositionWithContext> positions = new Vector<TextPositionWithContext>();

		String foundLine = null;
		String beforeLine = null;
		String afterLine = null;
		for (int nIndex = getText().toLowerCase().indexOf(searchText);
				nIndex > -1;
				nIndex++, nIndex = getText().toLowerCase().indexOf(searchText, nIndex)) {
			foundLine = getText().substring(nIndex, searchText.length() + nIndex);
			
			// Holds the full rectangle of the matched characters, not just their baseline.
			float[] corners = chunk.cornersBetween(nIndex, searchText.length()+ nIndex);
			matrix.mapPoints(corners);
			
			PointF[] quad = new PointF[] { 
					new PointF(corners[0], corners[1]),
					new PointF(corners[2], corners[3]),
					new PointF(corners[4], corners[5]),
					new PointF(corners[6], corners[7]) };
			
			beforeLine = contextBefore(getText(), nIndex);
			afterLine = contextAfter(getText(), searchText.length() + nIndex);
			
			positions.add(new TextPositionWithContext(pageNumber, beforeLine, foundLine, afterLine, null, 
					quad, angle));
		}
		
		return positions;
	}

	/**
	 * Delegates to the chunk without calling updateGeometry, so corners, angle and bounds still
	 * describe the run as it was.
	 */
	public void appendChar(char value, float advance) {
		chunk.appendChar(value, advance);
	}

	/**
	 * Keeps the given Matrix object itself and recomputes the cached geometry from it.
	 */
	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
		
		updateGeometry();
	}

	/**
	 * Appends cur's characters to this run. xDistance is measured in the transformed space and is
	 * mapped back as a vector through the inverse, giving a text-space gap. Example: if this
	 * matrix scales by 2, a gap of 10 becomes 5. The inverse combined with cur's matrix takes
	 * cur's text space into this run's, so cur's chunk is re-expressed there first.
	 */
	public void appendRun(TextContent cur, float xDistance) {
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		
		float[] temp = new float[] { xDistance, 0 };
		inverse.mapVectors(temp);
		
		float actualDistance = temp[0];
		Matrix transform = new Matrix(inverse);
		
		// preConcat makes transform apply cur.matrix first and then the inverse.
		transform.preConcat(cur.matrix);
		
		TextChunk chunk = cur.chunk;
		TextChunk transformed = chunk.transformed(transform);
		this.chunk.appendWithSpacing(actualDistance, transformed);

		updateGeometry();
	}

	/**
	 * Transformed quad of characters start to end, with both indexes clamped; null when nothing is
	 * left. Past the last character the quad stops at the chunk's end value, whereas
	 * cornersInRange stops at width.
	 */
	public PointF[] cornersRange(int start, int end) {
		if (start < 0) {
			start = 0;
		}
		if (end > length()) {
			end = length();
		}
		if (start >= end) {
			return null;
		}
	
		float[] corners = chunk.quadCoords(start, end);
		matrix.mapPoints(corners);
		
		return new PointF[] { new PointF(corners[0], corners[1]),
				new PointF(corners[2], corners[3]),
				new PointF(corners[4], corners[5]),
				new PointF(corners[6], corners[7]) };		
	}

	public int clampIndex(int index) {
		return chunk.clampIndex(index);
	}

	public String textBetween(int start, int end) {
		return chunk.clampedSubstring(start, end);
	}
	
	/**
	 * Maps the character boundary as a point, so the result is its distance from the transformed
	 * space's origin, including the matrix translation.
	 */
	public float distanceAt(int index) {
		float[] offset = new float[] { chunk.offsetAt(index), 0 };
		matrix.mapPoints(offset);
		return GeomUtil.distance(0, 0, offset[0], offset[1]);
	}

	/**
	 * Runs with the same angle that share a line are ordered by baseline origin x, and otherwise
	 * by origin y. Runs with different angles put near-horizontal runs first, then go by ascending
	 * angle. Runs with the same angle and an equal compared coordinate give 0.
	 */
	@Override
	public int compareTo(TextContent run) {
		if (hasSameAngle(this, run)) {
			Quad rectA = getBounds();
			Quad rectB = run.getBounds();

			if (overlapsVertically(this, run)) {
				if (rectA.getOrigin().x > rectB.getOrigin().x)
					return 1;
				if (rectA.getOrigin().x < rectB.getOrigin().x)
					return -1;
			} else if (rectA.getOrigin().y > rectB.getOrigin().y) {
				return 1;
			} else if (rectA.getOrigin().y < rectB.getOrigin().y) {
				return -1;
			}
			
			return 0;
		} 
		
		if (isNearZero(angle) && !isNearZero(run.angle)) {
			return -1;
		} else if (!isNearZero(angle) && isNearZero(run.angle)) {
			return 1;
		}
		
		if (angle < run.angle) {
			return -1;
		} else {
			return 1;
		}
	}

	public Path rangePath(int start, int end) {
		return chunk.rangePath(start, end);
	}

	public String getText() {
		return chunk.text;
	}

	/**
	 * Like findAllWithContext, but returns positions tagged with pageNumber, without context or
	 * shape.
	 */
	public Vector<TextPosition> findAllPositions(String searchText, int pageNumber) {
		Vector<TextPosition> positions = new Vector<TextPosition>();

		String foundLine = null;
		for (int nIndex = getText().toLowerCase().indexOf(searchText);
				nIndex > -1;
				nIndex++, nIndex = getText().toLowerCase().indexOf(searchText, nIndex)) {
			foundLine = getText().substring(nIndex, searchText.length() + nIndex);
			
			float[] corners = chunk.cornersBetween(nIndex, searchText.length() + nIndex);
			matrix.mapPoints(corners);
			
			PointF[] quad = new PointF[] { 
					new PointF(corners[0], corners[1]),
					new PointF(corners[2], corners[3]),
					new PointF(corners[4], corners[5]),
					new PointF(corners[6], corners[7]) };
			
			positions.add(new TextPosition(foundLine, null, quad, angle, pageNumber));
		}
		
		return positions;
	}
	
	/**
	 * Outline of the run from the cached corners, traced around the rectangle.
	 */
	public Path toPath() {
		Path path = new Path();
		
		path.moveTo(topLeft.x, topLeft.y);
		path.lineTo(bottomRight.x, bottomRight.y);
		path.lineTo(topRight.x, topRight.y);
		path.lineTo(bottomLeft.x, bottomLeft.y);
		path.close();
		
		return path;
	}

	/**
	 * Appends run's characters shifted by this run's width, as if both chunks shared one text
	 * space. run's matrix is not used, and the cached geometry is not updated.
	 */
	public void absorb(TextContent run) {
		chunk.appendChunk(run.chunk);
	}

	/**
	 * Like cornersRange, but when end reaches past the last offset the quad stops at width.
	 */
	public PointF[] cornersInRange(int start, int end) {
		if (start < 0) {
			start = 0;
		}
		if (end > length()) {
			end = length();
		}
		if (start >= end) {
			return null;
		}
	
		float[] corners = chunk.cornersBetween(start, end);
		matrix.mapPoints(corners);
		
		return new PointF[] { new PointF(corners[0], corners[1]),
				new PointF(corners[2], corners[3]),
				new PointF(corners[4], corners[5]),
				new PointF(corners[6], corners[7]) };
	}

	/**
	 * Builds a run for characters start to end. The sub chunk is rebased so its first offset is 0,
	 * and the new run gets its own copy of this run's matrix, moved to the first character.
	 */
	public TextContent subRun(int start, int end) {
		TextChunk chunk = this.chunk.subChunk(start, end);
		Matrix spanMatrix = new Matrix(getMatrix());
		
		spanMatrix.preTranslate(this.chunk.offsets.get(start).floatValue(), 0);

		return new TextContent(chunk, spanMatrix);
	}

	/**
	 * Used by subRun; takes the chunk and matrix as given and computes the geometry from them.
	 */
	private TextContent(TextChunk chunk, Matrix matrix) {
		this.chunk = chunk;
		this.matrix = matrix;
		
		updateGeometry();
	}

	public boolean isEmpty() {
		return chunk.isEmpty();
	}

	public int length() {
		return chunk.length();
	}

	public Quad getBounds() {
		return bounds;
	}

	/**
	 * Wraps the whole run's text, corners, angle and outline shape into a TextPosition.
	 */
	public TextPosition toTextPosition() {
		PointF[] cornersEnclosing = new PointF[4];

		cornersEnclosing[0] = bottomLeft;
		cornersEnclosing[1] = topRight;
		cornersEnclosing[2] = topLeft;
		cornersEnclosing[3] = bottomRight;

		Path shapePath = new Path();
		
		shapePath.moveTo(topLeft.x, topLeft.y);
		shapePath.lineTo(bottomRight.x, bottomRight.y);
		shapePath.lineTo(topRight.x, topRight.y);
		shapePath.lineTo(bottomLeft.x, bottomLeft.y);
		shapePath.close();

		RectF mBounds = new RectF();
		
		shapePath.computeBounds(mBounds, false);
		
		Shape shape = new PathShape(shapePath, mBounds.width(), mBounds.height());
		return new TextPosition(getText(), shape, cornersEnclosing, angle);
	}

	/**
	 * Distance from topLeft to bottomLeft, the transformed height of the chunk rectangle.
	 */
	public float getHeight() {
		return GeomUtil.distance(topLeft, bottomLeft);
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * Maps a horizontal segment of length fontSize and measures it, giving the font size as scaled
	 * by the matrix along the text direction. Example: a matrix scaling x by 2 turns 12 into 24.
	 */
	public float getFontSize() {
		float[] temp = new float[] { 0, 0, chunk.fontSize, 0 };
		matrix.mapPoints(temp, temp);
		return GeomUtil.distance(temp[0], temp[1], temp[2], temp[3]);
	}

	public PointF getOrigin() {
		return bounds.getOrigin();
	}

	public Matrix getMatrix() {
		return matrix;
	}

	/**
	 * Chunk advance in text space, before any transform.
	 */
	public float getAdvance() {
		return (float)chunk.width;
	}

	/**
	 * Outline of the line rectangle, whose length comes from end, traced through corners 2, 3, 1
	 * and 0 so it goes around the quad.
	 */
	public Path rectPath() {
		PointF[] corners = transformedCorners();
		
		Path shapePath = new Path();
		
		shapePath.moveTo(corners[2].x, corners[2].y);
		shapePath.lineTo(corners[3].x, corners[3].y);
		shapePath.lineTo(corners[1].x, corners[1].y);
		shapePath.lineTo(corners[0].x, corners[0].y);
		shapePath.close();
		
		return shapePath;
	}

	/**
	 * Returns the cached PointF objects themselves in the order bottomLeft, topRight, topLeft,
	 * bottomRight, the order the TextPosition builders also use.
	 */
	public PointF[] getCorners() {
		return new PointF[] { bottomLeft,
				topRight,
				topLeft,
				bottomRight };
	}
	
	@Override
	public String toString() {
		return chunk.toString();
	}
}
