/*
 * Fills a template's blank form PDF with one document's saved values and saves the result as a new
 * PDF. writeToPdf loads the document and its template and stores the template's model fields in
 * the shared static map that getModelValue reads. For each page of the form PDF it draws every
 * entry of the document's page layout by control type: radio and checkbox X marks, stroke drawings
 * and signatures, wrapped notes, and formatted text. It then draws the personalization text and
 * logo of that page's template controls. Image attachments are collected by setImageResults into
 * an index-keyed map and laid out two across and three down on appended pages, with annotations
 * drawn by RenderStrokesForPDF and captions shortened by limitAttachmentName. The method is
 * synchronized, so calls never interleave their use of the static model-field map.
 */
package net.qualavik.naturalforms.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.VOStroke;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXPersonalization;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.mustachepdf.MustachePdfWriter;
import net.qualavik.naturalforms.util.DateUtil;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.ImageUtil;
import net.qualavik.naturalforms.util.StringUtil;

public class PdfWriter {

    /**
     * Per-field property maps from the template, keyed by field name and then by property name.
     * Each writeToPdf call replaces the whole map before anything reads it, so it holds only the
     * current template's fields while that call runs.
     */
    private static HashMap<String, HashMap<String, String>> modelFields = new HashMap<String, HashMap<String, String>>();

    /** Writes the document's PDF to the email folder; false when it could not be written. */
    public static synchronized boolean writeToPdf(Integer documentId, String filePath) {

        // The last page's media box size is kept after the page loop and becomes the size of every
        // appended attachment page.
        float pdfWidth = 0;
        float pdfHeight = 0;

        // Any exception inside this try ends in the catch at the bottom, and the method then
        // returns false without saving a copy.
        try {

            // Get the page layout from the document model
            NFXDocument nfxDocument  = NFXDocument.queryForId(documentId);
            long templateId = nfxDocument.getTemplateId();
            NFXTemplate nfxTemplate = NFXTemplate.queryForId(nfxDocument.getTemplateId());
            // This must happen before the personalization pass, because getModelValue reads this
            // static map.
            modelFields = nfxTemplate.getModelFields();

            // The blank form is the template's PDF, named by template id, in the form PDF folder;
            // the filled result is written to the email PDF folder by saveCopy at the end.
            String formPdf = FileUtil.getFormPdfPath() + "/" + templateId + ".pdf";
            PDFDocument pdf = new PDFDocument(formPdf, null);
            int pageCount = pdf.getPageCount();

            // Render the page layout in the PDF
            for (Integer page = 0; page < pageCount; page++) {
                float pdfPageWidth = NFXTemplate.getPage(page).getWidth();
                PDFPage pdfPage = pdf.getPage(page);
                PDFCanvas pdfCanvas = pdfPage.createCanvas();

                // Get the page width and height, and the scale factor of the PDF page compared to the template page.
                // We need this scale factor when adjusting the individual fields.
                pdfWidth = pdfPage.getMediaBox().width();
                pdfHeight = pdfPage.getMediaBox().height();
                // Template coordinates are divided by this factor to get PDF units. For example, a
                // 1224-wide template page over a 612-wide PDF page gives scale 2, so a control at
                // x 200 lands at 100.
                float scale = pdfPageWidth / pdfPage.getDisplayWidth();

                // Render the page layout in the PDF
                for (Iterator<String[]> pageLayoutIterator = NFXDocument.queryForId(documentId).getPageLayout(page).iterator(); pageLayoutIterator.hasNext(); ) {
                    String[] controlLayout = pageLayoutIterator.next();
                    // The position columns must be numeric strings; a value that cannot be parsed
                    // throws and aborts the whole write.
                    float x = Float.valueOf(controlLayout[1]) / scale;
                    float y = Float.valueOf(controlLayout[2]) / scale;

                    // Only Courier New and Times New Roman map to other standard families; any
                    // other or missing font name falls back to Helvetica.
                    String fontName = "HELVETICA";
                    if (controlLayout[7] != null && controlLayout[7].equalsIgnoreCase("Courier New")) {
                        fontName = "COURIER";
                    } else if (controlLayout[7] != null && controlLayout[7].equalsIgnoreCase("Times New Roman")) {
                        fontName = "TIMESROMAN";
                    }
                    // A missing size and a size of "0" both give the 12-point default.
                    float fontSize = 12;
                    if (controlLayout[8] != null && !controlLayout[8].equals("0")) {
                        fontSize = Float.valueOf(controlLayout[8]);
                    }
                    // Color.parseColor reads this default as #AARRGGBB, which gives opaque blue
                    // when no color column is set.
                    String textColor = "#FF0000FF";
                    if (controlLayout[9] != null) {
                        // The color is reduced to exactly one leading hash before parsing.
                        textColor = "#" + controlLayout[9].replace("#", ""); // the server may send "000000" or "#000000"
                    }
                    // A flag is on when its column holds "1". Italic overwrites bold, so the third
                    // check is what gives BOLDITALIC when both flags are set.
                    String fontStyle = "NORMAL";
                    if (controlLayout[10] != null && controlLayout[10].equalsIgnoreCase("1")) {
                        fontStyle = "BOLD";
                    }
                    if (controlLayout[11] != null && controlLayout[11].equalsIgnoreCase("1")) {
                        fontStyle = "ITALIC";
                    }
                    if (controlLayout[10] != null && controlLayout[10].equalsIgnoreCase("1") && controlLayout[11] != null && controlLayout[11].equalsIgnoreCase("1")) {
                        fontStyle = "BOLDITALIC";
                    }
                    // The family and style names built above must match the library's enum
                    // constants exactly, because valueOf throws for any other name.
                    PDFFontStandard textFont = new PDFFontStandard(PDFFontStandard.PDFFontFamily.valueOf(fontName), PDFFont.Style.valueOf(fontStyle), fontSize);
                    // A radio button with an empty value skips this branch and reaches the
                    // plain-text branch at the end, where it is handled as text with an empty
                    // value.
                    if (controlLayout[0].startsWith("RADIOBUTTON") && !controlLayout[5].equals("")) {
                        // For radio buttons sharing one field name: draw an X on the option that is selected
                        ArrayNode pageLayoutOptionsJA = NaturalFormsApplication.objectMapper.createArrayNode();

                        // Get the options and input rectangle for this radio button
                        for (int pageIndex = 0; pageIndex < nfxTemplate.getTemplatePages().size(); pageIndex++) {
                            NFXTemplate.Page pageLayout = NFXTemplate.getPage(pageIndex);
                            for (int controlIndex = 0; controlIndex < pageLayout.getControls().size(); controlIndex++) {
                                NFXTemplate.Control pageControl = pageLayout.getControls().get(controlIndex);
                                if (controlLayout[6].equalsIgnoreCase(pageControl.getPageControlLayout().getFieldName())) {
                                    // Take the options from the radio button that is not linked
                                    if (!pageControl.getPageControlLayout().getIsLinked()) {
                                        pageLayoutOptionsJA = pageControl.getPageControlLayout().getOptionsJA();
                                    }
                                }
                            }
                        }

                        // Draw "X" thru the selected radio button
                        for (int i = 0; i < pageLayoutOptionsJA.size(); i++) {
                            try {
                                JsonNode option = pageLayoutOptionsJA.get(i);
                                if (option.get("value").textValue().equals(controlLayout[5])) {
                                    JsonNode inputRect = option.get("inputRect");
                                    // The X is placed 1/2.5 of the way across and 1/1.5 of the way
                                    // down the option box. For example, inputRect x 100 and width
                                    // 20 at scale 2 gives 50 + 4 = 54.
                                    pdfCanvas.drawText("X", Color.parseColor(textColor), (float) (inputRect.get("x").doubleValue() / scale + inputRect.get("width").doubleValue() / scale / 2.5), (float) (inputRect.get("y").doubleValue() / scale + inputRect.get("height").doubleValue() / scale / 1.5), textFont);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (controlLayout[0].equals("CHECKBOX")) {
                        // Only the exact string "true" counts as checked.
                        if (controlLayout[5].equals("true")) {
                            // Add the OnText value
                            pdfCanvas.drawText("X", Color.parseColor(textColor), x + (Float.valueOf(controlLayout[3]) / scale) / 2.8f, y + (Float.valueOf(controlLayout[4]) / scale) / 1.5f, textFont);
                        } else {
                            // Add the OffText value: empty text
                            pdfCanvas.drawText("", Color.parseColor(textColor), x + (Float.valueOf(controlLayout[3]) / scale) / 2.8f, y + (Float.valueOf(controlLayout[4]) / scale) / 1.5f, textFont);
                        }
                    } else if (controlLayout[0].equals("GRAPHICS")) {
                        // Draw the drawing lines
                        List<VOStroke> drawingVOStrokes = NFXValue.getValueStrokesList(documentId, controlLayout[6]);

                        PDFPaint pdfPaint = new PDFPaint();
                        RenderStrokesForPDF(drawingVOStrokes, x, y, pdfPaint, pdfCanvas, pdfPage, scale * 4.0f, 7.0f);

                    } else if (controlLayout[0].equals("SIGNATURE")) {

                        // Draw the signature strokes, resized to the field
                        PDFPaint pdfPaint = new PDFPaint();

                        List<VOStroke> signatureVOStrokes = NFXValue.getValueStrokesList(documentId, controlLayout[6]);

                        // These columns are parsed with Integer.valueOf, so signature widths and
                        // heights must be whole numbers, unlike the Float parsing used elsewhere.
                        Float templateFieldWidth = Integer.valueOf(controlLayout[3]) / scale;
                        Float templateFieldHeight = Integer.valueOf(controlLayout[4]) / scale;

                        // After resizing to the field's PDF size the strokes are already in PDF
                        // units, so they are drawn at factor 1 with widths divided by 5.
                        signatureVOStrokes = StrokeRenderer.getResizedSignatureStrokes(signatureVOStrokes, templateFieldWidth, templateFieldHeight);

                        RenderStrokesForPDF(signatureVOStrokes, x, y, pdfPaint, pdfCanvas, pdfPage, 1f, 5f);

                    } else if (controlLayout[0].equals("EFORM_NOTES")) {

                        // drawText only draws one line at a time, so the text is wrapped into lines first
                        // and each line is drawn below the previous one

                        int noteHeight = (int) (Float.valueOf(controlLayout[4]) / scale);
                        // Line height is the font's ascent plus descent, and maxLines is how many
                        // such lines fit in the field height; a 60-unit field with 14-unit lines
                        // allows 4.
                        Paint.FontMetrics fm = textFont.getTextPaint().getFontMetrics();
                        float lineHeight = Math.abs(fm.ascent) + Math.abs(fm.descent);
                        int maxLines = (int)(noteHeight / lineHeight);

                        // Stored "<br />" marks become real line breaks before the text is split.
                        String stringToPrint = controlLayout[5].replaceAll("<br />", "\n");
                        String[] lines = stringToPrint.split("\n");

                        float rectWidth = Float.valueOf(controlLayout[3]) / scale;

                        Vector<String> v = new Vector<String>();
                        // Wrapping measures ever longer prefixes of each line. When a prefix
                        // reaches the field width, the cut moves back three characters but keeps
                        // at least one, that piece is queued, and scanning restarts on the rest of
                        // the line. The remainder is queued as the last piece, and empty lines are
                        // dropped.
                        for (int i = 0; i < lines.length; i++) {
                            for (int j = 0; j < lines[i].length(); j++) {
                                float lineWidth = textFont.getTextPaint().measureText(lines[i].substring(0, j+1));

                                if (lineWidth >= rectWidth) {
                                    // Break the line and continue with the rest
                                    String initialSubstring = lines[i];
                                    j = Math.max(j - 3, 1);
                                    v.add(initialSubstring.substring(0, j));
                                    lines[i] = lines[i].substring(j);
                                    j = 0;
                                }

                            }
                            if (lines[i].length() > 0) {
                                v.add(lines[i]);
                            }
                        }

                        Iterator<String> itr = v.iterator();
                        float xText = 0;
                        // Lines start at the field's top y and move down by lineHeight each; each
                        // line's text is drawn 13 units below the running y.
                        float yText = y;

                        int maxCount = 0;
                        // At most maxLines lines are drawn; any extra lines only trigger the
                        // overflow marker below.
                        while (itr.hasNext() && maxCount < maxLines) {
                            String line = itr.next();

                            float textWidth = textFont.getTextPaint().measureText(line);

                            // Align the text as set in the database
                            if (controlLayout[13] != null && controlLayout[13].equalsIgnoreCase("CENTER")) {
                                if (rectWidth > textWidth) {
                                    xText = (rectWidth - textWidth) / 2;
                                } else {
                                    xText = 3;
                                }

                            } else if (controlLayout[13] != null && controlLayout[13].equalsIgnoreCase("RIGHT")) {
                                if (rectWidth > textWidth) {
                                    xText = rectWidth - textWidth;
                                } else {
                                    xText = 3;
                                }
                            } else {
                                xText = 3;
                            }

                            pdfCanvas.drawText(line, Color.parseColor(textColor), x + xText, yText + 13, textFont);

                            // Handle underline if correctly set in the database
                            if (controlLayout[12] != null && controlLayout[12].equalsIgnoreCase("1")) {
                                PDFPaint pdfPaint = new PDFPaint();
                                pdfPaint.setStrokeWidth(0.25f);
                                pdfPaint.setStrokeColor(Color.parseColor(textColor));
                                pdfCanvas.drawLine(x + xText, yText + 13, x + xText + textWidth, yText + 13, pdfPaint);

                            }

                            yText = yText + lineHeight;

                            maxCount++;
                        }

                        // If there were too many lines, draw the ">>" in blue
                        PDFFontStandard overflowFont = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 10);
                        // The ">>" marker sits on the bottom edge of the field, 10 units in from
                        // its right edge, in its own 10-point Helvetica.
                        if (v.size() > maxLines) {
                            pdfCanvas.drawText(">>", Color.BLUE, x + Float.valueOf(controlLayout[3]) / scale - 10, y + Float.valueOf(controlLayout[4]) / scale, overflowFont);
                        }

                    } else {
                        // A null or empty value becomes "", so the string calls below get a
                        // non-null value.
                        String str = controlLayout[5];
                        int strLength = 0;
                        if (str != null && !str.equalsIgnoreCase("")) {
                            strLength = controlLayout[5].length();
                        } else {
                            str = "";
                        }

                        float maxWidth = Float.valueOf(controlLayout[3]) / scale;
                        // Text may use only two thirds of the field height, and the underline is
                        // drawn at that depth.
                        float maxHeight = Float.valueOf(controlLayout[4]) / scale / 1.5f;
                        // Only these two types turn stored "<br />" marks into line breaks.
                        if (controlLayout[0].equals("MULTILINETEXT") || controlLayout[0].equals("LABEL")) {

                            // Allow line breaks for MULTILINETEXT and LABEL as
                            // detect it by the "\n" symbol
                            str = str.replaceAll("<br />", "\n");
                        }
                        // For "Number" fields, column 14 is a DecimalFormat pattern; for example,
                        // "#,##0.00" turns "1234.5" into "1,234.50" in an English default locale.
                        // A non-numeric value skips the whole control through continue, so nothing
                        // is drawn for it.
                        if (controlLayout[15] != null && !controlLayout[15].equals("") && controlLayout[15].equals("Number") && controlLayout[14] != null && !str.equals("")) {
                            // Format number
                            if (StringUtil.isNumeric(str)) {
                                DecimalFormat decimalFormat = new DecimalFormat(controlLayout[14]);
                                double value = Double.valueOf(str);
                                str = decimalFormat.format(value);
                                strLength = str.length();
                            } else {
                                // Skip
                                continue;
                            }
                        }
                        // Column 14 must hold two comma-separated outcomes, such as "Yes,No".
                        // Without a comma, the exception goes to the outer catch and the method
                        // returns false.
                        if (controlLayout[15] != null && !controlLayout[15].equals("") && controlLayout[15].equals("Boolean") && !str.equals("") && controlLayout[14].length() > 0) {
                            String[] outcomes = controlLayout[14].split(",");
                            String yesOutcome = outcomes[0];
                            String noOutcome = outcomes[1];
                            // Stored "true" or "false" becomes the first or second outcome. A
                            // value that already equals an outcome stays as it is, and any other
                            // value is drawn unchanged.
                            if (str.equals("true")) {
                                str = yesOutcome;
                            } else if (str.equals("false")) {
                                str = noOutcome;
                            } else if (str.equals(yesOutcome)) {
                                str = yesOutcome;
                            } else if (str.equals(noOutcome)) {
                                str = noOutcome;
                            }
                        }
                        // For "DateTime" fields, column 14 is the output pattern. With "HH:mm",
                        // only values DateUtil recognizes as 12-hour times are converted; with
                        // other patterns, only values it accepts as dates are. Anything else is
                        // drawn as stored.
                        if (controlLayout[15] != null && !controlLayout[15].equals("") && controlLayout[15].equals("DateTime") && !str.equals("") && controlLayout[14].length() > 0) {
                            String format = controlLayout[14];
                            if (format.equalsIgnoreCase("HH:mm")) {
                                if (DateUtil.isTime12HoursFormat(str)) {
                                    str = DateUtil.formatTime(str, format);
                                }
                            } else {
                                if (DateUtil.isValidDate(str)) {
                                    str = DateUtil.formatDate(str, format);
                                }
                            }
                        }
                        // Truncation stops at the first prefix that reaches the field width and
                        // keeps that prefix minus its last four characters, plus "...". If the
                        // 20th character reaches the width, 16 characters and "..." remain.
                        if (controlLayout[15] != null && !controlLayout[15].equals("") && (controlLayout[15].equals("String") || controlLayout[15].equals("Number"))) {

                            // Make sure that it is not too wide for the text field (chop it off if necessary)
                            for (int i = 0; i < str.length(); i++) {
                                float textWidth = textFont.getTextPaint().measureText(str.substring(0, i+1));
                                if (textWidth >= maxWidth) {
                                    str = str.substring(0, i-3) + "...";
                                    break;
                                }
                            }
                        }

                        // Align the text as set in the database
                        float xText = 0;
                        // The width is measured over the whole value, so all lines of a multi-line
                        // value share one alignment offset.
                        float textWidth = textFont.getTextPaint().measureText(str);
                        if (controlLayout[13] != null && controlLayout[13].equalsIgnoreCase("CENTER")) {
                            if (maxWidth > textWidth) {
                                xText = (maxWidth - textWidth) / 2;
                            } else {
                                xText = 3;
                            }
                        } else if (controlLayout[13] != null && controlLayout[13].equalsIgnoreCase("RIGHT")) {
                            if (maxWidth > textWidth) {
                                xText = maxWidth - textWidth;
                            } else {
                                xText = 3;
                            }
                        } else {
                            xText = 3;
                        }

                        // Baseline of the first line
                        float lineY = textFont.getSize() + textFont.getFontMetrics().descent;

                        float yText = y + lineY;

                        for (String line: str.split("\n")) {
                            pdfCanvas.drawText(line, Color.parseColor(textColor), x + xText, yText, textFont);

                            // Stop once the text overflows the text field
                            if (yText > y + maxHeight) {
                                break;
                            }
                            yText += textFont.getSize();
                        }

                        // Handle underline
                        if (controlLayout[12] != null && controlLayout[12].equalsIgnoreCase("1")) {
                            PDFPaint pdfPaint = new PDFPaint();
                            pdfPaint.setStrokeWidth(0.25f);
                            pdfPaint.setStrokeColor(Color.parseColor(textColor));
                            pdfCanvas.drawLine(x + xText, y + maxHeight, x + xText + textWidth, y + maxHeight, pdfPaint);
                        }
                    }

                    // Paint for a red box; no longer drawn
                    PDFPaint paint = new PDFPaint();
                    paint.setStyle(PDFPaint.Style.STROKE);
                    paint.setStrokeWidth(1);
                    paint.setStrokeColor(Color.RED);
                }

                // Render the personalization values of the template controls on this page
                NFXPersonalization personalizationValues;
                // If the personalization values cannot be loaded, the error is printed and this
                // page's personalization pass draws nothing; the layout already drawn is kept.
                try {
                    personalizationValues = NFXPersonalization.getPersonalizationValues();
                } catch (Exception e) {
                    e.printStackTrace();
                    personalizationValues = null;
                }
                // A template control's model-field default value can be a mustache template, which
                // is rendered and drawn on top of the document's values.
                for (NFXTemplate.Control control : NFXTemplate.getPage(page).getControls()) {
                    float controlX = control.getPageControlLayout().getX() / scale;
                    float controlY = control.getPageControlLayout().getY() / scale;

                    String controlFontName = control.getPageControlLayout().getFontName();
                    String fontFamily = "HELVETICA";
                    if (controlFontName != null && controlFontName.equalsIgnoreCase("Courier New")) {
                        fontFamily = "COURIER";
                    } else if (controlFontName != null && controlFontName.equalsIgnoreCase("Times New Roman")) {
                        fontFamily = "TIMESROMAN";
                    }
                    float controlFontSize = control.getPageControlLayout().getFontSize();
                    // Template controls default to 8 points, not the 12 used for layout entries.
                    if (controlFontSize == 0) {
                        controlFontSize = 8;
                    }
                    String controlColor = control.getPageControlLayout().getColor();
                    if (controlColor == null || controlColor.length() == 0) {
                        controlColor = "#FF0000FF";
                    }
                    boolean isBold = control.getPageControlLayout().getIsBold();
                    boolean isItalic = control.getPageControlLayout().getIsItalic();
                    String controlFontStyle = "NORMAL";
                    if (isBold) {
                        controlFontStyle = "BOLD";
                    }
                    if (isItalic) {
                        controlFontStyle = "ITALIC";
                    }
                    if (isBold && isItalic) {
                        controlFontStyle = "BOLDITALIC";
                    }
                    PDFFontStandard controlFont = new PDFFontStandard(PDFFontStandard.PDFFontFamily.valueOf(fontFamily), PDFFont.Style.valueOf(controlFontStyle), controlFontSize);
                    float controlWidth = control.getPageControlLayout().getWidth() / scale;
                    // A field name missing from the model fields yields "", which renders as no
                    // text.
                    String modelValue = getModelValue(control.getPageControlLayout().getFieldName(), "defaultValue");
                    String personalizedText = "";
                    if (personalizationValues != null) {
                        // The logo placeholder is drawn as an image below instead of as text. Any
                        // other value has text matching "company." removed before
                        // MustachePdfWriter renders it. Square brackets are then stripped from the
                        // result, and the HTML entities for the apostrophe and the double quote
                        // are turned back into those characters.
                        if (!modelValue.equalsIgnoreCase("{{company.logo}}")) {
                            personalizedText = MustachePdfWriter.mustacheWriteToPdf(modelValue.replaceAll("company.", ""))
                                    .replaceAll("\\[", "").replaceAll("\\]", "")
                                    .replaceAll("&#39;", "'").replaceAll("&quot;", "\"");
                        }
                        String[] textLines = personalizedText.split("\n");
                        Paint.FontMetrics controlFm = controlFont.getTextPaint().getFontMetrics();
                        float controlLineHeight = Math.abs(controlFm.ascent) + Math.abs(controlFm.descent);
                        float maxTextWidth = controlWidth;

                        // Cut off lines that are too wide with "..."
                        Vector<String> controlLines = new Vector<String>();
                        // A line that reaches the control width is cut to the characters before
                        // the last four of the measured prefix, plus "...". Empty lines are
                        // dropped.
                        for (int i = 0; i < textLines.length; i++) {
                            for (int j = 0; j < textLines[i].length(); j++) {
                                if (controlFont.getTextPaint().measureText(textLines[i].substring(0, j + 1)) >= maxTextWidth) {
                                    String initialSubstring = textLines[i];
                                    if (j >= initialSubstring.substring(0, j - 3).length()) {
                                        textLines[i] = textLines[i].substring(0, j - 3) + "...";
                                    } else {
                                        textLines[i] = textLines[i].substring(j - 3);
                                    }
                                    j = 0;
                                }
                            }
                            if (textLines[i].length() > 0) {
                                controlLines.add(textLines[i]);
                            }
                        }

                        Iterator<String> lineIterator = controlLines.iterator();
                        // Lines start at the control's top y, with each baseline 4.5 below the
                        // running y, and move down by ascent plus descent. At most 15 lines are
                        // drawn, and the rest are ignored.
                        float yText = controlY;
                        int lineCount = 0;
                        while (lineIterator.hasNext()) {
                            String line = lineIterator.next();
                            if (lineCount < 15) {
                                float xText = 3;
                                float textWidth = controlFont.getTextPaint().measureText(line);
                                String alignment = control.getPageControlLayout().getAlignment();
                                // The inset stays at 3 unless the line is narrower than the
                                // control.
                                if (alignment.equalsIgnoreCase("CENTER")) {
                                    if (controlWidth > textWidth) {
                                        xText = (controlWidth - textWidth) / 2;
                                    }
                                } else if (alignment.equalsIgnoreCase("RIGHT") && controlWidth > textWidth) {
                                    xText = controlWidth - textWidth;
                                }
                                int parsedColor = Color.parseColor(controlColor);
                                float lineX = xText + controlX;
                                float lineY = (float) (yText + 4.5);
                                pdfCanvas.drawText(line, parsedColor, lineX, lineY, controlFont);
                                // For template controls the underline lies on each drawn line's
                                // baseline.
                                if (control.getPageControlLayout().getIsUnderline()) {
                                    PDFPaint pdfPaint = new PDFPaint();
                                    pdfPaint.setStrokeWidth(0.25f);
                                    pdfPaint.setStrokeColor(Color.parseColor(controlColor));
                                    pdfCanvas.drawLine(lineX, lineY, lineX + textWidth, lineY, pdfPaint);
                                }
                                yText += controlLineHeight;
                                lineCount++;
                            }
                        }

                        // Draw the company logo, scaled to fit within 170 x 76
                        if (modelValue.equalsIgnoreCase("{{company.logo}}")
                                && personalizationValues.getLogo() != null && !personalizationValues.getLogo().equals("")) {
                            // The logo is stored as Base64 image bytes. The smaller of the two
                            // ratios keeps its aspect within 170 by 76: a 340 by 100 logo gets
                            // min(0.5, 0.76) = 0.5 and is drawn 170 by 50, with its top-left
                            // corner at the control position.
                            byte[] logoBytes = Base64.decode(personalizationValues.getLogo(), Base64.DEFAULT);
                            Bitmap logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
                            float logoWidth = personalizationValues.getLogoWidth();
                            float logoHeight = personalizationValues.getLogoHeight();
                            float logoScale = Math.min(170 / logoWidth, 76 / logoHeight);
                            pdfCanvas.drawBitmap(ImageUtil.getResizedBitmap(logo, Math.round(logoWidth * logoScale), Math.round(logoHeight * logoScale)), (int) controlX, (int) controlY, new ImageParam());
                        }
                    }
                }
            }

            // Keys are insertion indexes 0, 1, 2 and so on, assigned by setImageResults; each
            // value is the four-string record built there.
            HashMap<Integer, String[]> imageResults = new HashMap<Integer, String[]>();

            // Get image attachments for arranging in a grid of 2 horizontal icons wide by 3 vertical icons wide for each page
            try {

                // Template-declared attachments come first and are looked up on the document by
                // name; the document's unnamed attachments follow. A failure here is printed, and
                // whatever was collected so far is still laid out.
                ArrayNode nfxTemplateAttachmentsJA = nfxTemplate.getAttachmentsJA();
                for (int i= 0; i < nfxTemplateAttachmentsJA.size(); i++) {
                    JsonNode attachment = nfxTemplateAttachmentsJA.get(i);

                    String attachmentName = attachment.get("name").textValue();
                    NFXDocumentAttachment nfxAttachment = nfxDocument.getNamedAttachment(attachmentName);
                    imageResults = setImageResults(nfxAttachment, imageResults);
                }

                // Add the user-added attachments
                if (nfxDocument.getDocumentAttachments() != null) {
                    Iterator<NFXDocumentAttachment> documentAttachmentsIterator = nfxDocument.getDocumentAttachments().iterator();
                    while (documentAttachmentsIterator.hasNext()) {
                        NFXDocumentAttachment nfxAttachment = documentAttachmentsIterator.next();
                        // Named attachments are skipped here because the template list already
                        // added them.
                        if (!nfxAttachment.isNamed()) {
                            imageResults = setImageResults(nfxAttachment, imageResults);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Create a new page for the images if there were any
            if (imageResults.size() > 0) {

                PDFPaint pdfPaint = new PDFPaint();
                // Attachment pages take the size of the form's last page.
                PDFPage newPage = pdf.appendNewPage(pdfWidth, pdfHeight);
                PDFCanvas newDocCanvas = newPage.createCanvas();
                int imageBorder = 10;
                int imageHorizontalCount = 2;
                int imageVerticalCount = 3;
                float smallFactor = 1.1f;
                int fontSize = 15;
                int paddingLabelSpace = 4;
                int height = fontSize + paddingLabelSpace;
                // Each cell is half the page wide and one third of it high, less twice the border.
                // The picture takes 1/1.1 of the cell and leaves room for a caption line. On a 612
                // by 792 page this gives 286 by 244 cells and 260 by 202 pictures.
                int divX = (int) (pdfWidth / imageHorizontalCount - imageBorder * 2);
                int divY = (int) (pdfHeight / imageVerticalCount - imageBorder * 2);
                int pictureWidth = (int) (divX / smallFactor);
                int pictureHeight = (int) (divY / smallFactor) - height;
                int startX = imageBorder;
                int startY = imageBorder;
                int start = 0;

                NFXDocumentAttachment nfxAttachment = null;
                // start advances with every entry, whether or not it is drawn.
                for (Iterator<Integer> iterator = imageResults.keySet().iterator(); iterator.hasNext(); start++) {
                    Integer key = iterator.next();
                    String filename = imageResults.get(key)[3];  // [3] is reference URL
                    String imageFileName = ImageUtil.getJpegFileName(imageResults.get(key)[0]);

                    // An entry without a usable JPEG file name is skipped and takes no grid cell.
                    if (imageFileName != null && imageFileName.length() > 1) {

                        // Move to the next row
                        if ((divX + startX) > pdfWidth) {
                            startY = startY + divY;
                            startX = imageBorder;
                        }

                        // Create a new page if necessary
                        if ((divY + startY) > pdfHeight) {

                            newPage = pdf.appendNewPage(pdfWidth, pdfHeight);
                            newDocCanvas = newPage.createCanvas();

                            startY = imageBorder;
                        }

                        // The source and JPEG pixel sizes are read so the annotation strokes can
                        // be mapped onto the fitted bitmap.
                        int[] originalBitmapSize = ImageUtil.getBitmapSize(filename);
                        int[] jpegBitmapSize = ImageUtil.getBitmapSize(imageFileName);

                        Bitmap bitmap;
                        // The bitmap is fitted into the picture box and then centered inside it
                        // when drawn.
                        bitmap = ImageUtil.getFittedBitmap(imageFileName, pictureWidth, pictureHeight);

                        // Draw the annotation strokes on the image and caption if applicable
                        int attachmentId = Integer.valueOf(imageResults.get(start)[1]);
                        nfxAttachment = NFXDocumentAttachment.queryForId(attachmentId);
                        List<VOStroke> voAnnotationStrokes = nfxAttachment.getAnnotationStrokesList();
                        if (voAnnotationStrokes != null) {
                            // Resize the strokes, so that they are as large as the backgound image
                            voAnnotationStrokes = StrokeRenderer.getResizedStrokes(voAnnotationStrokes, (float) originalBitmapSize[0] / bitmap.getWidth());
                        }

                        // ratioX is passed as the thinness argument, so stroke widths shrink by
                        // the JPEG-to-drawn width ratio. Positions are drawn at factor 1 from the
                        // image's top-left corner.
                        float ratioX = (float) jpegBitmapSize[0] / bitmap.getWidth();
                        newDocCanvas.drawBitmap(bitmap, ((pictureWidth - bitmap.getWidth()) / 2) + startX, ((pictureHeight - bitmap.getHeight()) / 2) + startY, new ImageParam());

                        // Note: x is relative to the image left, y is relative to the top of the image
                        if (voAnnotationStrokes != null) {
                            RenderStrokesForPDF(voAnnotationStrokes, ((pictureWidth - bitmap.getWidth()) / 2) + startX, ((pictureHeight - bitmap.getHeight()) / 2) + startY, pdfPaint, newDocCanvas, newPage, 1.0f, ratioX);
                        }

                        // Add the photo name below the photo
                        PDFFontStandard normal = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, fontSize);
                        String photoName = imageResults.get(start)[2];  // [2] = name
                        // Captions use 15-point Helvetica and are shortened in the middle to fit
                        // the picture width. They are then centered in the cell width, measured
                        // from startX - imageBorder; a 186-wide caption in a 286 cell starts 50
                        // in.
                        photoName = limitAttachmentName(photoName, pictureWidth, normal);

                        float stringWidth = normal.getTextPaint().measureText(photoName);
                        int numPixels = 0;
                        if (divX > stringWidth) {
                            numPixels = (int) ((divX - stringWidth) / 2);
                        }
                        newDocCanvas.drawText(photoName, Color.BLACK,  startX - imageBorder + numPixels, startY + pictureHeight + fontSize, normal);

                        // Go to the next photo
                        startX = startX + divX;
                        // When the JPEG file name differs from the source path, the JPEG file is
                        // deleted after drawing; when they match, the file is kept.
                        if (!imageFileName.equals(imageResults.get(start)[0])) {
                            File file = new File(imageFileName);
                            file.delete();
                        }
                    }
                }
            }

            // Save the PDF
            pdf.saveCopy(FileUtil.getEmailPdfPath() + "/" + filePath);
            // This point is reached only if saveCopy and every earlier step finished without
            // throwing.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds one record for an image attachment that has a reference URL, keyed by the current map
     * size so that keys stay 0..n-1 in insertion order. Null and non-image attachments leave the
     * map unchanged, and the same map is returned.
     */
    private static HashMap<Integer, String[]> setImageResults(NFXDocumentAttachment nfxAttachment, HashMap<Integer, String[]> imageResults) {
        /* [0] = physical filename or URL
         * [1] = attachment ID
         * [2] = name
         * [3] = reference URL
         */

        if (nfxAttachment != null && nfxAttachment.getMimeType().startsWith("image/") && nfxAttachment.getReferenceURL() != null) {

            String[] imageInfo = new String[4];

            // Use the local submit file if it exists, otherwise the reference URL
            String attachmentFilePath = NFXDocumentAttachment.getSubmitFileName(nfxAttachment.getReferenceURL(), nfxAttachment.getInstanceData());
            // The local submit file is used when its path exists on disk. Otherwise, or when no
            // path is known, the reference URL is stored, so entries [0] and [3] can be equal.
            if (attachmentFilePath != null) {
                if (!new File(attachmentFilePath).exists()) {
                    attachmentFilePath = nfxAttachment.getReferenceURL();
                }
            } else {
                attachmentFilePath = nfxAttachment.getReferenceURL();
            }
            imageInfo[0] = attachmentFilePath;
            imageInfo[1] = nfxAttachment.getAttachmentId().toString();
            imageInfo[2] = nfxAttachment.getName();
            imageInfo[3] = nfxAttachment.getReferenceURL();

            imageResults.put(imageResults.size(), imageInfo);
        }

        return imageResults;
    }

    // Shortens the name by cutting out its middle until it fits the given width
    private static String limitAttachmentName(String name, int pictureWidth, PDFFontStandard normal) {
        // For example, a name "abcdefghij" that is too wide is tried as "abcd....ghij", then
        // "abc....hij", and so on, so each end keeps fewer than half the characters. If even n = 0
        // is too wide, the loop ends and returns "...." alone.
        int n = name.length() / 2;
        String result = name;
        float stringWidth = normal.getTextPaint().measureText(result);

        while (stringWidth > pictureWidth && n > 0) {
            n--;
            result = name.substring(0, n) + "...." + name.substring(name.length() - n);
            stringWidth = normal.getTextPaint().measureText(result);
        }

        return result;
    }

    /**
     * Returns a field's named property from the map set by writeToPdf, or "" when the field is
     * unknown. For a known field without that property, HashMap.get returns null.
     */
    private static String getModelValue(String fieldName, String overrideName) {
        if (modelFields.containsKey(fieldName)) {
            HashMap<String, String> propertyMap = modelFields.get(fieldName);
            return propertyMap.get(overrideName);
        } else {
            return "";
        }
    }

    /**
     * Point coordinates on both axes are divided by scalingX and shifted by the offset, and stroke
     * widths are divided by thinness. Each stroke is its own path drawn with the shared paint
     * after its color and width are set, so the paint keeps the last stroke's settings.
     */
    private static void RenderStrokesForPDF(List<VOStroke> strokes, float offsetX, float offsetY, PDFPaint pdfPaint, PDFCanvas pdfCanvas, PDFPage pdfPage, float scalingX, float thinness) {
        // Render each stroke
        for (VOStroke stroke : strokes) {
            pdfPaint.setStrokeColor(stroke.getColor());
            PDFPath p = new PDFPath(pdfPage);

            // Render each point along thus stroke
            float lastX;
            float lastY;
            List<VOPoint> strokePoints = stroke.getPoints();
            // A stroke with no points draws nothing.
            if (strokePoints.size() > 0) {
                int pointCount = strokePoints.size();
                lastX = (strokePoints.get(0).getX() / scalingX) + offsetX;
                lastY = (strokePoints.get(0).getY() / scalingX) + offsetY;
                float endX = (strokePoints.get(pointCount - 1).getX() / scalingX) + offsetX;
                float endY = (strokePoints.get(pointCount - 1).getY() / scalingX) + offsetY;
                pdfPaint.setStrokeWidth(stroke.getWidth() / thinness);

                // When the first and last points coincide, the stroke is drawn as a 0.5-radius
                // circle at that spot; this also applies to any stroke that ends where it started.
                if (lastX == endX && lastY == endY) {
                    // Draw a blob at this location if just a touch (handles degenerate edge case)
                    p.addCircle(lastX, lastY, 0.5f);
                } else {
                    // The path starts at the first point, and the loop then adds a line to every
                    // point, including the first one again.
                    p.moveTo(lastX, lastY);

                    // Draw a stroke segment for each point
                    for (VOPoint point : strokePoints) {
                        p.lineTo((point.getX() / scalingX) + offsetX, (point.getY() / scalingX) + offsetY);
                    }
                }
                pdfCanvas.drawPath(p, pdfPaint);
            }
        }
    }

}
