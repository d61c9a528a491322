/*
 * Builds free-text annotations that carry the FreeTextTypewriter intent, have no border and do not
 * auto-size. It also recognises such annotations in a parsed dictionary by their IT entry. Text is
 * split into lines only at explicit line breaks, never by width. resizeToText then fits the
 * rectangle to those lines using the paint's font metrics, and keeps a different corner fixed for
 * each rotation.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Paint;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.TypeWriter;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.util.Vector;

/**
 * 
 * TypewriterAnnotation is basically a free text annotation with some default settings.
 *
 */
public class TypewriterAnnotation extends FreeTextBox implements TypeWriter {

	/**
	 * Used for creating new Typewriter Annotations, simply pass in the page height.
	 * 
	 * @param fPageHeight
	 */
	public TypewriterAnnotation (float fPageHeight) {
		// The typewriter defaults are applied after the superclass constructor, so they take
		// effect over any defaults it sets.
		super(fPageHeight);
		// A Typewriter Annotation is a free text annotation with the intent set to FreeTextTypewriter
		setIntent("FreeTextTypewriter");
		//Border width is set to zero.
		setBorderWidth(0);
		//Typewriter Annotations do not auto resize.
		setAutoSize(false);
	}

	/**
	 * Creates a Typewriter Annotation with the given contents.
	 * 
	 * @param contents
	 */
	public TypewriterAnnotation (String contents) {
		// Same defaults as the page-height constructor; keep the two constructors in step when
		// changing either.
		super(contents);
		setIntent("FreeTextTypewriter");
		setBorderWidth(0);
		setAutoSize(false);
	}


	/**
	 * Determines if the passed in annotation dictionary is a Typewriter Annotation or not.
	 * 
	 * @param annotdict
	 * @return true if the intent of the annotation is FreeTextTypewriter
	 */
	public static boolean isTypewriter (PdfDictionary annotdict) {
		try {

			// A missing IT entry, or one that is not a name, gives false.
			return (annotdict.getResolved("IT") != null
					&& annotdict.getResolved("IT") instanceof PdfName
					&& GeometryUtils.equalsIgnoreCaseObjects("FreeTextTypewriter", ((PdfName)annotdict.getResolved("IT")).toString()));
		} catch (PDFException e) {
			// A failure to resolve the entry counts as not a typewriter rather than propagating.
			return false;
		}
	}

	@Override
	public Vector wrapText (String text) {

		//creates a Vector to store each substring
		Vector items = new Vector ();

		//adds the entire text in item 0, each delimiter will break it down further
		items.add (text);
		
		//split by returns and newlines
		items = splitByDelimiter ("\r\n", items);
		// Splitting on \r\n before the single characters keeps a Windows line ending from being
		// treated as two separate breaks.
		items = splitByDelimiter ("\r", items);
		items = splitByDelimiter ("\n", items);

		// Long lines are not wrapped to the box width; only explicit breaks start new lines.
		return items;

	}

	/** Whether the rectangle follows the text when the contents change. */
	private boolean autoSize;

	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
	}

	@Override
	public void setContents(String contents) {
		super.setContents(contents);
		if (autoSize)
			resizeToText();
	}

	/***
	 * Resizes the annotation rectangle to fit its text, taking the rotation into account.
	 */

	@Override
	public void resizeToText () {

		// Android reports ascent as negative, hence the absolute values when summing the line
		// height.
		Paint.FontMetrics fontMetrics = this.getPaint ().getFontMetrics ();

		//Get the line height size
		float lineHeight = Math.abs (fontMetrics.ascent) + Math.abs (fontMetrics.descent);

		Vector<String> arLines = getLines ();

		float width = 0;
		// Height is the line count times ascent plus descent, e.g. 3 lines with ascent -10 and
		// descent 3 give 39.
		float height = lineHeight * arLines.size ();

		//Get the maximum width given the text
		for (String line : arLines)
			width = Math.max (getPaint ().measureText (line), width);

		// One unit of padding is added to each dimension, so 39 becomes 40.
		height += 1;
		// At 90 and 270 degrees the text runs vertically, so height is added along x and width
		// along y. At 0 the top-left corner stays fixed, at 90 the bottom-left and at 180 the
		// bottom-right. Any other remainder, including negative ones, uses the unrotated layout.
		width += 1;

		//Based on the rotation, set the rectangle.
		setRectangle (this.getRotation () % 360 == 90 ?
				new RectF (getRectangle ().left, getRectangle ().bottom - width, getRectangle ().left + height, getRectangle ().bottom) :
				this.getRotation () % 360 == 180 ?
						new RectF (getRectangle ().right - width, getRectangle ().bottom - height, getRectangle ().right, getRectangle ().bottom) :
						this.getRotation () % 360 == 270 ?
								new RectF (getRectangle ().left, getRectangle ().top, getRectangle ().left + height, getRectangle ().top + width) :
								new RectF (getRectangle ().left, getRectangle ().top, getRectangle ().left + width, getRectangle ().top + height));

	}

}
