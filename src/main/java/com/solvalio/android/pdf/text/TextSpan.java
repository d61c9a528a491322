package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import com.solvalio.android.geom.Quad;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class TextSpan extends AbstractPageItem {

	/** Unrotated (i.e. no tilt correction applied) page transform */
	protected Matrix matrix;

	/** Inverse page transform: useful for some queries */
	protected Matrix inverse;

	/**
	 * Transform that removes tilt correction, i.e. an axis parallel to the text baseline will be axis parallel after applying this transform.
	 */
	protected Matrix uprightMatrix;

	/** Text baseline angle in degrees */
	private float angle;

	protected TextContent content;
	private Bounds glyphBounds;
	private Bounds rotatedBounds;

	public TextSpan(TextContent content, Matrix pageMatrix) {
		this.content = content;
		this.matrix = new Matrix(pageMatrix);
		this.inverse = new Matrix();
		this.matrix.invert(inverse);
		computeAngle();

		this.uprightMatrix = new Matrix();
		this.uprightMatrix.setRotate(-angle);
		this.uprightMatrix.preConcat(matrix);
	}

	private Path rotatedPath() {
		// just get the raw path, then transform to get under tilt correction transform
		Path rotated = content.toPath();
		rotated.transform(uprightMatrix);
		return rotated;
	}

	private TextContent copyTransformed(Matrix extra) {
		TextContent transformed = content.subRun(0, content.length());
		Matrix both = combineMatrix(extra);
		both.preConcat(transformed.getMatrix());
		transformed.setMatrix(both);
		return transformed;
	}

	private Matrix combineMatrix(Matrix extra) {
		Matrix base = new Matrix(matrix);
		if (extra == null) {
			return base;
		} else {
			Matrix both = new Matrix(extra);
			both.preConcat(base);
			return both;
		}
	}

	private void computeAngle() {
		// transform the glyph baseline
		Quad q = content.getBounds();
		float[] ab = new float[] { q.getLowerLeft().x, q.getLowerLeft().y, q.getLowerRight().x, q.getLowerRight()
				.y };
		matrix.mapPoints(ab);

		// W/o tilt rotation, the angle will be zero
		angle = (float) Math.toDegrees((float) Math.atan2(ab[3] - ab[1], ab[2] - ab[0]));
	}

	private void clearCaches() {
		rotatedBounds = null;
		glyphBounds = null;
	}

	public int offsetAt(int x) {
		return content.clampIndex(x);
	}

	@Override
	public PointF pointAt(Index offset) {
		float[] points = new float[2];

		// default to the start of the span
		points[0] = 0;

		if (offset != null) {
			points[0] = content.distanceAt(offset.offset);
		}

		// apply the transform to the resulting point
		matrix.mapPoints(points);

		return new PointF(points[0], points[1]);
	}

	/**
	 * Returns a box for the glyphs of this object under the tilt correction transform
	 */
	@Override
	public Bounds getExtent() {
		if (rotatedBounds == null) {
			rotatedBounds = new Bounds(rotatedPath());
		}
		return rotatedBounds;
	}

	@Override
	public void appendPath(Path out, Index start, Index end) {
		// default to start / end of element
		int from = 0;
		int to = content.length();
		if (start != null) {
			from = start.offset;
		}
		if (end != null) {
			to = end.offset;
		}

		int length = content.length();
		if (to > length) {
			to = length;
		}

		if (from >= to) {
			return;
		}

		Path p = content.rangePath(from, to);
		out.addPath(p, matrix);
		out.close();

	}

	public boolean isEmpty() {
		return content.length() == 0;
	}

	/**
	 * Adds the corner points of the given range, in page coordinates.
	 */
	@Override
	public void collectPoints(Vector<PointF[]> out, Index start, Index end) {
		// default to start / end of element
		int from = 0;
		int to = content.length();

		if (start != null) {
			from = start.offset;
		}

		if (end != null) {
			to = end.offset;
		}

		int length = content.length();
		if (to > length) {
			to = length;
		}

		if (from >= to) {
			return;
		}

		PointF[] copy = content.cornersInRange(from, to);
		for (PointF p : copy) {
			float[] points = new float[] { p.x, p.y };
			matrix.mapPoints(points);
			p.set(points[0], points[1]);
		}

		out.add(copy);
	}

	public void collectContent(Vector<TextContent> out, Matrix extra) {
		TextContent tc = copyTransformed(extra);
		out.add(tc);
		clearCaches();
	}


	/**
	 * Appends the text between the given positions to the buffer. This method does not handle left-to-right / right-to-left balancing.
	 * That should be left up to the caller.
	 */
	@Override
	public void appendRange(StringBuffer to, Index start, Index end) {
		// default to start / end of element
		int from = 0;
		int upto = content.length();

		if (start != null) {
			from = start.offset;
		}

		if (end != null) {
			upto = end.offset;
		}

		int length = content.length();
		if (upto > length) {
			upto = length;
		}

		if (from >= upto) {
			return;
		}
		
		to.append(content.textBetween(from, upto));
	}


	/**
	 * Widths are not collected for text spans.
	 */
	@Override
	public void collectValues(List<Float> out) {
	}

	@Override
	protected void findText(Vector<TextPosition> out, Pattern qry) {
		// not supported for text spans
	}

	@Override
	protected void findTextWithContext(Vector<TextPositionWithContext> out, Pattern qry, int pageIndex) {
		// not supported for text spans
	}

	@Override
	protected void collectText(Vector<TextPosition> out, Matrix extra) {
		// not supported for text spans
	}

	/**
	 * Returns true if the text contains at least one non-whitespace character.
	 */
	@Override
	public boolean hasText() {
		return getText().matches( "\\s*\\S.*" );
		
	}
	
	/**
	 * Returns a box for the glyphs of this object in page coordinates
	 */
	@Override
	public Bounds getBounds() {
		if (glyphBounds == null) {
			glyphBounds = new Bounds(getPath());
		}
		return glyphBounds;
	}

	public double getAngle() {
		return angle;
	}

	/**
	 * Returns the effective scale of the text under the tilt correction transform, taking into account the character size and scaling.
	 */
	public double getUprightScale() {

		double scale = content.getAdvance() / Math.max(1, content.length());
		float[] ab = new float[9];
		uprightMatrix.getValues(ab);

		return scale * ab[0];
	}

	public Path getPath() {
		Path rotated = content.toPath();
		rotated.transform(matrix);
		return rotated;
	}

	String getRawText() {
		return content.getText();
	}

	/**
	 * Returns the effective scale of the text taking into account the character size and scaling.
	 */
	public double getScale() {

		double scale = content.getAdvance() / Math.max(1, content.length());
		float[] ab = new float[9];
		matrix.getValues(ab);

		return scale * ab[0];
	}

	/**
	 * Returns the index of the glyph at the given page point (the span's length past its last
	 * glyph), or null if there is none.
	 */
	@Override
	public Index positionAt(double x, double y) {
		float[] ab = new float[] { (float) x, (float) y };
		inverse.mapPoints(ab);

		PointF p = new PointF(ab[0], ab[1]);

		// delegate control to content to figure out the position
		int pos = content.indexAt(p);
		if (pos < 0 || pos > content.length()) {
			return null;
		}

		return new Index(pos);
	}


	public boolean isSeparatedFrom(TextSpan otherSpan) {

        String str1 = getRawText();
        String str2 = otherSpan.getRawText();

        if (!str1.matches( ".*\\s$" ) && !str2.matches( "^\\s.*" )) {
            double scale = Math.min(getUprightScale(), otherSpan.getUprightScale());
            double distance = otherSpan.getExtent().getLeft() - getExtent().getRight();
            double ratio = distance / scale;
            if (distance > 0 && (ratio >= 0.6d)) {
                return true;
            }
        }
        return false;
    }
	
	public int getCharCount() {
		return content.length();
	}

	@Override
	public boolean containsPoint(double x, double y) {
		float[] copy = new float[] {(float)x, (float)y};
		inverse.mapPoints(copy);
		return new Bounds(content.toPath()).containsCoords(copy);
	}

	/**
	 * Appends the text of this span to the buffer.
	 */
	@Override
	public void appendTo(StringBuffer to) {
		to.append(getText());
	}

	/**
	 * Appends a space if the other element is a TextSpan that is separated from this one by a visible gap and neither side
	 * already has whitespace at the join.
	 */
	@Override
	public void appendSeparator(Appendable to, Element after) {
		if (after instanceof TextSpan && isSeparatedFrom((TextSpan)after)) {
			try {
				to.append(' ');
			} catch (java.io.IOException e) {
				// a StringBuffer or SpannableStringBuilder does not throw
			}
		}
	}

	public String getText() {
		return getRawText();
	}

	@Override
	public void appendSpans(SpannableStringBuilder builder, float avgWidth) {
		if(getXSpan() >= avgWidth) {
			SpannableString sp = new SpannableString(getText());
			sp.setSpan(new RelativeSizeSpan(1.5f), 0, sp.length(), 0);
			builder.append(sp);
		} else {
			builder.append(getText());
		}
	}

}
