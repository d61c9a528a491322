/*
 * Reads a name-tree node's Names array, which alternates name strings with action dictionaries. It
 * builds a table from each name to a JSAction made from that dictionary's JS entry. The table is
 * filled once in the constructor, and getActions returns the table itself, so every caller sees
 * and can change the same table.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.actions.JSAction;

public class JsActionMap {
	private java.util.Hashtable actions = new java.util.Hashtable();


	public JsActionMap(PdfDictionary parent) throws PDFException {
		loadNames(parent);
	}
	
	/**
	 * Returns null unless the object is a dictionary whose JS entry is a stream or a string; the
	 * stream content or the string text becomes the script.
	 */
	private JSAction extractAction(PdfObject resolved) throws PDFException {
		JSAction action = null;
		if (resolved instanceof PdfDictionary) {
			PdfDictionary actionDict = (PdfDictionary)resolved;
			PdfObject jsCode = actionDict.getResolvedExact("JS");
			if (jsCode == null)
				return action;
			
			if (jsCode instanceof PDFStream)
				action = new JSAction((PDFStream)jsCode);
			else if (jsCode instanceof PdfString)
				action = new JSAction(jsCode.getText());
		}
		
		return action;
	}
	
	private void loadNames(PdfDictionary root) throws PDFException {
		PdfArray children = (PdfArray) root.getResolvedExact("Names");
		if (children != null) {
			// Steps over name/value pairs two at a time; with five entries, pairs start at 0 and
			// 2, and the lone name at 4 gets no action. Entries with a missing name or action are
			// skipped, and a repeated name replaces the earlier action.
			for (int k = 0; k < children.size(); k+=2) {
				PdfString name = (PdfString) children.resolveElement(k);
				JSAction action = children.size() > k + 1 ? extractAction(children.resolveElement(k + 1)) : null;
				if (name != null && action != null) {
					actions.put(name.getText(), action);
				}
			}
		}
	}


	public java.util.Hashtable getActions() {
		return actions;
	}

	


}
