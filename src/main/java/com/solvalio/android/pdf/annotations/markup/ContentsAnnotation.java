/*
 * Holds an annotation's Contents text and mirrors it into the annotation dictionary. Parsing fills
 * the field from the dictionary's Contents string. setContents updates both the field and the
 * dictionary entry, removing the entry for null. The field is still set when there is no
 * dictionary.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.GraphicsState;

public abstract class ContentsAnnotation extends ActionAnnotation {
	protected String contents;

	public ContentsAnnotation(float pageHeight) {
		super(pageHeight);
	}

	/**
	 * Null removes the Contents key. setInDictionary is not read.
	 */
	private void setContentsInternal(String newContents,
            boolean setInDictionary)
    {
        contents = newContents;

        if (dictionary != null)
        {
            if (newContents != null)
            {
                dictionary.put("Contents", new PdfString(newContents));
            }
            else
            {
                dictionary.removeKey("Contents");
            }
        }
    }

	@Override
	protected void parseSpecific(PdfDictionary annot, GraphicsState gst, com.solvalio.android.pdfViewer.content.PageResources res, Destinations dests, float pageHeight) throws PDFException
	{
		// Contents must resolve to a PdfString, or the cast throws. When it is absent, the field
		// keeps its earlier value.
		if (annot.getResolved("Contents") != null)
			contents = ((PdfString) annot.getResolved("Contents")).getString();
	}


	@Override
	public String getContents()
	{
		return contents;
	}

	public void setContents(String contents) {
		setContentsInternal(contents, true);
	}

}
