/*
 * Draws and rebuilds the on-page look of a combo box form field widget. executeAction picks the
 * text to show and, when the document has a JavaScript handler, runs the field script on a
 * background task first. It then calls updateAppearance, which writes the text into the
 * annotation's normal appearance stream and clears the cached drawings. drawContent paints the
 * stored appearance and adds a dropdown arrow, and updateLayout auto-sizes the font when the
 * field's font size is 0.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.ComboBoxFormField;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.ContentStreamBuilder;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.TransformedRect;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.GraphicsState2;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;
import com.solvalio.android.pdfViewer.fonts.encoding.FontTextEncoder;

import java.nio.charset.StandardCharsets;

public class ComboWidget extends WidgetAnnotation implements WidgetCombo {

	public ComboWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}

	/**
	 * The width is measured with a fresh GraphicsState2. halign 4 puts the text at the right edge,
	 * inset by 2, 0 centres it, and any other value gives a left inset of 2. y centres the text vertically: with
	 * h=20, ascent 8 and descent -2, y = (20-8-2)/2 = 5.
	 */
	private PointF textOrigin(String str, FontMetrics metrics, float w, float h, int halign) {
		float textWidth = (float)metrics.measureText(GeometryUtils.toStringOrEmpty(str).toCharArray());

		// x-coord
		float x = halign == 4 ? w - textWidth - 2 : halign == 0
				? (w - textWidth) / 2 : 2;

		// y-coord
		float y = (float) (h - metrics.getAscent() + metrics.getDescent()) / 2;

		return new PointF(x, y);
	}

	/**
	 * Wraps the text in a "/Tx BMC ... EMC" marked block so that updateAppearance can later find
	 * and replace it. The clip rectangle is inset by 1 on every side, so w=100, h=20 gives "1 1 98
	 * 18 re W n".
	 */
	private byte[] buildAppearanceStream(String contents, float w, float h) {
		ContentStreamBuilder sp = new ContentStreamBuilder();
		sp.append("/Tx BMC q ");
		sp.append("1 1 " + (w - 2) + " " + (h - 2) + " re W n");

		sp.append("\nBT\n");
		String daString = getDefaultAppearance();
		// With no default appearance string, the font name and size from the field view build a
		// "/Name size Tf" operator.
		daString = (daString != null) ? daString : "/" + field.createFieldView().getFontName() + " " + field.createFieldView().getFontSize() + " Tf";
		sp.append(daString);

		// Blank contents still produce an empty BT/ET block, so the clip and marked-content
		// wrapper stay in the stream.
		if (!GeometryUtils.isBlank(contents)) {
			PointF origin = textOrigin(contents, getCurrentFont(), w, h, getHorzTextAlign());
			sp.append("\n" + decimalFormat.format(origin.x) + " " + decimalFormat.format(origin.y) + " Td");
			sp.append("\n(");

			// The text is encoded for the font and then escaped as a PDF string literal, so it
			// fits between the parentheses.
			sp.append(PdfString.encode(FontTextEncoder.getInstance().encode(contents, false), false, false));
			sp.append(") Tj");
		}
		sp.append("\nET \nQ EMC");
		
		return sp.toBytes();
	}

	/**
	 * Applies the inverse-rotation transform to the canvas without restoring it. It then fills a
	 * right triangle in the bottom-right corner with legs h/3; for h=18 the corners are (w-6,h),
	 * (w,h) and (w,h-6).
	 */
	private void drawArrowIcon(Canvas canvas) {
		TransformedRect t = GeometryUtils.buildRotationTransformForRect(-getRotation(), getRectangle());

		float w = Math.abs(t.point.x);
		float h = Math.abs(t.point.y);

		canvas.concat(t.matrix);
		float aw = h / 3;

		Paint paint = new Paint();
		paint.setMaskFilter(null);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Path path = new Path();
		path.moveTo(w - aw, h);
		path.lineTo(w, h);
		path.lineTo(w, h - aw);
		path.close();
		canvas.drawPath(path, paint);
	}

	/**
	 * Creates /AP if it is absent. With no /N, it builds a new stream with BBox 0 0 w h and a copy
	 * of the default resources. Otherwise it rewrites only the text block of the existing stream.
	 */
	private void updateAppearance(String comboString) throws PDFException {
		PdfDictionary annotDict = this.dictionary;
		PdfDictionary res = ((BaseFormField) getField()).getDocument().getDefaultResources();
		if (annotDict != null) {
			PdfDictionary _ap = (PdfDictionary) annotDict.getResolved("AP");
			if (_ap == null) {
				_ap = new PdfDictionary();
				annotDict.put("AP", _ap);
			}

			PdfObject _n = _ap.getResolved("N");

			TransformedRect t = GeometryUtils.buildRotationTransformForRect(getRotation(), getRectangle());
			float w = Math.abs(t.point.x);
			float h = Math.abs(t.point.y);

			if (_n == null) {
				PDFStream n = new PDFStream();
				// Build the Bbox
				PdfArray bbox = new PdfArray();
				bbox.addElement(new PDFNumber(0d));
				bbox.addElement(new PDFNumber(0d));
				bbox.addElement(new PDFNumber(w));
				bbox.addElement(new PDFNumber(h));
				n.put("BBox", bbox);

				if (res != null) {
					n.put("Resources", res.shallowCopy());
				}
				n.setData(buildAppearanceStream(comboString, w, h));
				_ap.putRef("N", n);
			} else {
				if (_n != null && _n instanceof PDFStream) {
					PDFStream n = (PDFStream) _n;

					byte[] data = n.getBytes();
					String sdata = new String(data, StandardCharsets.ISO_8859_1);
					byte[] updatedData = null;
					// Default resources are merged into the existing stream so that the font named
					// in the default appearance can be resolved.
					mergeResources(n, res);

					// Replace the existing "/Tx BMC ... EMC" text block, keeping what surrounds it
					int txStart = sdata.indexOf("/Tx");

					int txStop = sdata.lastIndexOf("EMC") + 3;

					// When the stream has no /Tx marker, the whole stream is replaced rather than
					// spliced.
					if (txStart < 0) {
						updatedData = buildAppearanceStream(comboString, w, h);
					} else {
						String prefix = sdata.substring(0, txStart);
						String suffix = sdata.substring(txStop, sdata.length());
						ContentStreamBuilder bb = new ContentStreamBuilder();

						bb.append(prefix.getBytes(StandardCharsets.ISO_8859_1));
						bb.append(buildAppearanceStream(comboString, w, h));
						bb.append(suffix.getBytes(StandardCharsets.ISO_8859_1));

						updatedData = bb.toBytes();
					}
					n.setData(updatedData);
				}
			}
		}

		// Caches are cleared even when annotDict is null, so the next draw reads the stored
		// appearance again.
		appearanceCache = null;
		drawingPicture = null;
		invalidateAppearance();
	}

	@Override
	public void drawContent(Canvas canvas, boolean printMode) {
		super.drawContent(canvas, printMode);
		// The arrow is drawn after the base content so that it sits on top, and only when the
		// render hint asks for it.
		if (PDFRenderHints.isRenderDropdown()) {
			drawArrowIcon(canvas);
		}
	}

	@Override
	protected void buildAppearanceStream(final ContentStreamWriter csw, ProcessOptions options) throws PDFException {
		// A non-empty display value is shown in place of the raw value.
		String comboString = ((ComboBoxFormField) getField()).getValue();
		String comboDisplay = ((ComboBoxFormField) getField()).getDisplayValue(comboString);

		if (!GeometryUtils.isBlank(comboDisplay)) {
			comboString = comboDisplay;
		}

		// Runs the field script in the background, then rebuilds the appearance with its result
		AsyncTask<String, Void, String> updateAppearanceTask = new AsyncTask<String, Void, String>() {

			// The script runs off the UI thread, and onPostExecute applies its result on the UI
			// thread.
			@Override
			protected String doInBackground(String... params) {
				return formatValue(params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					updateAppearance(result);
				} catch (PDFException e) {
					e.printStackTrace();
				}
			}
		};

		// Without a JavaScript handler, the appearance is updated at once with the unscripted
		// text.
		if (getComboField().getDocument().getDocument().getJSHandler() != null) {
			try {
				updateAppearanceTask.execute(comboString);
			} catch (Exception e) {
			}
		} else {
			updateAppearance(comboString);
		}
	}
	
	@Override
	protected void parseSpecific(PdfDictionary n, GraphicsState gs, PageResources resources, Destinations dests, float pageHeight) throws PDFException {
		// Records the appearance state, if present, before resetting the page resources and
		// rebuilding the appearance.
		PdfName as = (PdfName) n.getResolved("AS");

		if (as != null) {
			appearanceState = as.getValue();
		}
		
		if (resources != null) {
			resources.ensureResources(null, false);
		}
		
		generateAppearance(null, false);
	}

	@Override
	public void applyChanges() throws PDFException {
		// A font size of 0 means auto-size, so the size must be fitted before the base layout
		// runs.
		if (((BaseFormField) getField()).createFieldView().getFontSize() == 0) {
			autoFitFontSize();
		}

		super.applyChanges();
	}

	/**
	 * Scales the font so the value spans the field width, then clamps it to between 4 and min(42,
	 * 0.62*height). For example, width 100, measured width 50 and scale 12 give 24, and height 30
	 * caps that at 18.6. A null value returns early and leaves the font unchanged.
	 */
	public void autoFitFontSize() {

		TransformedRect t = GeometryUtils.buildRotationTransformForRect(getRotation(), getRectangle());
		final double width = t.point.x;
		final double height = t.point.y;

		float maxFontHeight = 42;
		maxFontHeight = Math.min(maxFontHeight, (float) (FONT_SIZE_RATIO * height));

		String contents = getComboField().getValue();
		if (contents == null) {
			return;
		}

		// Compute the font size that makes the text fit the field width.
		FontMetrics fontMetrics = getCurrentFont();
		double strWidth = fontMetrics.measureText(contents.toCharArray());

		float bestFontSize = (float) (width / strWidth) * fontMetrics.getSize();
		bestFontSize = Math.max(4, bestFontSize);
		bestFontSize = Math.min(maxFontHeight, bestFontSize);

		setFont(fontMetrics.withSize(bestFontSize));
	}

	/**
	 * Casts the shared field, which assumes the widget was built for a ComboBoxFormField.
	 */
	public ComboBoxFormField getComboField() {
		return (ComboBoxFormField) field;
	}
}
