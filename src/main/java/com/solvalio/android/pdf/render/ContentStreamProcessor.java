/*
 * Interprets a PDF page content stream. Tokens from Parser.nextToken are pushed as operands on a
 * stack until an operator arrives. The static name sets then route that operator to a
 * graphics-state, colour, text, XObject, shading, Type 3 or marked-content handler, and each
 * handler pops its own operands. Path building, painting, text showing, images, forms and shadings
 * go to abstract methods, so an extending class does the actual drawing on a Canvas. Line, colour,
 * text and soft-mask settings live in the mutable graphicsState, which q and Q save and restore,
 * and optional-content visibility follows a stack of gates opened by BMC or BDC and closed by EMC.
 */
package com.solvalio.android.pdf.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.ccitt.RunLengthInputStream;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfMarker;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.graphics.Drawable2;
import com.solvalio.android.pdf.support.ByteAccumulator;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PositionTrackingStream;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.PatternColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.OptionalContentGate;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;
import com.solvalio.android.pdfViewer.function.PdfFunction;
import com.solvalio.android.pdfViewer.graphics.GraphicsState;
import com.solvalio.android.pdfViewer.graphics.ShadingPaint;
import com.solvalio.android.pdfViewer.images.BaseImage;
import com.solvalio.android.pdfViewer.pattern.ClipDrawer;
import com.solvalio.android.pdfViewer.pattern.ShadingFactory;
import com.solvalio.android.pdfViewer.pattern.TilingPattern;
import com.solvalio.android.drawing.DrawingUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Processes a PDF content stream and hands its operators to the drawing methods
 * of the extending class.
 */
public abstract class ContentStreamProcessor {

    /**
     * Colour-setting operators. dispatchOperator checks the sets in a fixed order, but no operator
     * name appears in two sets, so the order never changes where an operator goes.
     */
    public static final HashSet COLOR_OPERATORS;

    /**
     * Painting operators, including the path-ending n, all go to paintPath together with the
     * shared operand stack.
     */
    private static final HashSet PATH_PAINT_OPERATORS;

    /**
     * Path building and clipping operators go to handleOperator; W and W* travel with these, not
     * with the painting set.
     */
    private static final HashSet PATH_CONSTRUCTION_OPERATORS;

    /**
     * Graphics-state operators for processGraphicsOperator, including the q/Q save and restore
     * pair.
     */
    private static final HashSet STATE_OPERATORS;

    /**
     * Besides d0 and d1, this set also routes the compatibility brackets BX/EX and the shading
     * operator sh to processType3Operator.
     */
    private static final HashSet TYPE3_OPERATORS;

    /**
     * Text object, positioning, state and showing operators, all handled by processTextOperator.
     */
    private static final HashSet TEXT_OPERATORS;

    /**
     * Only Do, which draws a named image or form XObject.
     */
    private static final HashSet XOBJECT_OPERATORS;

    /**
     * Only BMC, BDC and EMC change the optional-content gate; DP and MP just drop their operands.
     */
    private static final HashSet MARKED_CONTENT_OPERATORS;

    //Resources for  the current stream
    public PageResources resources;

    /**
     * Source of the colour space, font, image, form, pattern and function factories and caches,
     * and of the layer manager, used by the handlers below.
     */
    public com.solvalio.android.pdfViewer.content.GraphicsState renderFactories;

    /**
     * Current state, changed in place by every operator; q pushes this object and work continues
     * on a copy, so changes made after q never reach the saved object.
     */
    protected GraphicsState graphicsState;
    
    /**
     * Saved states in q order; Q pops the most recent one, and an unmatched Q leaves the current
     * state alone.
     */
    protected Stack<GraphicsState> graphicsStateStack;
    /**
     * Set on each processContent call; it changes how CA, ca and a non-dictionary SMask are
     * applied in applyExtGState.
     */
    private boolean inTransparencyGroup;
    
    /**
     * Gate of the innermost optional-content section; null means no gate, and text is then drawn.
     */
    protected OptionalContentGate optionalContent;
    /**
     * Gates in force before each open BMC or BDC, so EMC can bring back the outer gate when
     * sections nest.
     */
    private final Stack<OptionalContentGate> markedContentGates = new Stack<>();

    /**
     * Full and abbreviated inline-image keys; readInlineImage copies each short key to its full
     * name before it reads the data.
     */
    private static final String IMAGE_MASK_KEY = "ImageMask";
    private static final String INLINE_IMAGE_MASK_KEY = "IM";
    private static final String DECODE_PARMS_KEY = "DecodeParms";
    private static final String DECODE_KEY = "Decode";
    private static final String DECODE_ABBR_KEY = "D";
    /**
     * Inline abbreviation of Filter, unrelated to the F fill operator.
     */
    private static final String FILTER_KEY = "F";
    private static final String COLOR_SPACE_KEY = "CS";
    private static final String WIDTH_KEY = "W";
    /**
     * Inline abbreviation of DecodeParms, not the DP marked-content operator.
     */
    private static final String DECODE_PARMS_ABBR_KEY = "DP";
    private static final String HEIGHT_KEY = "H";
    private static final String BITS_PER_COMPONENT_KEY = "BPC";

    static {
        COLOR_OPERATORS = new HashSet();
        COLOR_OPERATORS.add("cs");
        COLOR_OPERATORS.add("CS");
        COLOR_OPERATORS.add("sc");
        COLOR_OPERATORS.add("scn");
        COLOR_OPERATORS.add("SC");
        COLOR_OPERATORS.add("SCN");
        COLOR_OPERATORS.add("g");
        COLOR_OPERATORS.add("G");
        COLOR_OPERATORS.add("rg");
        COLOR_OPERATORS.add("RG");
        COLOR_OPERATORS.add("k");
        COLOR_OPERATORS.add("K");

        PATH_PAINT_OPERATORS = new HashSet();
        PATH_PAINT_OPERATORS.add("S");
        PATH_PAINT_OPERATORS.add("s");
        PATH_PAINT_OPERATORS.add("F");
        PATH_PAINT_OPERATORS.add("f");
        PATH_PAINT_OPERATORS.add("f*");
        PATH_PAINT_OPERATORS.add("B*");
        PATH_PAINT_OPERATORS.add("b*");
        PATH_PAINT_OPERATORS.add("B");
        PATH_PAINT_OPERATORS.add("b");
        PATH_PAINT_OPERATORS.add("n");

        PATH_CONSTRUCTION_OPERATORS = new HashSet();
        PATH_CONSTRUCTION_OPERATORS.add("m");
        PATH_CONSTRUCTION_OPERATORS.add("l");
        PATH_CONSTRUCTION_OPERATORS.add("c");
        PATH_CONSTRUCTION_OPERATORS.add("v");
        PATH_CONSTRUCTION_OPERATORS.add("y");
        PATH_CONSTRUCTION_OPERATORS.add("re");
        PATH_CONSTRUCTION_OPERATORS.add("h");
        PATH_CONSTRUCTION_OPERATORS.add("W");
        PATH_CONSTRUCTION_OPERATORS.add("W*");

        STATE_OPERATORS = new HashSet();
        STATE_OPERATORS.add("Q");
        STATE_OPERATORS.add("q");
        STATE_OPERATORS.add("cm");
        STATE_OPERATORS.add("w");
        STATE_OPERATORS.add("J");
        STATE_OPERATORS.add("j");
        STATE_OPERATORS.add("M");
        STATE_OPERATORS.add("d");
        STATE_OPERATORS.add("ri");
        STATE_OPERATORS.add("i");
        STATE_OPERATORS.add("gs");

        TYPE3_OPERATORS = new HashSet();
        TYPE3_OPERATORS.add("d0");
        TYPE3_OPERATORS.add("d1");
        TYPE3_OPERATORS.add("BX");
        TYPE3_OPERATORS.add("EX");
        TYPE3_OPERATORS.add("sh");

        TEXT_OPERATORS = new HashSet();
        TEXT_OPERATORS.add("BT");
        TEXT_OPERATORS.add("ET");
        TEXT_OPERATORS.add("Td");
        TEXT_OPERATORS.add("TD");
        TEXT_OPERATORS.add("Tm");
        TEXT_OPERATORS.add("T*");
        TEXT_OPERATORS.add("Tc");
        TEXT_OPERATORS.add("Tw");
        TEXT_OPERATORS.add("Tz");
        TEXT_OPERATORS.add("TL");
        TEXT_OPERATORS.add("Tf");
        TEXT_OPERATORS.add("Tr");
        TEXT_OPERATORS.add("Ts");
        TEXT_OPERATORS.add("Tj");
        TEXT_OPERATORS.add("'");
        TEXT_OPERATORS.add("\"");
        TEXT_OPERATORS.add("TJ");

        XOBJECT_OPERATORS = new HashSet();
        XOBJECT_OPERATORS.add("Do");

        MARKED_CONTENT_OPERATORS = new HashSet();
        MARKED_CONTENT_OPERATORS.add("BMC");
        MARKED_CONTENT_OPERATORS.add("BDC");
        MARKED_CONTENT_OPERATORS.add("EMC");
        MARKED_CONTENT_OPERATORS.add("DP");
        MARKED_CONTENT_OPERATORS.add("MP");
    }

    /**
     * Construct a processor; the extending class runs a stream through
     * processContent().
     *
     * @param resources       Resource dictionary
     * @param renderFactories Factories used to create colors, fonts, images and patterns
     */
    public ContentStreamProcessor(PageResources resources, com.solvalio.android.pdfViewer.content.GraphicsState renderFactories) {
        this.resources = resources;
        this.renderFactories = renderFactories;
        // Each processor starts with its own state and an empty save stack, so q/Q balance is
        // tracked per processor.
        graphicsState = new GraphicsState(true);
        graphicsStateStack = new Stack<>();
    }

    /**
     * Reads tokens until the stream ends. Operands, [ and << are pushed; ] and >> fold the pushed
     * items into an array or dictionary, which is then pushed in turn; any other operator consumes
     * its operands from the shared stack. Example: 1 0 0 RG pushes three numbers, and RG pops them
     * as blue, green, red. inTransGroup is stored for the whole run and affects later gs
     * operators.
     */
    public void processContent(PositionTrackingStream streamIS, boolean inTransGroup) throws PDFException {
        this.inTransparencyGroup = inTransGroup;
        // Operand stack for this stream only; handlers pop what they need and leave the rest,
        // while sc/scn and error handling empty it.
        Stack<PdfObject> stack = new Stack<>();
        for (; ; ) {
            PdfObject obj = Parser.nextToken(streamIS);

            // A PdfMarker token or the EOF operator ends processing; operands still on the stack
            // are dropped with it.
            if (obj instanceof PdfMarker || obj.isName(PdfOperator.EOF_MARKER))
                break;
            else if (obj instanceof PdfOperator && !obj.isName("[") && !obj.isName("<<")) {
                // Closing brackets replace the operator with the built collection, which is then
                // pushed. BI is pushed as a << marker, so the inline-image key/value pairs that
                // follow can be folded into one dictionary when ID arrives.
                if (obj.isName("]"))
                    obj = popArray(stack);
                else if (obj.isName(">>"))
                    obj = popDictionary(stack);
                else if (obj.isName("BI"))
                    obj = new PdfOperator("<<");
                else if (obj.isName("ID")) {
                    // After ID the image bytes follow directly in the stream, so they are read
                    // here using the attribute dictionary popped from the stack, then loaded and
                    // drawn. Errors raised here are outside the try below and reach the caller
                    // even when strict mode is off.
                    PDFStream image = readInlineImage(stack, streamIS);

                    drawImageData(renderFactories.getImages().loadImage(image, resources, renderFactories));

                    continue;
                } else if (obj.isName("EI")) {
                    // readInlineData and the Flate and unfiltered readers consume EI themselves;
                    // an EI token that still arrives is ignored.
                    continue;
                } else {
                    try {
                        dispatchOperator((PdfOperator) obj, stack);
                    } catch (PDFException | RuntimeException e) {
                        // A faulty operator is skipped with its operands, unless in strict mode.
                        if (ErrorLogger.isStrictMode())
                            throw e;
                        ErrorLogger.addError(e, "Content operator skipped: ");
                        // Clearing also drops operands left over from earlier operators and any
                        // open [ or << markers, so a bad array or dictionary cannot leak into
                        // later operators.
                        stack.clear();
                    }
                    continue;
                }
            }

            // Operands, markers, and the arrays and dictionaries built above all land here.
            stack.push(obj);
        }
    }

    /**
     * Convenience overload for content that is not inside a transparency group.
     */
    public void processContent(PositionTrackingStream streamIS) throws PDFException {
        processContent(streamIS, false);
    }

    /**
     * Constructs an axial shade gradient given parameters from the resource
     * dictionary with the given name.
     *
     * @param shade Name of the shading to construct
     * @return A shader to use with the Paint for an axial shade
     * @throws PDFException Data Error
     */
    private Shader createAxialShader(String shade)
            throws PDFException {
        // The name is looked up as a pattern whose Shading entry must be an axial (type 2)
        // shading; a missing pattern, missing shading or another type yields null.
        PdfDictionary pattern = resources.getPattern(shade);

        //corresponding shade
        if (pattern != null) {
            PdfDictionary shading = (PdfDictionary) pattern.getResolved("Shading");
            if (shading != null) {

                //type of shade must be 2, axial shading
                if (GeometryUtils.toInt(shading.getResolved("ShadingType")) == 2) {
                    // Coords holds x0 y0 x1 y1, the two ends of the gradient axis.
                    PdfArray coords = (PdfArray) shading.getResolved("Coords");
                    // Start and end points of the axis
                    float[] start = {GeometryUtils.toFloat(coords.resolveElement(0)), GeometryUtils.toFloat(coords.resolveElement(1))};
                    float[] end = {GeometryUtils.toFloat(coords.resolveElement(2)), GeometryUtils.toFloat(coords.resolveElement(3))};

                    //color function to calculate color at a given point
                    PdfFunction func = renderFactories.getFunctionFactory().getFunction(shading.getResolved("Function")).createEvaluator();

                    // color domain
                    PdfArray domain = (PdfArray) shading.getResolved("Domain");
                    // Domain defaults to 0..1 when absent.
                    float startDomain = 0, endDomain = 1;
                    if (domain != null) {
                        startDomain = GeometryUtils.toFloat(domain.resolveElement(0));
                        endDomain = GeometryUtils.toFloat(domain.resolveElement(1));
                    }

                    // Samples the function at 20 inputs startDomain + i/20, for i from 0 to 19;
                    // with Domain [0 1] these are 0, 0.05, ..., 0.95.
                    int[] colorStops = new int[20];
                    for (int i = 0; i < 20; i++) {
                        float[] rgb = func.evaluate(new float[]{startDomain + ((float) i * 1) / ((float) 20)}, null);
                        // The first three outputs are scaled to 0..255 and truncated, so 0.5
                        // becomes 127; the function must return at least three values.
                        colorStops[i] = Color.rgb((int) (rgb[0] * 255), (int) (rgb[1] * 255), (int) (rgb[2] * 255));
                    }

                    // Null positions make LinearGradient space the 20 colours evenly along the
                    // axis, and CLAMP extends the end colours beyond it.
                    return new LinearGradient(start[0], start[1], end[0], end[1], colorStops, null,
                            Shader.TileMode.CLAMP);
                }
            }
        }

        return null;
    }

    /**
     * Interface to the graphics systems to actually draw text.
     */
    protected abstract void showText(char[] chars);

    /**
     * Method to draw the actual text.
     *
     * @param text   The characters to draw
     * @param canvas The canvas to draw on
     */
    protected void drawText(char[] text, Canvas canvas) {
        // Hidden optional content is neither drawn nor advanced, so textX keeps its value.
        if (optionalContent != null && !optionalContent.isVisible())
            return;

        // The canvas transform is saved so the text matrix, pen position, rise and scaling apply
        // only to this string.
        canvas.save();
        
        // Order matters: the text matrix comes first, then the pen position and rise in text
        // space, then horizontal scaling, so Tz 50 halves glyph widths but does not scale the
        // offset of the pen.
        canvas.concat(graphicsState.textMatrix);
        canvas.translate((float) graphicsState.textX, (float) graphicsState.textY);
        canvas.translate(0, (float) graphicsState.textRise);
        canvas.scale((float) graphicsState.horizontalScale, 1f);

        Matrix tempMatrix = null;
        // Some fonts draw through an explicit Matrix; it is built with pre-operations in the same
        // order as the canvas calls above, so both give the same mapping.
        if (graphicsState.needsGlyphTransform()) {
            tempMatrix = new Matrix(graphicsState.textMatrix);
            tempMatrix.preTranslate((float) graphicsState.textX, (float) graphicsState.textY);
            tempMatrix.preTranslate(0, (float) graphicsState.textRise);
            tempMatrix.preScale((float) graphicsState.horizontalScale, 1f);
        }

        double advance = 0;
        // Move onto drawing the text
        if (tempMatrix == null)
            advance = graphicsState.font.drawString(text, canvas,
                    graphicsState, null);
        else {
            // A fresh copy is passed, so whatever the font does to it cannot alter tempMatrix.
            advance = graphicsState.font.drawString(text, canvas,
                    graphicsState, new Matrix(tempMatrix));
        }

        // drawString returns the pen advance, which moves textX for the next show operator; the
        // restore below undoes only canvas changes, not this.
        graphicsState.textX += advance;
        
        canvas.restore();
    }

    /**
     * Called for BMC with the tag name as produced by PdfName.toString.
     */
    protected abstract void beginMarkedContent(String name);

    /**
     * Called on every EMC, after the outer optional-content gate has been restored.
     */
    protected abstract void endMarkedContent();

    /**
     * Called on ET; the text matrix is left as it is, and the next BT resets it.
     */
    protected abstract void endText();

    /**
     * Reads the content of an inline image till end of inline image.
     *
     * @param stack    The stack with image attributes
     * @param streamIS The stream with image data
     * @return Stream with the image attributes and data
     * @throws PDFException Data Error
     */
    private PDFStream readInlineImage(Stack stack, PositionTrackingStream streamIS)
            throws PDFException {

        //Parse the attributes.
        PdfDictionary imageDict = popDictionary(stack);

        //Expand inline abbreviations.
        copyDictEntry(imageDict, COLOR_SPACE_KEY, "ColorSpace");
        // Each copy keeps the short key and overwrites the full key, so /W 4 gives Width 4 even if
        // /Width was also present.
        copyDictEntry(imageDict, BITS_PER_COMPONENT_KEY, "BitsPerComponent");
        copyDictEntry(imageDict, DECODE_ABBR_KEY, DECODE_KEY);
        copyDictEntry(imageDict, FILTER_KEY, "Filter");
        copyDictEntry(imageDict, HEIGHT_KEY, "Height");
        copyDictEntry(imageDict, INLINE_IMAGE_MASK_KEY, IMAGE_MASK_KEY);
        copyDictEntry(imageDict, WIDTH_KEY, "Width");
        copyDictEntry(imageDict, DECODE_PARMS_ABBR_KEY, DECODE_PARMS_KEY);

        byte[] imageData;
        // Check to see if we are filtered.
        PdfObject filter = imageDict.getResolvedExact("Filter");
        // Only the first filter of an array chooses how the end of the data is found; an empty
        // array is left unchanged.
        if (filter != null) {
            //If the filter is an array, retrieve the first filter.
            if (filter instanceof PdfArray) {
                PdfArray filters = (PdfArray) filter;
                if (filters.size() > 0)
                    filter = filters.resolveElement(0);
            }

            // Check to see what the next filter is.
            if (filter.isKey("FlateDecode")
                    || filter.isKey("Fl")) {
                imageData = readFlateInlineData(streamIS);
            } else if (filter.isKey("RunLengthDecode")
                    || filter.isKey("RL")) {
                // Run-length data is read until RunLengthInputStream reports the end.
                imageData = readRunLengthInlineData(streamIS);
            } else if (filter.isKey("ASCII85Decode")
                    || filter.isKey("A85")) {
                // ASCII85 data is searched first for ~ and then for EI, with whitespace dropped
                // and a > appended after the ~.
                imageData = readInlineData(streamIS, "EI", "~", true, true,
                        true);
            } else if (filter.isKey("ASCIIHexDecode")
                    || filter.isKey("AHx")) {
                // ASCIIHex data is searched for > and then EI, with whitespace dropped and nothing
                // appended.
                imageData = readInlineData(streamIS, "EI", ">", true, true,
                        false);
            } else
                imageData = readInlineData(streamIS, "EI", null, true, false,
                        false);
        } else {
            //Not filtered.
            //The data is read by the size computed from the image attributes.
            imageData = readUnfilteredImageData(imageDict, streamIS);
        }

        // The attributes, now carrying the full key names, become the dictionary of the returned
        // image stream.
        PDFStream is = new PDFStream(imageDict);
        is.setData(imageData);

        return is;
    }


    /**
     * Td/TD: moves the line start by (tx, ty) and puts the pen there; e.g. line start (72, 700)
     * with 0 -14 Td gives pen (72, 686), whatever textX was before.
     */
    private void moveTextPosition(double tx, double ty) {
        graphicsState.lineX += tx;
        graphicsState.lineY += ty;
        graphicsState.textX = graphicsState.lineX;
        graphicsState.textY = graphicsState.lineY;
    }

    /**
     * BT and Tm: the line start and the pen both return to the text-space origin.
     */
    private void resetTextPosition() {
        graphicsState.lineX = 0.0;
        graphicsState.lineY = 0.0;
        graphicsState.textX = 0.0;
        graphicsState.textY = 0.0;
    }

    /**
     * T*, ' and ": moves the line start down by leading; e.g. leading 12 and lineY 700 give 688,
     * with textX back at the line start.
     */
    public void moveToNextLine() {
        //Move to next line.
        graphicsState.lineY -= graphicsState.leading;
        graphicsState.textX = graphicsState.lineX;
        graphicsState.textY = graphicsState.lineY;
    }


    /**
     * q: the live object goes onto the stack and work continues on a copy, so the saved one stays
     * untouched until Q.
     */
    protected void saveGraphicsState() {
        graphicsStateStack.push(graphicsState);

        graphicsState = graphicsState.copy();
    }

    protected void restoreGraphicsState() {
        // Q without a matching q is ignored rather than failing.
        if (graphicsStateStack.size() > 0)
            graphicsState = graphicsStateStack.pop();
    }

    /**
     * cm: receives the matrix built from the six operands; how it joins the current transform is
     * left to the extending class.
     */
    protected abstract void concatenateMatrix(Matrix newMatrix);

    protected abstract Matrix getCurrentMatrix();


    /**
     * Receives each painting operator together with the shared operand stack.
     */
    protected abstract void paintPath(PdfOperator op, Stack stack) throws PDFException;

    /**
     * Path construction and clipping operators; the implementation pops their coordinates from the
     * stack, e.g. four numbers for re.
     */
    protected abstract void handleOperator(PdfOperator op, Stack stack)
            throws PDFException;

    /**
     * Hook for d0/d1, empty here; bbox is null for d0.
     */
    protected void setGlyphMetrics(float fWidth, RectF bbox) {
    }

    /**
     * Stores the mask in the current graphics state object, so Q brings back the state object
     * saved at the matching q.
     */
    protected void setSoftMask(Drawable2 mask) {
        graphicsState.setSoftMask(mask);
    }

    /**
     * Do with a Form subtype hands the built form here.
     */
    protected abstract void drawForm(AppearanceDrawable form) throws PDFException;

    private void dispatchOperator(PdfOperator op, Stack stack)
            throws PDFException {
        String operator = op.getOperator();

        // Each name set is checked in turn; an unknown name is either a stray end-of-file marker
        // to ignore, two operators run together around q, or an error that processContent handles.
        if (STATE_OPERATORS.contains(operator))
            processGraphicsOperator(op, stack);
        else if (PATH_CONSTRUCTION_OPERATORS.contains(operator))
            handleOperator(op, stack);
        else if (PATH_PAINT_OPERATORS.contains(operator))
            paintPath(op, stack);
        else if (COLOR_OPERATORS.contains(operator))
            processColorOperator(op, stack);
        else if (TEXT_OPERATORS.contains(operator))
            processTextOperator(op, stack);
        else if (XOBJECT_OPERATORS.contains(operator))
            processXObject(op, stack);
        else if (TYPE3_OPERATORS.contains(operator))
            processType3Operator(op, stack);
        else if (MARKED_CONTENT_OPERATORS.contains(operator))
            processMarkedContent(op, stack);
        else {
            //Unknown operator.
            //Check for known corruption.
            if (op.isName("%%EOF")) {
                //An %%EOF mistakenly thought to be in content stream.
                //ignore.
            } else if (op.getOperator().contains("q")) {
                // Check to see if we have a concatenated Q or q operator.
                String operatorStr = op.getOperator();
                // Tokens such as Qq or fq split before the first q, or after it when q leads: Qq
                // gives Q and q, qQ gives q and Q. Each half is dispatched again, so qqq splits
                // repeatedly, and a half that is still unknown throws.
                int qndx = operatorStr.indexOf("q");
                if (qndx == 0)
                    qndx = 1;

                // Break the token in two and feed each operator independently.
                dispatchOperator(new PdfOperator(operatorStr.substring(0, qndx)), stack);
                dispatchOperator(new PdfOperator(operatorStr.substring(qndx, operatorStr.length())), stack);
            } else {
                // In lenient mode processContent logs this and clears the operand stack.
                throw new PDFException("Unrecognized command: "
                        + op.getOperator());
            }
        }
    }

    /**
     * TJ drawing: strings are drawn one after another on one saved canvas whose translation moves
     * with each advance, while numbers move the pen by n/1000 of the font size. Example: size 10
     * and element 250 give advance -2.5, so the next string starts 2.5 units further left.
     */
    protected void drawTextArray(PdfArray array, Canvas canvas)
            throws PDFException {
        // As in drawText, hidden optional content leaves both the canvas and textX untouched.
        if (optionalContent != null && !optionalContent.isVisible())
            return;

        canvas.save();
        canvas.concat(graphicsState.textMatrix);
        canvas.translate((float) graphicsState.textX, (float) graphicsState.textY);
        canvas.translate(0, (float) graphicsState.textRise);

        canvas.scale((float) graphicsState.horizontalScale, 1f);

        Matrix tempMatrix = null;
        if (graphicsState.needsGlyphTransform()) {
            tempMatrix = new Matrix(graphicsState.textMatrix);
            tempMatrix.preTranslate((float) graphicsState.textX, (float) graphicsState.textY);
            tempMatrix.preTranslate(0, (float) graphicsState.textRise);
            tempMatrix.preScale((float) graphicsState.horizontalScale, 1f);
        }

        float advance;
        for (int i = 0; i < array.size(); i++) {
            PdfObject obj = array.resolveElement(i);

            //Display text
            if (obj instanceof PdfString) {
                char[] chars = ((PdfString) obj).getChars();

                if (tempMatrix == null)
                    advance = graphicsState.font.drawString(chars, canvas,
                            graphicsState, null);
                else {
                    advance = graphicsState.font.drawString(chars, canvas,
                            graphicsState, new Matrix(tempMatrix));
                }

                // textX keeps the pen for later operators; the canvas translation below moves the
                // pen for the rest of this array.
                graphicsState.textX += advance;

                // In writing mode 1 the pen moves down by the advance instead of right.
                if (graphicsState.font.getWritingMode() == 1) { //Vertical

                    //Move pen down
                    canvas.translate(0, -advance);

                    // tempMatrix copies each canvas translation, so fonts drawing through it stay
                    // in step with the canvas.
                    if (tempMatrix != null)
                        tempMatrix.preTranslate(0, -advance);
                } else { //Horizontal

                    //Move pen right (the canvas is scaled horizontally already).
                    canvas.translate(advance / (float) graphicsState.horizontalScale, 0);

                    if (tempMatrix != null)
                        tempMatrix.preTranslate(advance / (float) graphicsState.horizontalScale, 0);
                }
            } else //Move pen by the adjustment in thousandths of an em
            {
                // Example: element -100 at size 12 gives advance 1.2, moving the pen right;
                // positive numbers move it left.
                advance = -(float) (GeometryUtils.toDouble(obj) / 1000.0 * graphicsState.font
                        .getSize());

                // textX gets the advance times the horizontal scale; the canvas is already scaled,
                // so it is translated by the bare advance below.
                graphicsState.textX += advance * graphicsState.horizontalScale;

                if (graphicsState.font.getWritingMode() == 1)//Vertical
                {
                    //Move pen down
                    canvas.translate(0, advance);
                    if (tempMatrix != null)
                        tempMatrix.preTranslate(0, advance);
                } else //Horizontal
                {

                    //Move pen right
                    canvas.translate(advance, 0);
                    if (tempMatrix != null)
                        tempMatrix.preTranslate(advance, 0);
                }
            }
        }

        // Restoring drops the per-element translations; only textX carries the pen position
        // forward.
        canvas.restore();
    }

    /**
     * TJ: receives the array of strings and kerning numbers; drawTextArray does the drawing for a
     * given canvas.
     */
    protected abstract void showTextArray(PdfArray array)
            throws PDFException;

    /**
     * Pops back to the most recent [ and inserts each popped item at the front, restoring source
     * order: [1 2 3] pops 3, 2, 1 and yields 1 2 3. The [ marker itself is consumed; without one
     * the whole stack becomes the array. A nested array was already built when its own ] arrived.
     */
    private PdfArray popArray(Stack stack) {

        //Collect the elements pushed since the opening bracket.
        PdfArray value = new PdfArray();
        while (stack.size() > 0) {
            PdfObject prev = (PdfObject) stack.pop();

            if (prev.isName("["))
                break;

            value.insertElement(prev, 0);
        }

        return value;
    }

    /**
     * gs: pops the state name, looks it up in the ExtGState resources and applies the keys it
     * knows; a missing entry throws, which processContent may log and skip.
     */
    private void applyExtGState(PdfOperator op, Stack stack)
            throws PDFException {
        PdfName name = (PdfName) stack.pop();
        PdfDictionary extGState = resources.getExtGState(name.getValue());
        if (extGState == null)
            throw new PDFException("Missing Extended Graphic State Dictionary: " + name.getValue());

        // Keys are applied in the order keys() gives them; none of the handled keys reads a value
        // another one sets.
        Enumeration keys = extGState.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            // LC and LJ pass through setLineCap and setLineJoin, where any value other than 0 or 1
            // selects the third style.
            if (GeometryUtils.equalObjects("LW", key))
                setLineWidth(GeometryUtils.toFloat(extGState.getResolvedExact(key)));
            else if (GeometryUtils.equalObjects("LC", key))
                setLineCap(GeometryUtils.toInt(extGState.getResolvedExact(key)));
            else if (GeometryUtils.equalObjects("LJ", key))
                setLineJoin(GeometryUtils.toInt(extGState.getResolvedExact(key)));
            else if (GeometryUtils.equalObjects("ML", key))
                setMiterLimit(GeometryUtils.toFloat(extGState.getResolvedExact(key)));
            // The keys from D to SA are not supported and are ignored.
            else if (GeometryUtils.equalObjects("D", key))
            {
            } else if (GeometryUtils.equalObjects("RI", key))
            {
            } else if (GeometryUtils.equalObjects("OP", key))
            {
            } else if (GeometryUtils.equalObjects("op", key))
            {
            } else if (GeometryUtils.equalObjects("OPM", key))
            {
            } else if (GeometryUtils.equalObjects("Font", key))
            {
            } else if (GeometryUtils.equalObjects("BG", key))
            {
            } else if (GeometryUtils.equalObjects("BG2", key))
            {
            } else if (GeometryUtils.equalObjects("UCR", key))
            {
            } else if (GeometryUtils.equalObjects("UCR2", key))
            {
            } else if (GeometryUtils.equalObjects("TR", key))
            {
            } else if (GeometryUtils.equalObjects("TR2", key))
            {
            } else if (GeometryUtils.equalObjects("HT", key))
            {
            } else if (GeometryUtils.equalObjects("HT2", key))
            {
            } else if (GeometryUtils.equalObjects("FL", key))
            {
            } else if (GeometryUtils.equalObjects("SM", key))
            {
            } else if (GeometryUtils.equalObjects("SA", key))
            {
            } else if (GeometryUtils.equalObjects("BM", key)) {
                // Only Multiply maps to a transfer mode, and only on the fill paint; any other
                // blend name clears it, and a non-name value is ignored.
                PdfObject blendMode = extGState.getResolvedExact(key);
                if (blendMode instanceof PdfName) {
                    if (((PdfName) blendMode).getValue().equals("Multiply")) {
                        graphicsState.getFillPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                    } else {
                        graphicsState.getFillPaint().setXfermode(null);
                    }
                }

            } else if (GeometryUtils.equalObjects("SMask", key)) {
                // A mask dictionary becomes a Drawable2; any other value, such as the name None,
                // clears the mask, except inside a transparency group, where the current mask is
                // kept.
                PdfObject soft = extGState.getResolvedExact(key);
                if (soft instanceof PdfDictionary) {
                    PdfDictionary dict = (PdfDictionary) soft;

                    setSoftMask(new Drawable2(dict, renderFactories, resources));
                }
                else if (!inTransparencyGroup) {
                	setSoftMask(null);
                }

            } else if (GeometryUtils.equalObjects("CA", key)) {
                // Outside a group the alpha is 255 times the value, so 0.5 gives 127; inside a
                // group the state's strokeAlpha is scaled instead, so 200 times 0.5 gives 100.
                // Only the stroke paint changes.
                float val = GeometryUtils.toFloat(extGState.getResolvedExact(key));
                int alpha = (inTransparencyGroup) ? ((int) (graphicsState.strokeAlpha * val)) : ((int) (255f * val));
                graphicsState.getStrokePaint().setAlpha(alpha);
            } else if (GeometryUtils.equalObjects("ca", key)) {
            	// Same rule as CA, using fillAlpha and the fill paint.
            	float val = GeometryUtils.toFloat(extGState.getResolvedExact(key));
            	int alpha = (inTransparencyGroup) ? ((int) (graphicsState.fillAlpha * val)) : ((int) (255f * val));
            	graphicsState.getFillPaint().setAlpha(alpha);
            } else if (GeometryUtils.equalObjects("AIS", key))
            // Ignored.
            {
            } else if (GeometryUtils.equalObjects("TK", key))
            // Ignored.
            {
            } else if (GeometryUtils.equalObjects("Type", key))
            // Ignored.
            {
            } else if (GeometryUtils.equalObjects("Name", key))
            // Ignored.
            {
            }
        }
    }

    /**
     * ML is passed straight to the stroke paint.
     */
    private void setMiterLimit(float value) {
        graphicsState.getStrokePaint().setStrokeMiter(value);
    }

    /**
     * 0 gives miter, 1 round, and anything else, including out-of-range values such as 5 or -1,
     * bevel.
     */
    private void setLineJoin(int lineJoin) {
        if (lineJoin == 0)
            graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.MITER);
        else if (lineJoin == 1)
            graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.ROUND);
        else
            graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.BEVEL);
    }

    /**
     * 0 gives butt, 1 round, and anything else square.
     */
    private void setLineCap(int lineCap) {
        if (lineCap == 0)
            graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.BUTT);
        else if (lineCap == 1)
            graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.ROUND);
        else
            graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.SQUARE);
    }

    private void setLineWidth(float width) {
        graphicsState.getStrokePaint().setStrokeWidth(width);
    }

    private void processColorOperator(PdfOperator op, Stack stack)
            throws PDFException {
        // Operands are popped last first, so 1 0 0 rg yields blue 0, green 0 and red 255.
        if (op.isName("rg") || op.isName("RG")) {
            // Each component is clamped to 0..1 before scaling and truncation: 0.5 gives 127, 1.2
            // gives 255 and -0.3 gives 0.
            int blue = (int) (Math.max(0, Math.min(1,
                    GeometryUtils.toFloat(stack.pop()))) * 255);
            int green = (int) (Math.max(0, Math.min(1,
                    GeometryUtils.toFloat(stack.pop()))) * 255);
            int red = (int) (Math.max(0, Math.min(1,
                    GeometryUtils.toFloat(stack.pop()))) * 255);

            if (op.isName("rg")) {
                // A plain colour also selects the device space and drops any fill pattern; the
                // alpha set by ca is kept in the new colour.
                graphicsState.fillColorSpace = RgbColorSpace.getInstance();

                int alpha = graphicsState.getFillPaint().getAlpha();
                graphicsState.getFillPaint().setColor(Color.argb(alpha, red, green, blue));

                graphicsState.setFillPattern(null);
            } else {
                graphicsState.strokeColorSpace = RgbColorSpace.getInstance();
                
                int alpha = graphicsState.getStrokePaint().getAlpha();
                graphicsState.getStrokePaint().setColor(Color.argb(alpha, red, green, blue));

                graphicsState.setStrokePattern(null);
            }
        } else if (op.isName("k") || op.isName("K")) {
            // CMYK values go to the colour space unclamped; setColor replaces alpha, so the saved
            // alpha is put back after it.
            float black = GeometryUtils.toFloat(stack.pop());
            float yellow = GeometryUtils.toFloat(stack.pop());
            float magenta = GeometryUtils.toFloat(stack.pop());
            float cyan = GeometryUtils.toFloat(stack.pop());

            int color = CmykColorSpace.getInstance().toColor(new float[]{cyan, magenta, yellow, black});

            if (op.isName("k")) {
                graphicsState.fillColorSpace = CmykColorSpace.getInstance();

                int alpha = graphicsState.getFillPaint().getAlpha();
                graphicsState.getFillPaint().setColor(color);
                graphicsState.getFillPaint().setAlpha(alpha);

                graphicsState.setFillPattern(null);
            } else {
                graphicsState.strokeColorSpace = CmykColorSpace.getInstance();
                
                int alpha = graphicsState.getStrokePaint().getAlpha();
                graphicsState.getStrokePaint().setColor(color);
                graphicsState.getStrokePaint().setAlpha(alpha);

                graphicsState.setStrokePattern(null);
            }
        } else if (op.isName("g") || op.isName("G")) {
            // One gray value fills all three channels; e.g. 0.25 gives 63, 63, 63.
            int gray = (int) (Math.max(0, Math.min(1,
                    GeometryUtils.toFloat(stack.pop()))) * 255);

            if (op.isName("g")) {
                graphicsState.fillColorSpace = GrayColorSpace.getInstance();

                int alpha = graphicsState.getFillPaint().getAlpha();
                graphicsState.getFillPaint().setColor(Color.argb(alpha, gray, gray, gray));

                graphicsState.setFillPattern(null);
            } else {
                graphicsState.strokeColorSpace = GrayColorSpace.getInstance();
                
                int alpha = graphicsState.getStrokePaint().getAlpha();
                graphicsState.getStrokePaint().setColor(Color.argb(alpha, gray, gray, gray));

                graphicsState.setStrokePattern(null);
            }
        } else if (op.isName("sc") || op.isName("SC") || op.isName("scn") || op.isName("SCN")) {
            // sc/scn use the fill space and SC/SCN the stroke space chosen by cs/CS; the numbers
            // are converted only through that space.
            ColorSpace colorSpace;

            if (op.isName("sc") || op.isName("scn"))
                colorSpace = graphicsState.fillColorSpace;
            else
                colorSpace = graphicsState.strokeColorSpace;

            // Check to see if there is a pattern name on the stack.
            PdfName patternName = null;
            // Only scn and SCN may end with a pattern name; on an empty stack peek throws, and
            // processContent treats that as a failed operator.
            if ((op.isName("scn") || op.isName("SCN")) && stack.peek() instanceof PdfName) {
                patternName = (PdfName) stack.pop();
            }

            // Every remaining operand becomes a component, bottom to top, and the stack is
            // emptied; the count is not checked against the colour space.
            float[] comps = new float[stack.size()];
            for (int i = 0; i < stack.size(); i++)
                comps[i] = GeometryUtils.toFloat(stack.elementAt(i));

            stack.clear();

            // set the pattern if available.
            if (patternName != null) {
                PdfDictionary pattern = resources.getPattern(patternName.getValue());

                // make sure we find a pattern dictionary for rendering.
                if (pattern != null) {
                    // Patterns come from the shared pattern cache; a missing pattern dictionary or
                    // a null paint leaves the current colour and pattern unchanged.
                    ClipDrawer paint = renderFactories.getPatternCache().getPattern(pattern, renderFactories, resources);

                    // Pass the color of the given components to a tiling pattern.
                    if (comps.length > 0 && paint instanceof TilingPattern && colorSpace instanceof PatternColorSpace) {
                        ((TilingPattern) paint).setPatternIndex(colorSpace.toColor(comps));
                    }

                    // make sure the pattern was able to be parsed and created properly.
                    if (paint != null) {
                        if (op.isName("sc") || op.isName("scn"))
                            graphicsState.setFillPattern(new ShadingPaint(paint));
                        else
                            graphicsState.setStrokePattern(new ShadingPaint(paint));
                    }
                }
            } else {
                // Without a pattern name the components are converted by the current space, the
                // paint's alpha is kept, and any pattern is dropped.
                if (op.isName("sc") || op.isName("scn")) {
                    int alpha = graphicsState.getFillPaint().getAlpha();
                    graphicsState.getFillPaint().setColor(colorSpace.toColor(comps));
                    graphicsState.getFillPaint().setAlpha(alpha);

                    graphicsState.setFillPattern(null);
                } else {
                    int alpha = graphicsState.getStrokePaint().getAlpha();
                    graphicsState.getStrokePaint().setColor(colorSpace.toColor(comps));
                    graphicsState.getStrokePaint().setAlpha(alpha);

                    graphicsState.setStrokePattern(null);
                }
            }
        } else if (op.isName("CS") || op.isName("cs")) {
            // CS/cs pop one operand, a name or an array, and build the space from it; the current
            // colour itself is not changed.
            PdfObject colorSpaceDict = (PdfObject) stack.pop();
            ColorSpace colorSpace = renderFactories.getColorSpaceFactory().create(
                    colorSpaceDict, resources, renderFactories);

            if (op.isName("CS"))
                graphicsState.strokeColorSpace = colorSpace;
            else
                graphicsState.fillColorSpace = colorSpace;
        } else {
            throw new PDFException("Unsupported color operation: " + op);
        }
    }

    private void processXObject(PdfOperator op, Stack<PdfObject> stack) throws PDFException {
        // Do pops one name, resolves it among the XObject resources and branches on Subtype; a
        // missing resource throws.
        PdfName name = (PdfName) stack.pop();
        PdfDictionary xobjDictionary = resources.getXObject(name.getValue());
        if (xobjDictionary == null)
            throw new PDFException("Missing Resource: " + name.getValue());

        // Images go through the image loader, forms through the form factory, both with the page
        // resources.
        if (xobjDictionary.getResolved("Subtype").isKey(
                "Image"))
            drawImageData(renderFactories.getImages().getImage((PDFStream) xobjDictionary, resources, renderFactories));
        else if (xobjDictionary.getResolved("Subtype").isKey(
                "Form")) {
            drawForm(renderFactories.getFormFactory().create((PDFStream) xobjDictionary, renderFactories, resources, null));
        } else if (xobjDictionary.getResolved("Subtype").isKey(
                "PS")) {
            //PS XObjects are ignored.
        } else {
            // Unknown subtypes are skipped silently unless strict mode is on.
            if (ErrorLogger.isStrictMode())
                throw new PDFException("Unsupported XObject type: " + xobjDictionary.getResolved("Subtype"));
        }
    }

    /**
     * sh: receives the paint built by ShadingFactory for the current transform.
     */
    protected abstract void fillShading(ClipDrawer paint);

    /**
     * Called for Do images and for inline images after ID.
     */
    protected abstract void drawImageData(BaseImage img);


    private void processMarkedContent(PdfOperator op, Stack stack)
            throws PDFException {
        // BMC saves the current gate, so the matching EMC restores it, though BMC itself never
        // changes the gate.
        if (op.isName("BMC")) {
            markedContentGates.push(optionalContent);
            //Retrieve the tag name.
            PdfName name = (PdfName) stack.pop();

            if (name != null)
                beginMarkedContent(name.toString());
        } else if (op.isName("BDC")) {
            // The gate is saved before any change, so EMC restores it whether or not this section
            // sets a new one.
            markedContentGates.push(optionalContent);
            // Operands are tag then properties, so the properties come off the stack first.
            PdfObject prev = (PdfObject) stack.pop(); //Either the property list or a name.

            // Retrieve the tag of the marked content.
            PdfObject name = (PdfObject) stack.pop();

            // Only an OC tag affects visibility; its properties may be an inline dictionary or a
            // name looked up through resources.getProperties. Example: /OC /L1 BDC looks up L1,
            // and text drawing is gated by it until the matching EMC.
            if (name.isKey("OC")) {
                PdfDictionary propDict = null;
                if (prev instanceof PdfDictionary)
                    propDict = (PdfDictionary) prev;
                else if (prev instanceof PdfName) {
                    propDict = resources.getProperties(((PdfName) prev).getValue());
                }

                // If the lookup fails, the outer gate stays in force.
                if (propDict != null)
                    optionalContent = new OptionalContentGate(propDict, renderFactories.getLayerManager());
            }
        } else if (op.isName("EMC")) {
            // End the marked content sequence.
            // Restore the optional content gate in effect before the matching BMC or BDC.
            optionalContent = markedContentGates.isEmpty() ? null : markedContentGates.pop();
            // An EMC with no open section sets the gate to null and still calls endMarkedContent.
            endMarkedContent();
        } else if (op.isName("DP")) {
            //Do nothing.
            stack.pop();
            // DP takes a tag and a property list, so a second operand is dropped; MP below drops
            // only its tag.
            stack.pop();
        } else if (op.isName("MP")) {
            //Do nothing.
            stack.pop();
        } else {
            throw new PDFException(
                    "Unrecognized marked content command: " + op.getOperator());
        }
    }

    /**
     * Consumes one end of line, CR LF, CR or LF, and reports whether it did; e.g. CR LF LF
     * consumes only the first two bytes, so the second LF stays for the data.
     */
    private boolean skipEndOfLine(PositionTrackingStream streamIS)
            throws IOException {
        boolean eol = false;
        int c = streamIS.peek();
        if (c == '\r') //CR
        {
            streamIS.read();
            c = streamIS.peek();
            eol = true;
        }
        if (c == '\n') //LF
        {
            streamIS.read();
            eol = true;
        }

        return eol;
    }

    /**
     * Generic inline reader: skips the separator after ID, collects bytes through
     * readUntilDelimiter, and returns them without the end marker and one trailing CR, LF or CR
     * LF.
     */
    private byte[] readInlineData(PositionTrackingStream streamIS,
                                  String endMark, String endMark2,
                                  boolean skipWhitespaceFirst, boolean skipWhitespaceDuring,
                                  boolean skipClosingThirdPartyEOD) throws PDFException {
        try {

            // Only one separator is skipped: an end of line, or else a single whitespace byte when
            // skipWhitespaceFirst is set.
            boolean eolFirst = skipEndOfLine(streamIS);
            int c = streamIS.peek();

            // Skip a single whitespace byte between the ID operator and the
            // data, unless an end of line was already skipped.
            if (skipWhitespaceFirst
                    && DelimiterTable.CHAR_TYPES[c] == 1
                    && !eolFirst) {
                streamIS.read();
            }

            ByteAccumulator accumulator = readUntilDelimiter(streamIS, endMark,
                    endMark2, skipWhitespaceDuring, skipClosingThirdPartyEOD);

            // Remove the end marker and a trailing CR LF, LF or CR.
            int length = accumulator.size() - endMark.length();

            // Data no longer than the marker, e.g. when the stream ended early, yields an empty
            // array.
            if (length <= 0)
                return new byte[0];

            byte currByte = accumulator.byteAt(length - 1);

            if (currByte == 0x0A) {
                // 0D 0A was detected
                if (length > 1 && accumulator.byteAt(length - 2) == 0x0D)
                    length = length - 2;
                else // 0A was detected
                    length = length - 1;
            } else if (currByte == 0x0D) {
                // 0D was detected
                length = length - 1;
            }

            return accumulator.toByteArray(length);
        } catch (IOException e) {
            throw new PDFException("Error reading file.");
        }
    }

    /**
     * Pops value, then key, until the << marker, so pairs are met from last to first: in << /A 1
     * /A 2 >> the value 2 is met first and kept. A non-name key throws, and if the stack runs out
     * the dictionary built so far is returned.
     */
    private PdfDictionary popDictionary(Stack stack) throws PDFException {
        //Collect the key/value pairs pushed since the opening marker.
        PdfDictionary dict = new PdfDictionary();

        while (stack.size() > 0) {
            PdfObject value = (PdfObject) stack.pop();

            if (value.isName("<<"))
                break;

            PdfObject key = (PdfObject) stack.pop();
            //Keys must be names.
            if (key instanceof PdfName) {
                PdfName name = (PdfName) key;

                // Only the first occurrence of a key is kept.
                if (dict.getResolvedExact(name.getValue()) == null)
                    dict.put(name.getValue(), value);
            } else if (key.isName("<<")) {
                // An odd item right after <<, as in << 5 >>, is dropped and the marker consumed.
                break;
            } else {
                throw new PDFException("Invalid dictionary entry.");
            }
        }

        return dict;
    }

    /**
     * An empty array, as in [] 0 d, turns dashing off; otherwise the array and phase become a
     * DashPathEffect.
     */
    private void setDashPattern(float phase, PdfArray pattern)
            throws PDFException {
        if (pattern.size() > 0)
            graphicsState.getStrokePaint().setPathEffect(new DashPathEffect(DrawingUtil.toDashArray(pattern), phase));
        else
            graphicsState.getStrokePaint().setPathEffect(null);
    }

    private void processGraphicsOperator(PdfOperator op, Stack stack)
            throws PDFException {
        if (op.isName("q"))
            saveGraphicsState();
        else if (op.isName("Q"))
            restoreGraphicsState();
        else if (op.isName("cm")) {
            // cm operands a b c d e f are popped in reverse order, then laid out by toMatrixValues
            // for Android's Matrix.
            float f = GeometryUtils.toFloat(stack.pop());
            float e = GeometryUtils.toFloat(stack.pop());
            float d = GeometryUtils.toFloat(stack.pop());
            float c = GeometryUtils.toFloat(stack.pop());
            float b = GeometryUtils.toFloat(stack.pop());
            float a = GeometryUtils.toFloat(stack.pop());

            Matrix mat = new Matrix();
            mat.setValues(DrawingUtil.toMatrixValues(a, b, c, d, e, f));
            concatenateMatrix(mat);
        } else if (op.isName("w"))
            setLineWidth(GeometryUtils.toFloat(stack.pop()));
        else if (op.isName("J"))
            setLineCap(GeometryUtils.toInt(stack.pop()));
        else if (op.isName("j"))
            setLineJoin(GeometryUtils.toInt(stack.pop()));
        else if (op.isName("M"))
            setMiterLimit(GeometryUtils.toFloat(stack.pop()));
        else if (op.isName("d")) {
            // d takes an array and then a phase, as in [3 2] 0 d, so the phase is on top.
            float phase = GeometryUtils.toFloat(stack.pop());
            PdfArray pattern = (PdfArray) stack.pop();
            setDashPattern(phase, pattern);
        } // Rendering intent and flatness are ignored.
        else if (op.isName("ri"))
            stack.pop();
        else if (op.isName("i"))
            stack.pop();
        else if (op.isName("gs")) {
            applyExtGState(op, stack);
        } else
            throw new PDFException("Unrecognized command: " + op.getOperator());
    }

    private void processType3Operator(PdfOperator op, Stack stack)
            throws PDFException {
        // d0 takes wx wy and d1 takes wx wy llx lly urx ury; operands come off in reverse, and
        // only wx and, for d1, the box reach setGlyphMetrics.
        if (op.isName("d0")) {
            stack.pop();//Not using the y value, pop it off
            float wx = GeometryUtils.toFloat(stack.pop());
            setGlyphMetrics(wx, null);
        } else if (op.isName("d1")) {
            float ury = GeometryUtils.toFloat(stack.pop());
            float urx = GeometryUtils.toFloat(stack.pop());
            float lly = GeometryUtils.toFloat(stack.pop());
            float llx = GeometryUtils.toFloat(stack.pop());
            stack.pop();//Not using the y value, pop it off
            float wx = GeometryUtils.toFloat(stack.pop());
            // The box is passed as RectF(left llx, top lly, right urx, bottom ury) with no
            // reordering.
            setGlyphMetrics(wx, new RectF(llx, lly, urx, ury));
        } else if (op.isName("BX")) {
            // Begin compatibility section. Do Nothing right now
        } else if (op.isName("EX")) {
            // End Compatibility section. Do Nothing right now
        } else if (op.isName("sh")) {
            // sh fills with a shading found by name through resources.findShading and built for
            // the current transform; a null paint draws nothing, while a missing shading throws.
            PdfName name = (PdfName) stack.pop();
            PdfDictionary shade = resources.findShading(name.getValue());
            if (shade == null)
                throw new PDFException("Missing Shading dictionary.");

            ClipDrawer paint = ShadingFactory.create(shade, renderFactories, resources, graphicsState.transform);
            if (paint != null) {
                fillShading(paint);
            }
        } else {
            throw new PDFException("Unrecognized type 3 command: "
                    + op.toString());
        }
    }

    /**
     * Copies the resolved value under the full key and leaves the short key in place; an absent
     * short key changes nothing.
     */
    private void copyDictEntry(PdfDictionary dict, String oldKey, String newKey)
            throws PDFException {
        if (dict.getResolved(oldKey) != null)
            dict.put(newKey, dict.getResolved(oldKey));
    }

    /**
     * Flate inline data may contain EI by chance, so each EI followed by whitespace other than
     * NUL, or by the stream end, is tested: the data gathered since the last test is fed to one
     * Inflater, and the marker counts only when inflation finishes. Otherwise scanning goes on
     * with the inflater state kept, so each test feeds only new bytes.
     */
    private byte[] readFlateInlineData(PositionTrackingStream streamIS)
            throws PDFException {
        Inflater inflater = new Inflater();
        try {

            // Same single-separator skip as in readInlineData.
            boolean eolFirst = skipEndOfLine(streamIS);
            int c = streamIS.peek();
            if (DelimiterTable.CHAR_TYPES[c] == 1 && !eolFirst)
                streamIS.read();

            String endMark = "EI";
            ByteAccumulator accumulator = new ByteAccumulator(512);
            int prev = 0;
            // Start of the bytes not yet passed to the inflater.
            int testStart = 0;

            c = streamIS.read();
            while (c != -1) {
                accumulator.append((byte) c);

                // Check to see if we have an end marker.
                if (c == endMark.charAt(prev)) {
                    prev++;
                    // Found the end marker.
                    if (prev == endMark.length()) {
                        // The byte after EI decides whether a test is made; e.g. EIx continues the
                        // scan without one.
                        int next = streamIS.peek();
                        if (next == -1 || (DelimiterTable.CHAR_TYPES[next] == 1 && next != 0)) {
                            // The marker ends the data once the data before it inflates completely.
                            byte[] bytes = accumulator.getBytes(
                                    testStart, accumulator.size()
                                            - endMark.length()
                                            - 1);
                            // A finished or dictionary-needing stream ends the data; otherwise
                            // testStart is advanced by the number of bytes just fed, so the next
                            // test starts after them.
                            if (testInflate(bytes, inflater))
                                break;
                            testStart = testStart + bytes.length;
                            prev = 0;
                        } else //Not an end marker, reset counter.
                            if (c == endMark.charAt(0)) {
                                prev = 1;
                            } else {
                                prev = 0;
                            }
                    }
                } else {
                    // Check to see if this character might actually be an end marker
                    if (c == endMark.charAt(0)) {
                        prev = 1;
                    }
                    else {
                        prev = 0;
                    }
                }

                c = streamIS.read();
            }

            // Only the two marker bytes are cut, so unlike readInlineData a separator before EI
            // stays in the data. If the stream ended without a confirmed marker, the last two
            // bytes are cut all the same.
            int end = accumulator.size() - endMark.length();
            if (end <= 0)
                return new byte[0];

            return accumulator.toByteArray(end);
        } catch (IOException e) {
            throw new PDFException("Error reading file.");
        } finally {
            // end() frees the Inflater's native memory on every path, including exceptions.
            inflater.end();
        }
    }

    private byte[] readRunLengthInlineData(PositionTrackingStream streamIS)
            throws PDFException {
        try {

            boolean eolFirst = skipEndOfLine(streamIS);
            int c = streamIS.peek();
            if (!eolFirst && DelimiterTable.CHAR_TYPES[c] == 1)
                streamIS.read();

            // The stream is drained through RunLengthInputStream and the decoded output is
            // discarded; the result is whatever getRecordedBytes returns.
            RunLengthInputStream rLIS = new RunLengthInputStream(streamIS, true);
            while (rLIS.read() != -1) {
            }

            return rLIS.getRecordedBytes();
        } catch (IOException e) {
            throw new PDFException("Error reading inline RL image", e);
        }
    }

    /**
     * Feeds the bytes and inflates into a scratch buffer until a call returns 0, throwing the
     * output away; the answer is whether the stream has finished or needs a preset dictionary.
     * Malformed data throws, which aborts the inline image read.
     */
    private boolean testInflate(byte[] bytes, Inflater inflater)
            throws PDFException {
        inflater.setInput(bytes);

        byte[] nBuffer = new byte[4096];
        try {
            // Inflate until no more output is produced.
            for (int i = inflater.inflate(nBuffer, 0, nBuffer.length); i >= 0; i = inflater
                    .inflate(nBuffer, 0, nBuffer.length))
                if (i == 0)
                    return inflater.finished() || inflater.needsDictionary();
        } catch (DataFormatException e) {
            throw new PDFException(
                    "Data format exception during test inflate", e);
        }

        return false;
    }

    private byte[] readUnfilteredImageData(PdfDictionary inlineImageDict,
                                           PositionTrackingStream streamIS) throws PDFException {

        // Unfiltered data is read by size, rows times bytes per row, and EI is then skipped,
        // because raw samples could contain the bytes E I.
        int columns = GeometryUtils.toInt(inlineImageDict
                .getResolved("Width"));
        int rows = GeometryUtils.toInt(inlineImageDict
                .getResolved("Height"));

        // Without dimensions, read up to the EI marker.
        if (columns == 0 && rows == 0)
            return readInlineData(streamIS, "EI", null, true, false, false);

        // BitsPerComponent defaults to 8.
        int bPC = GeometryUtils.toIntOrDefault(inlineImageDict
                .getResolved("BitsPerComponent"), 8);

        ColorSpace cs = RgbColorSpace.getInstance();

        PdfObject imageColorSpace = inlineImageDict
                .getResolved("ColorSpace");
        if (imageColorSpace != null)
            cs = renderFactories.getColorSpaceFactory().create(imageColorSpace,
                    resources,
                    renderFactories);
        else if (GeometryUtils.toBooleanOrDefault(inlineImageDict
                .getResolved(IMAGE_MASK_KEY), false)) {
            // Without a ColorSpace the size assumes RGB, unless ImageMask is true, which gives one
            // gray component at 1 bit.
            cs = GrayColorSpace.getInstance();
            bPC = 1;
        }

        // Overflow guards: bPC is capped so rowBits times bPC stays within Integer.MAX_VALUE times
        // 8 bits, and below rows times rowWidth must fit in an int for the buffer.
        long rowBits = (long) columns * cs.getComponentCount();
        if (columns < 0 || rows < 0 || bPC < 0
                || (rowBits > 0 && bPC > Integer.MAX_VALUE * 8L / rowBits))
            throw new PDFException("Invalid inline image size.");

        // Rows are padded to whole bytes: 10 RGB pixels at 8 bits give 240 bits, 30 bytes; 5 mask
        // pixels at 1 bit give (5 + 7) / 8 = 1 byte.
        long rowWidth = ((rowBits * bPC) + 7) / 8;
        if (rows > 0 && rowWidth > Integer.MAX_VALUE / rows)
            throw new PDFException("Invalid inline image size.");

        try {
            boolean eol = skipEndOfLine(streamIS);

            int c = streamIS.peek();

            // Skip a single whitespace byte between the ID operator and the
            // data, unless an end of line was already skipped.
            if (!eol && DelimiterTable.CHAR_TYPES[c] == 1) {
                streamIS.read();
            }

            // Example: 4 rows of 30 bytes allocate 120; afterwards skipToEndOfInlineImage consumes
            // everything up to and including the next EI.
            byte[] dataBuffer = new byte[(int) (rows * rowWidth)];
            streamIS.read(dataBuffer);

            skipToEndOfInlineImage(streamIS);
            return dataBuffer;
        } catch (IOException e) {
            throw new PDFException("Error reading inline image", e);
        }
    }

    private void skipToEndOfInlineImage(PositionTrackingStream streamIS)
            throws IOException {

        String endMark = "EI";
        int c = streamIS.read();
        int lastFound = 0;
        while (c != -1) {
            if (c == endMark.charAt(lastFound)) {
                lastFound++;

                if (lastFound == endMark.length())
                    return;
            }
            else if (c == endMark.charAt(0)) {
                lastFound = 1;
            }
            else {
                lastFound = 0;
            }

            c = streamIS.read();
        }
    }

    /**
     * Process operators to begin, end or set font.
     *
     * @param op    The text operator
     * @param stack The stack of operands
     * @throws PDFException If the operator is unknown
     */
    private void processTextOperator(PdfOperator op, Stack stack)
            throws PDFException {
        if (op.isName("BT"))
        // Set text matrix and text line matrix to identity.
        {
            // BT starts each text object from an identity text matrix and the origin; leading,
            // spacing, font and rise carry over.
            graphicsState.textMatrix = new Matrix();
            resetTextPosition();
        } else if (op.isName("ET"))
            endText();
        else if (op.isName("Td")) // Move text position
        {
            // tx ty Td has ty on top, so ty is popped first.
            double ty = GeometryUtils.toDouble(stack.pop());
            double tx = GeometryUtils.toDouble(stack.pop());

            moveTextPosition(tx, ty);
        } else if (op.isName("TD")) // Set leading and move text position
        {
            double ty = GeometryUtils.toDouble(stack.pop());
            double tx = GeometryUtils.toDouble(stack.pop());
            // TD also sets leading to -ty, so 0 -14 TD gives leading 14, and a later T* moves down
            // another 14.
            graphicsState.leading = -ty;
            moveTextPosition(tx, ty);
        } else if (op.isName("Tc")) // Set character spacing
        {
            graphicsState.charSpacing = GeometryUtils.toDouble(stack.pop());
        } else if (op.isName("Tw")) // Set word spacing
        {
            graphicsState.wordSpacing = GeometryUtils.toDouble(stack.pop());
        } else if (op.isName("Tz")) // Set horizontal scaling
        {
            // Tz is a percentage: 100 gives 1.0 and 50 gives 0.5.
            graphicsState.horizontalScale = (GeometryUtils.toDouble(stack.pop()) / 100d);
        } else if (op.isName("TL")) // Set leading
        {
            graphicsState.leading = GeometryUtils.toDouble(stack.pop());
        } else if (op.isName("Tf")) // Set font and size
            setFont(op, stack);
        else if (op.isName("Tr")) // Set text rendering mode
            graphicsState.renderMode = GeometryUtils.toInt(stack.pop());
        else if (op.isName("Ts")) // Set text rise
        {
            graphicsState.textRise = GeometryUtils.toDouble(stack.pop());
        } else if (op.isName("Tj")) // Shows a text string
        {
            // Tj with no operand left is ignored.
            if (stack.isEmpty())
                return;

            PdfString str = (PdfString) stack.pop();

            showText(str.getChars());
        } else if (op.isName("'")) //Move to next line and show string
        {
            PdfString str = (PdfString) stack.pop();

            moveToNextLine();
            showText(str.getChars());
        } else if (op.isName("\"")) //Move to next line and show string after setting spacing parameters
        {
            // " operands are aw ac string, so they come off as string, ac, aw; spacing is set
            // before the move and the show.
            PdfString str = (PdfString) stack.pop();

            double charSpace = GeometryUtils.toDouble(stack.pop());
            double wordSpace = GeometryUtils.toDouble(stack.pop());

            graphicsState.wordSpacing = wordSpace;
            graphicsState.charSpacing = charSpace;
            moveToNextLine();
            showText(str.getChars());
        } else if (op.isName("TJ")) //Show text and allow fine control of kerning
        {
            PdfArray array = (PdfArray) stack.pop();
            showTextArray(array);
        } else if (op.isName("Tm")) //Set text matrix
        {
            // Tm replaces the text matrix rather than multiplying it, and resets the line start
            // and pen to its origin.
            float f = GeometryUtils.toFloat(stack.pop());
            float e = GeometryUtils.toFloat(stack.pop());
            float d = GeometryUtils.toFloat(stack.pop());
            float c = GeometryUtils.toFloat(stack.pop());
            float b = GeometryUtils.toFloat(stack.pop());
            float a = GeometryUtils.toFloat(stack.pop());

            float[] matrix = DrawingUtil.toMatrixValues(a, b, c, d, e, f);
            graphicsState.textMatrix.setValues(matrix);

            resetTextPosition();
        } else if (op.isName("T*")) {
            moveToNextLine();
        } else
            throw new PDFException("Unrecognized text command: " + op);
    }

    /**
     * Applies the font index on the stack, and the full operator in op, to the
     * graphics state.
     *
     * @param op    The two character font operator (Tf)
     * @param stack The stack of operands (name and size)
     * @throws PDFException If the font cannot be loaded.
     */
    private void setFont(PdfOperator op, Stack stack) throws PDFException {
        PdfName font = null;
        // Tf operands are name then size, so the size is popped first.
        float size = GeometryUtils.toFloat(stack.pop());
        font = (PdfName) stack.pop();

        PdfDictionary fontDict = resources.findFontDictionary(font.getValue());
        FontMetrics fm = null;

        // We could not find the font, so use a placeholder font.
        if (fontDict == null) {
            // A missing font resource does not fail: a placeholder of the requested size is used,
            // with a message naming the font.
            fm = FontFactory.createMissingFont(size, "Missing Font: " + font);
        } else {
            // Fonts come from the shared cache, fetched with the size and the current fill colour.
            fm = renderFactories.getFontCache().getFont(fontDict, size, renderFactories, resources, graphicsState.getFillPaint().getColor());
        }

        graphicsState.font = fm;
    }

    /**
     * Reads up to the end marker. When a second end marker is given, it is
     * searched for first and the end marker after it.
     */
    private ByteAccumulator readUntilDelimiter(PositionTrackingStream streamIS,
                                               String endMark, String endMark2, boolean justReadWhiteSpaceDelimiters,
                                               boolean skipClosingThirdPartyEOD) throws IOException {
        // If the second end mark is null, use the first one
        boolean primaryEndMark = false;
        // With no second marker the search goes straight to the final marker; otherwise it first
        // looks for endMark2, such as ~ for ASCII85, anywhere, then for endMark.
        if (endMark2 == null) {
            endMark2 = endMark;
            primaryEndMark = true;
        }

        int prev = 0;
        ByteAccumulator accumulator = new ByteAccumulator(512);

        int c = streamIS.read();
        while (c != -1) {
            // Whitespace is dropped when only whitespace delimiters are expected
            if (!justReadWhiteSpaceDelimiters || DelimiterTable.CHAR_TYPES[c] != 1) {

                accumulator.append((byte) c);

                // Check to see if we have an end marker.
                if (c == endMark2.charAt(prev)) {
                    prev++;
                    // Found the end marker.
                    if (prev == endMark2.length()) {
                        // Keep a single closing '>' after the marker.
                        if (skipClosingThirdPartyEOD) {
                            // Whatever followed, one > is appended, so both ~EI and ~>EI yield
                            // data ending in ~>.
                            if (streamIS.peek() == '>')
                                streamIS.read();
                            accumulator.append((byte) '>');
                            skipClosingThirdPartyEOD = false;
                        }

                        if (!primaryEndMark) {
                            // Second end mark found, now look for the first one.
                            primaryEndMark = true;
                            endMark2 = endMark;
                            prev = 0;
                        } else {
                            // The final marker counts only before whitespace other than NUL or at
                            // the stream end; e.g. EIx resets the counter and the scan goes on.
                            int next = streamIS.peek();

                            // The end marker counts only before whitespace or the end of the stream.
                            if (next == -1 || (DelimiterTable.CHAR_TYPES[next] == 1 && next != 0))
                                return accumulator;

                            if (c == endMark2.charAt(0)) {
                                prev = 1;
                            } else {
                                prev = 0;
                            }
                        }
                    }
                } else if (c == endMark2.charAt(0)) {
                    prev = 1;
                }
                else {
                    prev = 0;
                }
            }

            c = streamIS.read();
        }

        // At the stream end everything read is returned, and the caller still cuts the marker
        // length from it.
        return accumulator;
    }
}
