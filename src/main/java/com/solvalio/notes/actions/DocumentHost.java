/*
 * Declares what a screen hosting an open PDF document must provide: saving in place, to a given
 * path or through a dialog, and saving with a signature; creating new documents and pages;
 * exposing the document, context and activity; building the context and properties dialogs for
 * annotations and pages; and setting or clearing the active annotation drawing tool. The interface
 * carries no behaviour, so each implementation decides how these calls interact.
 */
package com.solvalio.notes.actions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public interface DocumentHost {

	public void save();
	public void saveAs();
	public void newDoc();
	public void addNewPage();
	public void signAndSaveAs (SignatureField signatureField, SigningInformation signingCert);
	public PDFDocument getDocument();
	public void save(String path);
	public Context getContext();
	public Activity getActivity();
	public Dialog initAnnotContextDialog (AnnotComponent comp);
	public Dialog initAnnotPropsDialog (AnnotComponent comp, boolean justAdded);
	public Dialog initPageContextDialog (PDFPageView pageView, PointF touchPoint);
	public void clearDrawingTool();
	public void startDrawingTool(AnnotDrawingTool tool);
	
}
