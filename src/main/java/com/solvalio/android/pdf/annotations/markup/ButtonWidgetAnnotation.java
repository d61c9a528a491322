/*
 * Keeps the state of a button form widget read from its annotation dictionary. Parsing records two
 * values: the on state, found by getOnState in the normal appearance dictionary, and the current
 * appearance state from AS. The on value can then be read or replaced through the WidgetButton
 * getter and setter, and parsing again overwrites it. buildAppearanceStream writes nothing to the
 * content writer.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetButton;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Enumeration;

public abstract class ButtonWidgetAnnotation extends WidgetAnnotation implements WidgetButton
{
	protected String onValue;

	public ButtonWidgetAnnotation(float pageHeight, BaseFormField field)
	{
		super(pageHeight, field);
	}

	/**
	 * Returns the first key of AP's N entry, in the dictionary's enumeration order, that is not
	 * Off. For example, N with keys Off and Yes gives "Yes". The result is null when dict is null,
	 * AP is absent, N is absent or not a dictionary, or N has only an Off key. AP must be a
	 * dictionary when present, or the cast throws.
	 */
	protected static String getOnState(PdfDictionary dict) throws PDFException
	{
		if (dict != null)
		{
			PdfDictionary appearances = (PdfDictionary) dict.getResolved("AP");
			if (appearances != null)
			{
				PdfObject appearance = appearances.getResolved("N");
				if (appearance != null && appearance instanceof PdfDictionary)
				{
					for (Enumeration<?> e = ((PdfDictionary) appearance).keys(); e.hasMoreElements();)
					{
						String stateName = (String) e.nextElement();
						if (!GeometryUtils.equalObjects(stateName, "Off"))
						{
							return stateName;
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter contentWriter, ProcessOptions pdfOptions)  throws PDFException
	{

	}

	@Override
	protected void parseSpecific(PdfDictionary annot, GraphicsState gst, PageResources res, Destinations dests, float pageHeight) throws PDFException
	{
		// find the on value of the widget annotation.  It is the item in the AP dictionary that is not Off
		onValue = getOnState(annot);

		// AS must resolve to a name. When AS is absent, appearanceState keeps its earlier value.
		PdfName state = (PdfName) annot.getResolved("AS");
		if (state != null) {
			
			appearanceState = state.getValue();
		}
	}

	@Override
	public String getOnValue()
	{
		return onValue;
	}

	@Override
	public void setOnValue(String value)
	{
		this.onValue = value;
	}
}
