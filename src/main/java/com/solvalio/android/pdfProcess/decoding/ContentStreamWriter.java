/*
 * Builds a PDF page content stream in memory by appending operator text to a growable byte buffer,
 * turning top-left drawing coordinates into PDF's bottom-up space by subtracting each y from the Y
 * translation of the stored transform. Drawing methods first call applyPaint, which emits only the
 * colour, width, dash and ExtGState settings that differ from the last paint written, then end
 * with writePaintOperator, which picks the operator from that paint's style. The constructor opens
 * the stream with q, and saveState/restoreState keep a paint stack in step with each q/Q pair.
 * When the stream is written or turned into a node, the buffer plus a closing Q is deflated and
 * stored as FlateDecode data.
 */
package com.solvalio.android.pdfProcess.decoding;

import android.graphics.Color;
import android.graphics.Matrix;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.StreamSource;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GrowableByteBuffer;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPaint.Composite;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

/**
 * A content stream dealing in content tokens/operators using a graphics-type
 * interface
 */
public class ContentStreamWriter extends PDFStream {
	public static final byte NEWLINE = '\n';
	private static final byte SPACE = 32;
	public static final String CM_OPERATOR = " cm";
	public static final String TM_OPERATOR = " Tm";
	/**
	 * The constructor writes one SAVE_STATE, and finishFlateStream appends RESTORE_STATE after the
	 * buffer so the stream's outermost q/Q stays balanced.
	 */
	private static final byte[] SAVE_STATE = "q\n".getBytes();
	private static final byte[] RESTORE_STATE = "Q\n".getBytes();

	/**
	 * Used in fluid-style operator serialization
	 */
	private GrowableByteBuffer buffer;

	/** The transform translates from this form to the top-left coord system */
	private Matrix transform;

	/**
	 * Last paint emitted to the stream; null means nothing has been written yet, so applyPaint
	 * must emit every attribute in full.
	 */
	private PDFPaint currentPaint;
	/**
	 * Pushed by saveState and popped by restoreState, mirroring q/Q; an unmatched restoreState
	 * pops an empty Stack, which throws EmptyStackException.
	 */
	private Stack<PDFPaint> paintStack;

	/**
	 * Supplies ExtGState resource names through useExtGState when opacity or blend mode changes.
	 */
	private PDFPage page;

	/**
	 * Pushes the initial null paint together with the opening q, so the first restoreState brings
	 * back the "nothing emitted" state.
	 */
	public ContentStreamWriter(Matrix t, PDFPage page) {
		super();
		this.transform = t;
		this.page = page;
		this.buffer = new GrowableByteBuffer(512);
		this.currentPaint = null;
		this.paintStack = new Stack<PDFPaint>();
		saveState();
	}

	/**
	 * Only shallowCopy uses this constructor; transform, page, paintStack and buffer stay unset
	 * here, and shallowCopy fills in buffer and currentPaint itself.
	 */
	private ContentStreamWriter(PdfDictionary d, StreamSource s) {
		super(d, s);
	}

	private void writeLineWidth(float nLineWidth) {
		writeNumber(nLineWidth, true);
		writeOperator("w", NEWLINE);
	}

	/**
	 * Writes the six affine entries in PDF order a b c d e f (scaleX, skewY, skewX, scaleY,
	 * transX, transY). writeNumber already appends a space, so the extra " " gives double
	 * separators, which PDF readers treat as one. opstring carries its own leading space.
	 */
	private void writeMatrixOperator(Matrix m, String opstring) {
		float vals[] = new float[9];
		m.getValues(vals);

		writeNumber(vals[Matrix.MSCALE_X], true);
		writeString(" ");
		writeNumber(vals[Matrix.MSKEW_Y], true);
		writeString(" ");

		writeNumber(vals[Matrix.MSKEW_X], true);
		writeString(" ");
		writeNumber(vals[Matrix.MSCALE_Y], true);
		writeString(" ");

		writeNumber(vals[Matrix.MTRANS_X], true);
		writeString(" ");
		writeNumber(vals[Matrix.MTRANS_Y], false);

		writeString(" ");
		writeString(opstring);
		writeString("\n");
	}

	/**
	 * A null paint changes nothing. Colours are compared as whole ARGB ints, so an alpha-only
	 * change also re-emits rg/RG. The dash array is compared by reference, so an equal but
	 * distinct array is written again.
	 */
	private void applyPaint(PDFPaint nPaint) {
		if (nPaint == null)
			return;

		if (currentPaint != null) {
			if (currentPaint.getFillColor() != nPaint.getFillColor())
				writeFillColor(nPaint.getFillColor());
			if (currentPaint.getStrokeColor() != nPaint.getStrokeColor())
				writeStrokeColor(nPaint.getStrokeColor());
			if (currentPaint.getStrokeWidth() != nPaint.getStrokeWidth())
				writeLineWidth(nPaint.getStrokeWidth());
			if (currentPaint.getDashPattern() != nPaint.getDashPattern())
				writeDashPattern(nPaint.getDashPattern(), nPaint.getDashPhase());

			Composite currentComposite = currentPaint.getComposite();
			Composite nComposite = nPaint.getComposite();

			boolean change = false;
			// The composite test yields true when exactly one side is null, or when both are set
			// and not equal; if both are null it short-circuits to false.
			try {
				// composites differ, with nulls compared safely
				change = (currentComposite != null || nComposite != null)
						&& ((currentComposite == null && nComposite != null) || (currentComposite != null
								&& nComposite == null) || !currentComposite.equals(nComposite));

				int currentStrokeOpacity = Color.alpha(currentPaint.getStrokeColor());
				int nStrokeOpacity = Color.alpha(nPaint.getStrokeColor());

				int currentFillOpacity = Color.alpha(currentPaint.getFillColor());
				int nFillOpacity = Color.alpha(nPaint.getFillColor());

				// rg/RG cannot carry alpha, so an alpha change alone forces a new ExtGState. For
				// example, fill 0x80FF0000 gives a fill opacity of 128/255 ≈ 0.50.
				change = currentStrokeOpacity != nStrokeOpacity || currentFillOpacity != nFillOpacity ? true : change;

				// if the composite changed or the alphas changed, do something
				if (change) {
					// Use Multiply if available
					String composite = null;
					// Only MULTIPLY maps to a blend-mode name; every other composite passes null
					// to useExtGState.
					if (nComposite != null && nComposite.equals(Composite.MULTIPLY)) {
						composite = "Multiply";
					}

					String key = page.useExtGState(nStrokeOpacity / 255f, nFillOpacity / 255f, composite);

					writeString("/");
					writeString(key);
					writeString(" gs\n");
				}
			} catch (PDFException pe) {
				// Wraps the checked PDFException in an unchecked one, so drawing methods don't
				// need throws clauses.
				throw new RuntimeException(pe.getMessage());
			}
		} else {
			// No earlier paint exists, so fill, stroke and width are written unconditionally; a
			// dash pattern is written only if one is set.
			writeFillColor(nPaint.getFillColor());
			writeStrokeColor(nPaint.getStrokeColor());

			writeLineWidth(nPaint.getStrokeWidth());

			if (nPaint.getDashPattern() != null)
				writeDashPattern(nPaint.getDashPattern(), nPaint.getDashPhase());

			Composite composite = nPaint.getComposite();

			int strokeOpacity = Color.alpha(nPaint.getStrokeColor());
			int fillOpacity = Color.alpha(nPaint.getFillColor());

			// A fully opaque paint with no composite needs no gs. For example, both alphas at 255
			// and a null composite skip this block.
			if (composite != null || strokeOpacity != 255 || fillOpacity != 255) {
				String compositeString = null;
				try {
					if (composite != null && composite.equals(Composite.MULTIPLY)) {
						compositeString = "Multiply";
					}

					String key = page.useExtGState((float) strokeOpacity / 255f, (float) fillOpacity / 255f,
							compositeString);
					writeString("/");
					writeString(key);
					writeString(" gs\n");

				} catch (PDFException pe) {
					throw new RuntimeException(pe.getMessage());
				}
			}
		}

		// Keep a copy of the paint to compare against on the next call.
		currentPaint = new PDFPaint(nPaint);
	}

	/**
	 * Writes the operator followed by the separator byte n. SPACE keeps path operators chained on
	 * one line, and NEWLINE ends a painting or state operator.
	 */
	private void writeOperator(String op, byte n) {
		buffer.append(op.getBytes());
		buffer.append(n);
		markModified();
	}

	/**
	 * Relies on PdfArray.writeFloatArray writing the array into this stream before the phase and
	 * the d operator.
	 */
	private void writeDashPattern(float[] pattern, float phase) {
		PdfArray.writeFloatArray(this, pattern);
		writeNumber(phase, true);
		writeOperator("d", NEWLINE);
	}

	/**
	 * Divides each 0–255 channel by 255 as a float, so 255 gives "1.0" and 0 gives "0.0"; alpha is
	 * dropped and handled by ExtGState.
	 */
	private String formatRgb(int c) {
		String r, g, b;

		r = String.valueOf(Color.red(c) / 255f);
		g = String.valueOf(Color.green(c) / 255f);
		b = String.valueOf(Color.blue(c) / 255f);

		return r + " " + g + " " + b;
	}

	/**
	 * Sets fill and stroke to the same colour without touching currentPaint; the text methods wrap
	 * it in q/Q, so the change is undone afterwards.
	 */
	private void setColor(int color) {
		writeFillColor(color);
		writeStrokeColor(color);
	}

	private void writeStrokeColor(int c) {
		String s = formatRgb(c) + " RG\n";
		buffer.append(s.getBytes());
		markModified();
	}

	/**
	 * Reads currentPaint, so it must follow applyPaint. A style other than STROKE, FILL or
	 * FILLANDSTROKE writes nothing and leaves the path unpainted.
	 */
	private void writePaintOperator() {
		String op;
		if (currentPaint.getStyle() == PDFPaint.Style.STROKE) {
			op = "S";
		} else if (currentPaint.getStyle() == PDFPaint.Style.FILL) {
			op = "f";
		} else if (currentPaint.getStyle() != PDFPaint.Style.FILLANDSTROKE) {
			return;
		} else {
			op = "B";
		}
		writeOperator(op, NEWLINE);
	}

	/**
	 * Compresses a copy of the buffer plus the closing Q; the buffer itself is unchanged, so each
	 * call re-deflates everything written so far.
	 */
	private void finishFlateStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);

		buffer.writeTo(dos);
		dos.write(RESTORE_STATE);
		dos.flush();
		dos.close();

		setEncodedData(baos.toByteArray(), "FlateDecode");
	}

	private void writeFillColor(int c) {
		String s = formatRgb(c) + " rg\n";
		buffer.append(s.getBytes());
		markModified();
	}

	/**
	 * Compresses only when there is no stream source. An IOException is printed, and the node is
	 * still built from whatever encoded data is already set.
	 */
	@Override
	public PdfDict toNode(String keyClue) throws PDFException {
		if (streamSource == null) {
			try {
				finishFlateStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return super.toNode(keyClue);
	}

	/**
	 * Write a line to the x,y position in the page.
	 */
	public void writeLineTo(float x, float y) {
		// Flips y against the transform's Y translation. For example, with a translation of 792,
		// y=100 is written as 692.
		float v[] = new float[9];
		transform.getValues(v);
		float h = v[Matrix.MTRANS_Y];

		writeNumber(x, true);
		writeNumber(h - y, true);
		writeOperator("l", ContentStreamWriter.SPACE);
	}

	/**
	 * Write a rectangle in the page to be used as a clip.
	 */
	public void writeClipRect(float x, float y, float w, float h) {
		// Converts the top edge to PDF's bottom edge. For example, with th=792, y=100 and h=50, y
		// becomes 642. Under PDF rules, W takes effect only after the next path-painting operator.
		float v[] = new float[9];
		transform.getValues(v);
		float th = v[Matrix.MTRANS_Y];

		y = th - (y + h);

		writeNumber(x, true);
		writeNumber(y, true);
		writeNumber(w, true);
		writeNumber(h, true);
		writeOperator("re", ContentStreamWriter.SPACE);
		writeOperator("W", ContentStreamWriter.NEWLINE);
	}

	/**
	 * Write a Bezier curve from the current point to ex,ey using cx1,cy1 and
	 * cx2,cy2 as control points.
	 */
	public void writeCurveTo(float cx1, float cy1, float cx2, float cy2, float ex, float ey) {
		float v[] = new float[9];
		transform.getValues(v);
		float h = v[Matrix.MTRANS_Y];

		writeNumber(cx1, true);
		writeNumber(h - cy1, true);
		writeNumber(cx2, true);
		writeNumber(h - cy2, true);
		writeNumber(ex, true);
		writeNumber(h - ey, true);
		writeOperator("c", ContentStreamWriter.SPACE);
	}

	/**
	 * Flips y against the caller-supplied pageHeight instead of the stored transform.
	 */
	public void drawPaintedRect(float pageHeight, PDFPaint paint, float x, float y, float width, float height) {
		applyPaint(paint);

		writeNumber(x, true);
		writeNumber(pageHeight - (y + height), true);
		writeNumber(width, true);
		writeNumber(height, true);
		writeOperator("re", SPACE);
		writePaintOperator();
	}

	/**
	 * Write a number with two decimal places
	 */
	public void writeNumber(float n, boolean appendSpace) {
		// Prints at most two decimals without locale formatting. For example, 2.5 becomes "2.50",
		// 0.07 becomes "0.07", and 3.999 becomes "4" through the carry below.
		boolean isNeg = (n < 0);
		if (isNeg) {
			writeString("-");
			n = -n;
		}

		// n is non-negative here, so the cast truncates down to the integer part.
		long intPart = (long) n;
		long decPart = Math.round(100f * (n - intPart));

		String s;
		// Rounding the fraction can reach 100 (3.999 gives round(99.9)=100), so it carries into
		// the integer part and no decimals are printed.
		if (decPart == 100) {
			++intPart;
			s = Long.toString(intPart);
		} else {
			s = Long.toString(intPart);
			writeString(s);

			writeString(".");

			// Pads single-digit fractions, so 5 hundredths prints as ".05" and not ".5".
			if (decPart < 10) {
				writeString("0");
			}

			s = Long.toString(decPart);
		}

		writeString(s);

		if (appendSpace)
			buffer.append(SPACE);
		markModified();
	}

	/**
	 * Write the transform to the content stream and avoid conversions
	 */
	public void writeTransform(Matrix t) {
		// Writes the matrix as given, without combining it with the page transform, and ends it
		// with cm.
		float data[] = new float[9];
		t.getValues(data);

		writeNumber(data[Matrix.MSCALE_X], true);
		writeString(" ");
		writeNumber(data[Matrix.MSKEW_Y], true);
		writeString(" ");

		writeNumber(data[Matrix.MSKEW_X], true);
		writeString(" ");
		writeNumber(data[Matrix.MSCALE_Y], true);
		writeString(" ");

		writeNumber(data[Matrix.MTRANS_X], true);
		writeString(" ");
		writeNumber(data[Matrix.MTRANS_Y], false);

		writeString(" ");
		writeOperator("cm", NEWLINE);
	}

	/**
	 * Deflates the current buffer on every write call before the superclass serializes the object.
	 */
	@Override
	public void write(CountingOutputStream cos, SecurityContext security, int objectNumber, int generation)
			throws IOException, PDFException {
		finishFlateStream();
		super.write(cos, security, objectNumber, generation);
	}

	/**
	 * The paint's style, not this method's name, decides whether the rectangle is filled, stroked
	 * or both.
	 */
	public void fillRect(PDFPaint paint, float x, float y, float width, float height) {
		float v[] = new float[9];
		transform.getValues(v);
		float h = v[Matrix.MTRANS_Y];

		applyPaint(paint);

		writeNumber(x, true);
		writeNumber(h - (y + height), true);
		writeNumber(width, true);
		writeNumber(height, true);
		writeOperator("re", SPACE);
		writePaintOperator();
	}

	public void drawBezierPath(PDFPaint paint, float x0, float y0, float cx1, float cy1, float cx2, float cy2, float x3,
			float y3) {
		float v[] = new float[9];
		transform.getValues(v);
		float h = v[Matrix.MTRANS_Y];

		applyPaint(paint);

		// move to first endpoint
		writeNumber(x0, true);
		writeNumber(h - y0, true);
		writeOperator("m", SPACE);

		// curve through both control points to the last endpoint
		writeNumber(cx1, true);
		writeNumber(h - cy1, true);
		writeNumber(cx2, true);
		writeNumber(h - cy2, true);
		writeNumber(x3, true);
		writeNumber(h - y3, true);
		writeOperator("c", SPACE);

		// stroke or fill path
		writePaintOperator();
	}

	/**
	 * The q/Q pair keeps the cm and the paint from leaking out of the form, and popping paintStack
	 * makes later applyPaint calls compare against the paint from before the form. preConcat
	 * applies the form matrix to points first, then the page transform.
	 */
	public void drawForm(FormXObject f, PDFPaint paint, Matrix transform) {
		saveState();

		if (paint != null) {
			applyPaint(paint);
		}
		Matrix pageMatrix = new Matrix(this.transform);
		pageMatrix.preConcat(transform);

		writeMatrixOperator(pageMatrix, CM_OPERATOR);

		writeString("/" + f.resourceName + " Do\n");

		restoreState();
	}

	/**
	 * Builds a one-string text object: colour, Tm from the page transform combined with m, font
	 * and size, then Tj. Font references named ZapfDingbats or Symbol use encodeString mode 1; all
	 * other fonts use mode 0 and then WinAnsiEncoding bytes.
	 */
	public void drawText(String t, int color, Matrix m, String fontRef, float fontSize) throws PDFException {
		saveState();

		setColor(color);

		writeString("BT\n");

		Matrix pageMatrix = new Matrix(this.transform);
		pageMatrix.preConcat(m);
		writeMatrixOperator(pageMatrix, TM_OPERATOR);

		// The font size goes through String.valueOf, not writeNumber, so it keeps full float
		// precision, e.g. "12.0".
		writeString("/" + fontRef + " " + String.valueOf(fontSize) + " Tf\n");

		if ("ZapfDingbats".equalsIgnoreCase(fontRef) || "Symbol".equalsIgnoreCase(fontRef)) {
			writeString(PdfValues.encodeString(t, 1));
		} else {
			String encodedText = PdfValues.encodeString(t, 0);
			writeBytes(FontEncoding.getEncoding("WinAnsiEncoding").encode(encodedText, false));
		}

		writeString(" Tj\n");

		writeString("ET\n");
		restoreState();
	}

	/**
	 * Writes a PDF name, a space and then op, ending the line.
	 */
	public void writeNamedOperator(String op, String name) {

		PdfName.writeName(this, name);
		writeString(" ");

		writeOperator(op, NEWLINE);
	}

	/**
	 * Appends the caller's bytes verbatim between the paint setup and the painting operator.
	 */
	public void drawBytes(byte text[], PDFPaint paint) {
		applyPaint(paint);
		writeBytes(text);
		writePaintOperator();
	}

	public void moveTo(float x, float y) {
		float v[] = new float[9];
		transform.getValues(v);
		float h = v[Matrix.MTRANS_Y];

		writeNumber(x, true);
		writeNumber(h - y, true);
		writeOperator("m", SPACE);
	}

	/**
	 * Paints the current path using the operator chosen by the paint's style, so a FILL paint
	 * fills even though the method is named strokePaint.
	 */
	public void strokePaint(PDFPaint paint) {
		applyPaint(paint);
		writePaintOperator();
	}

	/**
	 * Draws a single line from (x1,y1) to (x2,y2), and always ends with S whatever the paint style
	 * is.
	 */
	public void strokeRect(PDFPaint paint, float x1, float y1, float x2, float y2) {
		float v[] = new float[9];
		transform.getValues(v);
		float h = v[Matrix.MTRANS_Y];

		applyPaint(paint);

		// move to first endpoint
		writeNumber(x1, true);
		writeNumber(h - y1, true);
		writeOperator("m", SPACE);

		// line to second endpoint
		writeNumber(x2, true);
		writeNumber(h - y2, true);
		writeOperator("l", SPACE);

		// stroke path
		writeOperator("S", NEWLINE);
	}

	/**
	 * Draws a form without applying the page transform
	 */
	public void drawFormAbsolute(FormXObject f, PDFPaint paint, Matrix transform) {
		saveState();

		if (paint != null) {
			applyPaint(paint);
		}

		writeMatrixOperator(transform, CM_OPERATOR);

		writeString("/" + f.resourceName + " Do\n");

		restoreState();
	}

	/**
	 * Draws text without applying the page transform.
	 */
	public void drawTextAbsolute(String t, int color, Matrix m, String fontRef, float fontSize) throws PDFException {
		saveState();

		setColor(color);

		writeString("BT\n");

		writeMatrixOperator(m, TM_OPERATOR);

		writeString("/" + fontRef + " " + String.valueOf(fontSize) + " Tf\n");

		if ("ZapfDingbats".equalsIgnoreCase(fontRef) || "Symbol".equalsIgnoreCase(fontRef)) {
			writeString(PdfValues.encodeString(t, 1));
		} else {
			String encodedText = PdfValues.encodeString(t, 0);
			writeBytes(FontEncoding.getEncoding("WinAnsiEncoding").encode(encodedText, false));
		}

		writeString(" Tj\n");

		writeString("ET\n");
		restoreState();
	}

	/**
	 * Replaces the whole buffer with data; later writes append after it.
	 */
	@Override
	public void setData(byte data[]) throws PDFException {
		this.buffer = new GrowableByteBuffer(data);

		markModified();
	}

	/**
	 * Returns the Y translation that every coordinate flip subtracts from.
	 */
	public float getTranslateY() {
		float[] v = new float[9];
		transform.getValues(v);
		return v[Matrix.MTRANS_Y];
	}

	public void writeBytes(byte data[]) {
		buffer.append(data);
		markModified();
	}

	public PDFPage getPage() {
		return page;
	}

	public void writeByte(int b) {
		buffer.append((byte) b);
		markModified();
	}

	/**
	 * Resets the state to a very default value.
	 */
	public void resetGraphicsState() {
		// Q pops back to the state of the last q and q reopens it; paintStack is not touched, and
		// the default paint is diffed against currentPaint.
		writeString("Q q\n");
		applyPaint(new PDFPaint());
	}

	/**
	 * Copies the buffered bytes into a new buffer, so later writes to either stream don't reach
	 * the other; the copy has no parent.
	 */
	@Override
	public PdfObject shallowCopy() {
		ContentStreamWriter csw = new ContentStreamWriter(this, streamSource);
		csw.setParent(null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			buffer.writeTo(baos);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		csw.buffer = new GrowableByteBuffer(baos.toByteArray());
		csw.currentPaint = (currentPaint == null) ? null : new PDFPaint(currentPaint);
		return csw;
	}

	public void writeString(String s) {
		buffer.append(s.getBytes());
		markModified();
	}

	public void saveState() {
		writeBytes(SAVE_STATE);
		paintStack.push(currentPaint);
	}

	/**
	 * Returns the operators uncompressed, passing RESTORE_STATE to the buffer's toByteArray as in
	 * the deflated form.
	 */
	@Override
	public byte[] getBytes() throws PDFException {
		return buffer.toByteArray(RESTORE_STATE);
	}

	@Override
	public InputStream getInputStream() throws PDFException {
		return buffer.getInputStream(0);
	}

	/**
	 * Appends Q directly and pops the paint that the matching saveState pushed.
	 */
	public void restoreState() {
		buffer.append(RESTORE_STATE);
		currentPaint = paintStack.pop();
		markModified();
	}
}
