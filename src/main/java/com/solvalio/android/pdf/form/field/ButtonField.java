/*
 * Adds to the base form field the type tag reported for button fields and three bit masks for
 * reading the field flags word. The constructor passes every argument unchanged to BaseFormField.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Stack;

public abstract class ButtonField extends BaseFormField {

    public static final String BUTTON_FIELD_TYPE = "Btn";

    /**
     * Single-bit masks to AND against the field flags word: 1 << 14 is 0x4000, 1 << 15 is 0x8000
     * and 1 << 16 is 0x10000.
     */
    public static final int NO_TOGGLE_TO_OFF_FLAG = 1 << 14;
    public static final int RADIO_FLAG            = 1 << 15;
    public static final int PUSH_BUTTON_FLAG      = 1 << 16;

    protected ButtonField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary dict, PageResources formResources,
                    GraphicsState context, int objNo, int genNo, Destinations dests, boolean recursive,
                    Stack<BaseFormField> widgetFields) throws PDFException {
        super(acroForm, parent, dict, formResources, context, objNo, genNo, dests, recursive, widgetFields);
    }

    @Override
    public String getFieldType() {
        // Each button subclass reports the same "Btn" type tag unless it overrides this.
        return BUTTON_FIELD_TYPE;
    }
}
