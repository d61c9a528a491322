/*
 * Generates the PDF normal appearance stream for a list-box field whose options are drawn one per
 * line. When the AP dictionary has no N entry, buildAppearanceStream creates a stream with a BBox
 * and the document's default resources. When N is an existing stream, the old /Tx marked-content
 * section is spliced out and fresh content put in its place. buildTextAppearance produces clipped
 * content with blue bars behind selected rows and the option text, with selected rows in white.
 * The cached picture and appearance cache are then cleared and a widget event is fired. Parsing
 * reads the AS state and rebuilds the stream straight away.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetList;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.ListFieldImpl;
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
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;
import com.solvalio.android.pdfViewer.fonts.encoding.FontTextEncoder;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class TextFieldAppearance extends WidgetAnnotation implements WidgetList {

	public TextFieldAppearance(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}

	@Override
	public boolean isCustomAppearance() {
		return false;
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter cs,
			ProcessOptions popts) throws PDFException {

		PdfDictionary annotDict = this.dictionary;
		// need to generate the AP stream
		PdfDictionary defaultResources = ((BaseFormField) getField()).getDocument().getDefaultResources();
		// Selections hold export values; they are later matched against export options, while the
		// text drawn comes from the display options.
		Vector selections = ((ListFieldImpl) getField()).getValues();

		if (annotDict != null) {
			PdfDictionary AP = (PdfDictionary) annotDict.getResolved("AP");
			if (AP == null) {
				AP = new PdfDictionary();
				annotDict.put("AP", AP);
			}
			PdfObject n = AP.getResolved("N");

			PdfArray rect = (PdfArray) annotDict.getResolved("Rect");

			TransformedRect trect = GeometryUtils.buildRotationTransformForRect(getRotation(),
					this.getRectangle());
			// Absolute values keep the extents positive when the rotated corner point has negative
			// coordinates.
			double width = Math.abs(trect.point.x);
			double height = Math.abs(trect.point.y);

			if (n == null) {

				PDFStream stream = new PDFStream();
				PdfArray box = new PdfArray();
				box.addElement(new PDFNumber(0.0)); // x
				box.addElement(new PDFNumber(0.0)); // y
				// With the origin at zero, the width and height also serve as the upper-right
				// corner that a PDF BBox expects.
				box.addElement(new PDFNumber(width)); // w
				box.addElement(new PDFNumber(height)); // h
				stream.put("BBox", box);

				if (defaultResources != null) {
					stream.put("Resources", defaultResources.shallowCopy());
				}
				stream.setData(buildTextAppearance(selections, width, height));
				AP.putRef("N", stream);
			} else if (n != null && n instanceof PDFStream) {
				// need to incorporate the drawing into the existing stream
				PDFStream stream = (PDFStream) n;
				byte[] bytes = stream.getBytes();
				String acroStream = new String(bytes, StandardCharsets.ISO_8859_1);

				mergeResources(stream, defaultResources);

				boolean hasTxPMCLabel = false;
				// "/Tx" marks where the field's marked content begins; without it the whole stream
				// is replaced by the new content.
				int index = acroStream.indexOf("/Tx");
				if (index >= 0) {
					hasTxPMCLabel = true;
				}

				int endIndex = acroStream.lastIndexOf("EMC");

				byte[] appearanceData;
				if (!hasTxPMCLabel) {
					appearanceData = buildTextAppearance(selections, width, height);
				} else {
					// For "q /Tx BMC ... EMC Q", leftPart is "q " and rightPart is " Q". The new
					// content carries its own /Tx BMC ... EMC, so a later rebuild can find and
					// splice it again.
					String leftPart = acroStream.substring(0, index);

					endIndex += 3; // skip past "EMC"
					String rightPart = acroStream.substring(endIndex,
							acroStream.length());
					ContentStreamBuilder csb = new ContentStreamBuilder();
					csb.append(leftPart.getBytes(StandardCharsets.ISO_8859_1));
					appearanceData = buildTextAppearance(selections, width, height);
					csb.append(appearanceData);
					csb.append(rightPart.getBytes(StandardCharsets.ISO_8859_1));
					appearanceData = csb.toByteArray();
				}

				stream.setData(appearanceData);
			}
		}
		// Clearing both caches makes the next draw render from the rewritten stream.
		drawingPicture = null;
		appearanceCache = null;
		fireWidgetEvent();
	}

	private byte[] buildTextAppearance(Vector selections, double width, double height) {
		FontMetrics currentFont = this.getCurrentFont();
		double leading = currentFont.getLeading();

		ContentStreamBuilder csb = new ContentStreamBuilder();
		// q/Q isolate the clip and colours, and the /Tx BMC ... EMC wrapper is what the splice in
		// buildAppearanceStream searches for.
		csb.append("/Tx BMC q ");

		// intersect with BBox
		csb.append("\n1 1 " + decimalFormat.format(width - 2) + " "
				+ decimalFormat.format(height - 2) + " re W n");

		// potential translation if cursor falls below this drawing area
		double verticalTranslation = 0.0D;

		// paint selections
		int[] visibleIndexes = this.getListField().indexesOf(selections);
		if (visibleIndexes != null && visibleIndexes.length >= 1) {
			// This scrolls so the first selected row stays visible. With first index 4, leading 12
			// and height 50, offset = 5·12 + 1 − 50 = 11, so the translation is 12 and that row's
			// bar sits at y = 50 − 60 − 1 + 12 = 1.
			double offset = (visibleIndexes[0] + 1) * leading + 1 - height;
			if (offset >= 0) {
				verticalTranslation = offset + 1;
			}
		}

		for (int i = 0; visibleIndexes != null && i < visibleIndexes.length; ++i) {
			// The same blue fill is set before every bar, since nothing else changes the colour in
			// between.
			csb.append("\n0.1922 0.4157 0.7725 rg");
			int offset = visibleIndexes[i] + 1;
			// Row k's bar spans one leading upward from height − (k+1)·leading − 1 + translation,
			// the same band its text baseline falls in.
			csb.append("\n1 "
					+ decimalFormat.format(height - offset * leading - 1
							+ verticalTranslation) + " "
					+ decimalFormat.format(width - 2) + " "
					+ decimalFormat.format(leading) + " re f");
		}

		// begin writing text
		csb.append("\nBT\n");
		String da = getDefaultAppearance();
		// Without a DA string, one is built from the field view's font name and size as a Tf
		// operator.
		if (da == null) {
			da = "/" + field.createFieldView().getFontName() + " "
					+ field.createFieldView().getFontSize() + " Tf";
		}
		csb.append(da);

		// The text matrix starts near the top, and each option moves down one leading before it is
		// shown. Option i's baseline is therefore height + baselineOffset − 2 + translation −
		// (i+1)·leading.
		csb.append("\n1 0 0 1 1 "
				+ decimalFormat.format(height + currentFont.getBaselineOffset() - 2
						+ verticalTranslation) + " Tm");

		// paint each option; selected options are painted white
		Vector options = this.getListField().getExportOptions();
		if (options != null && options.size() > 0) {
			for (int i = 0; i < options.size(); ++i) {
				String option = getListField().getDisplayOption(i);

				// Selected rows are drawn white on their blue bar, then black is restored for the
				// rows that follow.
				if (selections.contains(options.get(i))) {
					csb.append("\n1 g"); // white
					csb.append("\n0 " + decimalFormat.format(-leading) + " Td");
					// A null display text still advances the line, so later rows stay aligned with
					// their highlight bars.
					if (option != null) {
						csb.append("\n(");
						csb.append(PdfString.encode(
								FontTextEncoder.getInstance().encode(option, false),
								false, false));
						csb.append(") Tj");
					}
					csb.append("\n0 g"); // black
				} else {
					csb.append("\n0 " + decimalFormat.format(-leading) + " Td");
					if (option != null) {
						csb.append("\n(");
						csb.append(PdfString.encode(
								FontTextEncoder.getInstance().encode(option, false),
								false, false));
						csb.append(") Tj");
					}
				}
			}
		}

		csb.append("\nET ");
		csb.append("\nQ EMC");

		return csb.toByteArray();
	}
	
	public ListFieldImpl getListField(){
		return(ListFieldImpl)field;
	}

	@Override
	protected void parseSpecific(PdfDictionary dict, GraphicsState gstate,
			PageResources resources, Destinations destinations, float pageHeight) throws PDFException {
        // The AS name becomes the appearance state used when picking an appearance.
        PdfName APState = (PdfName) dict.getResolved("AS");
        if (APState != null) {
        	this.appearanceState = APState.getValue();
        }
        
        if (resources != null) {
            resources.ensureResources(null, false);
        }

        // Rebuilds immediately; the writer and options are passed as null because
        // buildAppearanceStream never reads them.
        buildAppearanceStream(null, null);
	}


}
