/*
 * Holds and edits a single text value for a form field, keeping it in step with the field
 * dictionary's V entry, the bound XML data node and the widget appearances. Every public setter
 * funnels through commitValueChecked, which checks fill permissions and then either stores the
 * value at once or, when a script handler exists, runs keystroke and validate scripts on a worker
 * thread and stores the result on the UI thread. XML template nodes drive the layout lookups and,
 * through updateFormat, the date or time pattern that setDateParts and getDateValue use. The flag
 * accessors read and write single bits of the field flags word.
 */
package com.solvalio.android.pdf.form.field;

import android.util.Log;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.encoding.FontTextEncoder;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.notes.javascript.DateTimeField;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.dialogs.DateFormatter;
import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;
import com.solvalio.notes.javascript.dialogs.ValueConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

/**
 * This is a simple text entry field.
 *
 */
public class TextFieldImpl extends BaseFormField implements TextField, DateTimeField {
    public static final String TEXT_FIELD_TYPE = "Tx";
    public static final String TEXT_FIELD_TYPE_DESC = "TextField";

    /**
     * Single-bit masks into the word returned by getFlags; each isX accessor tests one bit and
     * each setX sets or clears it through setFieldFlags.
     */
    private static final int MULTILINE_FLAG = 0x00001000;
    private static final int PASSWORD_FLAG = 0x00002000;
    private static final int FILE_SELECT_FLAG = 0x00100000;
    private static final int DO_NOT_SPELL_CHECK_FLAG = 0x00400000;
    private static final int DO_NOT_SCROLL_FLAG = 0x00800000;
    private static final int COMB_FLAG = 0x01000000;

    /**
     * Search order for getUi: the first of these children found under the template's "ui" node is
     * the one used.
     */
    private static final String[] UI_TYPE_NAMES = { "textEdit", "numericEdit", "dateTimeEdit", "passwordEdit", "barcode",
            "button", "checkButton", "choiceList", "defaultUi", "imageEdit", "signature" };

    /**
     * Loaded from the MaxLen entry and written back to it by setMaxLen.
     */
    private int maxLen;
    /**
     * Current text of the field; it is the source for /V, the data node, submission and date
     * parsing.
     */
    private String value;
    /**
     * Chosen by updateFormat and shared by setDateParts for formatting and getDateValue for
     * parsing.
     */
    private SimpleDateFormat dateFormat;
    private FormatType formatType;
    private JSFormatType jsFormat;
    /**
     * Raw picture clause from the template, recorded only on the dateTimeEdit path of
     * updateFormat.
     */
    String formatPicture;

    public TextFieldImpl(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary dict, PageResources formResources,
                    GraphicsState context, int objNo, int genNo, Destinations dests,
                    boolean recursive, Stack<BaseFormField> widgetFields) throws PDFException {

        super(acroForm, parent, dict, formResources, context, objNo, genNo, dests, recursive,
                        widgetFields);
    }

    /**
     * Resolves an inset in points from the XFA ui node. An explicit margin attribute wins and is
     * converted from millimetres to points (divide by 25.4, multiply by 72). Otherwise a visible
     * border gives twice the edge thickness: the default 0.5pt edge gives 1.0 point, and an
     * embossed 0.5pt edge gives 2.0 points. A ui node with neither gives 0; only when there is no
     * ui node at all is the caller's default returned.
     */
    private double resolveInset(double defaultInset, String component, int edge) {
        PdfDict uiNode = getUi();
        if (uiNode != null) {
            PdfDict marginNode = uiNode.getChild("margin");
            if (marginNode != null) {
                String inset = marginNode.getAttribute(component);
                if (inset != null) {
                    return LengthParser.parseToMillimetres(inset) / 25.4 * 72.0;
                }
            }

            PdfDict borderNode = uiNode.getChild("border");
            if (borderNode != null && !GeometryUtils.equalObjects(borderNode.getAttribute("presence"), "hidden")) {
                // 0.5pt expressed in millimetres (0.5 * 25.4 / 72); it stays in use when the
                // border has no edge children.
                double margin = 0.17638888888888887;
                Vector<PdfDict> edges = borderNode.getChildren("edge");
                if (edges != null && edges.size() > 0) {
                    // Edges are indexed per side; when fewer edges are listed than the requested
                    // index, the last one is used, so a single edge serves all four sides.
                    PdfDict edgeNode = edge < edges.size() ? edges.get(edge) : edges.get(edges.size() - 1);
                    margin = LengthParser.parseToMillimetres(edgeNode.getAttributeOrDefault("thickness", "0.5pt"));
                    String stroke = edgeNode.getAttributeOrDefault("stroke", "solid");
                    if (stroke.equalsIgnoreCase("embossed") || stroke.equalsIgnoreCase("etched")
                                    || stroke.equalsIgnoreCase("lowered") || stroke.equalsIgnoreCase("raised")) {
                        margin *= 2;
                    }
                }

                return 2 * (margin / 25.4) * 72.0;
            }

            return 0;
        }

        return defaultInset;
    }

    private PdfDict findFirstChild(PdfDict parent, String[] candidateNames) {
        for (int k = 0; k < candidateNames.length; k++) {
            PdfDict child = parent.getChild(candidateNames[k]);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Runs the keystroke script and then the validate script off the UI thread; each may replace
     * the value the next one sees. A false rc from either drops the new value, although done is
     * still marked. Otherwise the value is stored on the UI thread, followed by a document
     * recalculation when requested. The caller returns before any of this finishes.
     */
    private void runCalculationAsync(final String newValue, final boolean recalculate, final Integer[] done) {
        new Thread(new Runnable() {
            public void run() {
                Event mappedEvent;
                String calculatedV = newValue;
                mappedEvent = runKeystroke(calculatedV);
                if (mappedEvent != null) {
                    calculatedV = mappedEvent.jsGet_value().toString();
                }
                Event validateEvent = runValidate(calculatedV);
                if (validateEvent != null) {
                    calculatedV = validateEvent.jsGet_value().toString();
                }

                if ((mappedEvent != null && !mappedEvent.jsGet_rc().booleanValue())
                                || (validateEvent != null && !validateEvent.jsGet_rc().booleanValue())) {
                    markPresent(done);
                    return;
                }

                final String finalV = calculatedV;
                FieldEventDispatcher.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setValueInternal(finalV, done);
                        if (getScriptHandler() != null && recalculate) {
                            getDocument().getDocument().calculateNow(TextFieldImpl.this);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Stores the value and marks done first, then mirrors it into /V and the data node. Password
     * fields skip both, so their text stays only in memory. A widget refresh failure is printed
     * and not rethrown.
     */
    private void setValueInternal(String newValue, Integer[] done) {
        value = newValue;
        markPresent(done);

        if (dict != null) {
            if (!isPassword()) {
                if (newValue != null) {
                    dict.put("V", new PdfString(newValue));
                } else {
                    dict.removeKey("V");
                }
            }
        }
        if (!isPassword()) {
            updateDataNode(dataNode);
        }

        try {
            refreshWidgets();
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Yields the first ui-type child present in UI_TYPE_NAMES order, or null when there is no
     * template or ui node.
     */
    private PdfDict getUi() {
        if (templateNode != null) {
            PdfDict uiNode = templateNode.getChild("ui");
            if (uiNode != null) {
                return findFirstChild(uiNode, UI_TYPE_NAMES);
            }
        }
        return null;
    }

    /**
     * Derives formatType and dateFormat from the template: numericEdit gives NUMERIC, and
     * dateTimeEdit gives DATE with the pattern "MMM d, yyyy" unless a picture clause refines it.
     * Built-in names such as "date.short{}" map to fixed patterns. Custom clauses are rewritten
     * into SimpleDateFormat syntax, and an invalid pattern falls back to a fixed default with the
     * error logged.
     */
    private void updateFormat() {
        formatType = FormatType.NORMAL;
        if (templateNode != null) {
            PdfDict uiNode = templateNode.getChild("ui");
            if (uiNode != null) {
                if (uiNode.getChild("numericEdit") != null) {
                    formatType = FormatType.NUMERIC;
                } else if (uiNode.getChild("dateTimeEdit") != null) {
                    dateFormat = new SimpleDateFormat("MMM d, yyyy");
                    formatType = FormatType.DATE;

                    String picture = getPictureFormat();
                    formatPicture = picture;
                    // A blank picture leaves the DATE type with the "MMM d, yyyy" pattern set
                    // above.
                    if (GeometryUtils.isBlank(picture))
                        return;

                    if (picture.equals("date.short{}")) {
                        dateFormat = new SimpleDateFormat("MM/dd/yy");
                    } else if (picture.equals("date.medium{}") || picture.equals("date.default{}")) {
                    } else if (picture.equals("date.long{}")) {
                        dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
                    } else if (picture.equals("date.full{}")) {
                        dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
                    } else if (picture.equals("time.short{}")) {
                        dateFormat = new SimpleDateFormat("hh:mm a");
                        formatType = FormatType.TIME;
                    } else if (picture.equals("time.medium{}") || picture.equals("time.default{}")) {
                        dateFormat = new SimpleDateFormat("hh:mm:ss a");
                        formatType = FormatType.TIME;
                    } else if (picture.equals("time.long{}")) {
                        dateFormat = new SimpleDateFormat("hh:mm:ss a");
                        formatType = FormatType.TIME;
                    } else if (picture.equals("time.full{}")) {
                        dateFormat = new SimpleDateFormat("hh:mm:ss a Z");
                        formatType = FormatType.TIME;
                    } else if (picture.equals("datetime.default{}") || picture.equals("datetime.medium{}")) {
                        dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
                        formatType = FormatType.DATETIME;
                    } else if (picture.equals("datetime.short{}")) {
                        dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm a");
                        formatType = FormatType.DATETIME;
                    } else if (picture.equals("datetime.long{}")) {
                        dateFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a");
                        formatType = FormatType.DATETIME;
                    } else if (picture.equals("datetime.full{}")) {
                        dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy hh:mm:ss a Z");
                        formatType = FormatType.DATETIME;
                    } else {
                        // All H become h, so hour tokens in custom pictures become
                        // SimpleDateFormat's 12-hour h, e.g. "time{HH:MM:SS}" becomes
                        // "time{hh:MM:SS}".
                        String pictureFormat = picture.replaceAll("H", "h");
                        if (pictureFormat.startsWith("time{")) {
                            formatType = FormatType.TIME;

                            // Continuing the example, removing "time" and the braces and then
                            // lowercasing A, S and M gives "hh:mm:ss", where M now means minutes.
                            pictureFormat = pictureFormat.replace("time", "").replace("{", "").replace("}", "");

                            pictureFormat = pictureFormat.replaceAll("A", "a").replaceAll("S", "s")
                                            .replaceAll("M", "m");

                            try {
                                dateFormat = new SimpleDateFormat(pictureFormat);
                            } catch (Throwable t) {
                                dateFormat = new SimpleDateFormat("hh:mm:ss a");
                                Log.e("error", Log.getStackTraceString(t));
                            }
                        } else if (pictureFormat.startsWith("h:") || pictureFormat.startsWith("hh:")) {
                            formatType = FormatType.TIME;

                            pictureFormat = pictureFormat.replaceAll("A", "a").replaceAll("S", "s")
                                            .replaceAll("M", "m");

                            try {
                                dateFormat = new SimpleDateFormat(pictureFormat);
                            } catch (Throwable t) {
                                dateFormat = new SimpleDateFormat("hh:mm:ss a");
                                Log.e("error", Log.getStackTraceString(t));
                            }
                        } else if (pictureFormat.contains("time")) {
                            formatType = FormatType.DATETIME;

                            // 'M' after the time part means minutes
                            int timeIdx = pictureFormat.indexOf("time");
                            char[] pictureChars = pictureFormat.toCharArray();
                            for (int i = 0; i < pictureChars.length; i++) {
                                if (pictureChars[i] == 'M') {
                                    if (i > timeIdx) {
                                        pictureChars[i] = 'm';
                                    }
                                }
                            }
                            pictureFormat = new String(pictureChars);

                            pictureFormat = pictureFormat.replaceAll("Y", "y").replaceAll("D", "d")
                                            .replaceAll("A", "a").replaceAll("S", "s");
                            pictureFormat = pictureFormat.replace("time", "").replace("date", "");
                            pictureFormat = pictureFormat.replace("{", "").replace("}", "");

                            try {
                                dateFormat = new SimpleDateFormat(pictureFormat);
                            } catch (Throwable t) {
                                dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
                                Log.e("error", Log.getStackTraceString(t));
                            }
                        } else {
                            // A plain date picture keeps M as month, so "date{DD.MM.YYYY}" becomes
                            // "dd.MM.yyyy".
                            formatType = FormatType.DATE;

                            pictureFormat = pictureFormat.replace("date", "");
                            pictureFormat = pictureFormat.replace("{", "").replace("}", "");
                            pictureFormat = pictureFormat.replaceAll("Y", "y").replaceAll("D", "d");

                            try {
                                dateFormat = new SimpleDateFormat(pictureFormat);
                            } catch (Throwable t) {
                                dateFormat = new SimpleDateFormat("MMM d, yyyy");
                                Log.e("error", Log.getStackTraceString(t));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefers the text of format/picture and falls back to ui/picture when that is blank. It
     * expects non-null template and ui nodes, which the dateTimeEdit path of updateFormat
     * guarantees.
     */
    private String getPictureFormat() {
        PdfDict formatNode = templateNode.getChild("format");
        String pictureFormat = "";
        if (formatNode != null && formatNode.getChild("picture") != null) {
            pictureFormat = formatNode.getChild("picture").getText();
        }

        if (GeometryUtils.isBlank(pictureFormat)) {
            PdfDict uiNode = templateNode.getChild("ui");
            PdfDict pictureNode = uiNode.getChild("picture");
            if (pictureNode != null) {
                pictureFormat = pictureNode.getText();
            }
        }
        return pictureFormat;
    }

    /**
     * Decides from the JavaScript keystroke format, not from the XFA formatType.
     */
    public boolean isDateTimeFormat() {
        return !getJSFormat().equals(DateTimeField.JSFormatType.NORMAL)
                        && !getJSFormat().equals(DateTimeField.JSFormatType.NUMERIC);
    }

    public double getLineHeight(double defValue) {
        if (templateNode != null) {
            PdfDict paraNode = templateNode.getChild("para");
            if (paraNode != null) {
                String lineHeight = paraNode.getAttribute("lineHeight");
                if (lineHeight != null) {
                    return (LengthParser.parseToMillimetres(lineHeight) / 25.4 * 72.0);
                }
            }
        }

        return defValue;
    }

    /**
     * Returns 0 for "middle", 3 for "bottom" and 1 for any other or missing vAlign while a
     * template exists; defValue is used only without a template.
     */
    public int getVerticalAlign(int defValue) {
        if (templateNode != null) {
            PdfDict paraNode = templateNode.getChild("para");
            if (paraNode != null) {
                String vAlign = paraNode.getAttribute("vAlign");
                if (vAlign != null) {
                    if (vAlign.equalsIgnoreCase("middle")) {
                        return 0;
                    } else if (vAlign.equalsIgnoreCase("bottom")) {
                        return 3;
                    }
                }
            }
            return 1;
        } else {
            return defValue;
        }
    }

    @Override
    public void update() throws PDFException {
        // Clears the value through setValue, so the permission check and any scripts still apply.
        setValue("");
    }

    /**
     * The month goes to Calendar.set, which counts from zero (0 is January), and the text is built
     * with the current dateFormat.
     */
    public void setDateParts(int day, int month, int year, int hour, int minutes, int seconds) throws PDFException {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minutes, seconds);
        setValue(dateFormat.format(cal.getTime()));
    }

    @Override
    protected void importXfa(PdfDict dataNode) throws PDFException {
        PdfDict valueNode = dataNode.getChild("value");
        if (valueNode != null) {
            setValue(GeometryUtils.toStringOrNull(valueNode.getText()));
        }
    }

    @Override
    protected void applyNodePair(PdfDict dataNode, PdfDict templateNode) throws PDFException {
        if (dataNode != null) {
            if (!GeometryUtils.equalObjects(value, dataNode.getText())) {
                setValue(dataNode.getText());
            }
        }

        updateFormat();
    }

    @Override
    protected void writeXmlNode(PdfDict dataParent, boolean includeAll) {
        PdfDict textNode = new PdfDict(getXmlSafeName());
        textNode.setText(getValue());
        dataParent.addChild(textNode);
    }

    @Override
    protected void writeContent(CountingOutputStream out) throws IOException {
        // Write the current value as /V
        String sDisplayVal = getValue();
        if (sDisplayVal != null) {
            byte[] bv = FontTextEncoder.getInstance().toBytes(sDisplayVal, false);
            out.writeString("/V ");
            out.write(PdfString.encode(bv, true, false));
            out.writeString("\n");
        }
    }

    @Override
    protected void loadFieldValue(BaseFormField parent, PdfDictionary dict) throws PDFException {
        if (dict != null) {
            PdfObject value = dict.getResolved("V");
            if (value != null) {
                this.value = value.getText();
            }
            // MaxLen is read whenever a dictionary exists; /V is copied only when present, so an
            // absent V keeps the current value.
            maxLen = GeometryUtils.toInt(dict.getResolved("MaxLen"));
        }
    }

    @Override
    protected void applyValue(Object apValue) throws PDFException {
        // Script-assigned values refresh the widgets even when unchanged and do not trigger a
        // recalculation.
        commitValueChecked(ValueConverter.toDisplayString(apValue), true, false, true, null);
    }

    public void commitValue(String newValue, boolean generate) throws PDFException {
        // Interactive commits recalculate the document and do nothing when the value is unchanged.
        commitValueChecked(newValue, generate, true, false, null);
    }

    public void commitValueChecked(final String newValue, boolean bUpdate, boolean recalculate, boolean refreshIfUnchanged,
                    final Integer[] done) throws PDFException {
        // Permissions are checked only for a real change; an entered owner password bypasses the
        // fill restriction. The done marker is set on every early exit, including the permission
        // failure.
        if (!GeometryUtils.equalObjects(newValue, value)) {
            PDFPermissions permissions = getDocument().getDocument().getPermissions();
            if (permissions != null && !permissions.ownerPasswordEntered()) {
                if (!permissions.isFillFormFieldsAllowed()) {
                    markPresent(done);
                    throw new PDFPermissionException("No permission to fill form fields");
                }
            }
        } else {
            markPresent(done);
            if (refreshIfUnchanged)
                refreshWidgets();
            return;
        }

        // Without a script handler the value is stored synchronously; with one, storage happens
        // later on the UI thread.
        if (getScriptHandler() == null) {
            setValueInternal(newValue, done);
        } else {
            runCalculationAsync(newValue, recalculate, done);
        }
    }

    @Override
    protected void appendValue(StringBuffer result, boolean includeNoValueFields) throws UnsupportedEncodingException {
        String valueToSubmit = getValue();
        if (valueToSubmit == null) {
            valueToSubmit = "";
        }
        // Produces a URL-encoded name=value pair in UTF-8, e.g. name "a b" with value "x&y"
        // becomes "a+b=x%26y"; a null value submits as empty.
        result.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(valueToSubmit, "UTF-8"));
    }

    public double getLeftInset(double defLeftInset) {
        // Side index 3 selects the fourth border edge, falling back to the last edge when fewer
        // are listed.
        return resolveInset(defLeftInset, "leftInset", 3);
    }

    public void setComb(boolean aComb) {
        setFieldFlags(aComb ? getFlags() | COMB_FLAG : getFlags() & ~COMB_FLAG);
    }

    public boolean isDoNotScroll() {
        return (getFlags() & DO_NOT_SCROLL_FLAG) > 0;
    }

    public double getTopInset(double defTopInset) {
        // Side index 0 selects the first border edge.
        return resolveInset(defTopInset, "topInset", 0);
    }

    public void setPassword(boolean aPassword) {
        setFieldFlags(aPassword ? getFlags() | PASSWORD_FLAG : getFlags() & ~PASSWORD_FLAG);
    }

    @Override
    protected void writeXfaNode(PdfDict fieldData) {
        PdfDict node = new PdfDict("value");
        node.setText(getValue());
        fieldData.addChild(node);
    }

    public void setDoNotSpellCheck(boolean aDoNotSpellCheck) {
        setFieldFlags(aDoNotSpellCheck ? getFlags() | DO_NOT_SPELL_CHECK_FLAG : getFlags() & ~DO_NOT_SPELL_CHECK_FLAG);
    }

    @Override
    protected void updateDataNode(PdfDict dataNode) {
        if (dataNode != null) {
            dataNode.setText(value);
            // A globally bound field also regenerates the appearances of the whole form, since
            // other fields may share this data.
            if (isGlobalBinding()) {
                acroForm.regenerateAppearances();
            }
        }
    }

    public void setFileSelect(boolean aFileSelect) {
        setFieldFlags(aFileSelect ? getFlags() | FILE_SELECT_FLAG : getFlags() & ~FILE_SELECT_FLAG);
    }

    public void setDoNotScroll(boolean aDoNotScroll) {
        setFieldFlags(aDoNotScroll ? getFlags() | DO_NOT_SCROLL_FLAG : getFlags() & ~DO_NOT_SCROLL_FLAG);
    }

    public Calendar getDateValue() {
        // Returns null when no format was chosen, the value is blank or parsing fails, so callers
        // must handle null.
        if (dateFormat != null && !GeometryUtils.isBlank(value)) {
            Date date = null;
            try {
                date = dateFormat.parse(value);
                if (date == null) {
                    return null;
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    return cal;
                }
            } catch (ParseException e) {

            }
        }
        return null;
    }

    @Override
    protected void applyDefaults() throws PDFException {
        if (templateNode != null) {
            // Template defaults apply only to a blank value; the first child of the template's
            // "value" node provides the text.
            if (GeometryUtils.isBlank(getValue())) {
                PdfDict defaultNode = templateNode.getChild("value");
                if (defaultNode != null) {
                    if (defaultNode.getChildCount() > 0) {
                        String defaultVal = ((PdfDict) defaultNode.getChildren().get(0)).getText();
                        if (!GeometryUtils.equalObjects(value, defaultVal))
                            setValue(defaultVal);
                    }
                }
            }
        }
        updateFormat();
    }

    @Override
    public String getFieldType() {
        return TEXT_FIELD_TYPE;
    }

    @Override
    public void reset() throws PDFException {
        super.reset();
        // The default comes from /DV, so a field without one is committed as null, which removes
        // /V.
        setValue(getDefaultValue());
    }

    @Override
    protected boolean hasNoValue() {
        return GeometryUtils.isBlank(value);
    }

    @Override
    public void setDateTime(String dateValue, Calendar cal) throws PDFException {
        setValue(dateValue);
    }

    @Override
    public void setDefaultValue(String sDefaultValue) {
        if (sDefaultValue != null) {
            // dict must be non-null here; a null default removes the DV key.
            dict.put("DV", new PdfString(sDefaultValue));
        } else {
            dict.removeKey("DV");
        }
    }

    @Override
    public void setMaxLen(int nLen) {
        this.maxLen = nLen;
        // Set on the PDF
        if (dict != null)
            dict.put("MaxLen", new PdfInteger2(nLen));
    }

    @Override
    public void setValue(String newValue) throws PDFException {
        commitValue(newValue, true);
    }

    public boolean isFileSelect() {
        return (getFlags() & FILE_SELECT_FLAG) > 0;
    }

    public boolean isPassword() {
        return (getFlags() & PASSWORD_FLAG) > 0;
    }

    public boolean isDoNotSpellCheck() {
        return (getFlags() & DO_NOT_SPELL_CHECK_FLAG) > 0;
    }

    public boolean isComb() {
        return (getFlags() & COMB_FLAG) > 0;
    }

    @Override
    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    @Override
    public String getDefaultValue() {
        try {
            PdfObject objDefVal = dict.getResolved("DV");
            if (objDefVal != null)
                return objDefVal.getText();
        } catch (PDFException e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    @Override
    public String getFieldTypeDesc() {
        return TEXT_FIELD_TYPE_DESC;
    }

    @Override
    public FormatType getFormatType() {
        return formatType;
    }

    @Override
    public DateTimeField.JSFormatType getJSFormat() {
        // Computed once and cached, so keystroke actions changed later are not seen. Detection
        // runs only when there is exactly one keystroke action and it is a JSAction; in every
        // other case the format stays NORMAL.
        if (jsFormat == null) {
            jsFormat = DateTimeField.JSFormatType.NORMAL;

            if (getTriggerActions() != null) {
                Vector keystrokeActions = getTriggerActions().getKeystrokeActions();
                if (keystrokeActions != null) {
                    if (keystrokeActions.size() == 1) {
                        if (keystrokeActions.get(0) instanceof JSAction) {
                            try {
                                jsFormat = DateFormatter.detectFormatType(((JSAction) keystrokeActions.get(0))
                                                .getJavascript());
                            } catch (PDFException e) {
                                // Ignore
                            }
                        }
                    }
                }
            }
        }

        return jsFormat;
    }

    @Override
    public int getMaxLength() {
        return maxLen;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isEmpty() {
        // A value that is only blank also counts as empty.
        return hasNoValue();
    }

    @Override
    public boolean isMultiLine() {
        return (getFlags() & MULTILINE_FLAG) > 0;
    }
}
