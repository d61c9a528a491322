package com.solvalio.notes;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PointF;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.notes.actions.DocumentHost;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.gesture.DocumentController;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The annotating viewer a host embeds: the viewer with the notes toolbar (drawing tools, new
 * document, save), annotations that can be selected, moved, changed, copied, pasted and deleted,
 * form fields filled on the page, and signing. A host that signs gives its key with
 * setSigningInformation.
 */
public class QPDFNotesView extends QPDFViewerView implements DocumentHost {
	private SigningInformation signingInformation;

	public QPDFNotesView(Activity activity) {
		this(activity, VIEW_MODE.VERTICAL_CONTINUOUS);
	}

	public QPDFNotesView(Activity activity, VIEW_MODE mode) {
		super(activity, mode);
	}

	@Override
	protected DocumentController createController(VIEW_MODE mode) {
		return new DocumentController(this, true, mode);
	}

	/** The key and certificates signature fields are signed with (null: signing is refused). */
	public void setSigningInformation(SigningInformation info) {
		signingInformation = info;
	}

	public SigningInformation getSigningInformation() {
		return signingInformation;
	}

	/** Saves over the document's file; a document without one is saved as. */
	@Override
	public void save() {
		if (getDocument().getPDFSource().canSave())
			controller.saveToPath(null);
		else
			controller.saveAs();
	}

	@Override
	public void save(String path) {
		controller.saveToPath(path);
	}

	@Override
	public void saveAs() {
		controller.saveAs();
	}

	@Override
	public void newDoc() {
		controller.newDocument();
	}

	@Override
	public void addNewPage() {
		controller.appendPage();
	}

	@Override
	public void signAndSaveAs(SignatureField signatureField, SigningInformation signingCert) {
		controller.showSignDialog(signatureField, signingCert);
	}

	@Override
	public Dialog initAnnotContextDialog(AnnotComponent comp) {
		return controller.createContextMenu(comp);
	}

	/** The properties dialog of the component's annotation; justAdded for one the user just drew. */
	@Override
	public Dialog initAnnotPropsDialog(AnnotComponent comp, boolean justAdded) {
		return controller.createPropsDialog(comp, justAdded);
	}

	@Override
	public Dialog initPageContextDialog(PDFPageView pageView, PointF touchPoint) {
		return controller.createPageContextMenu(pageView, touchPoint);
	}

	@Override
	public void clearDrawingTool() {
		controller.resetTools();
	}

	@Override
	public void startDrawingTool(AnnotDrawingTool tool) {
		controller.setDrawingTool(tool);
	}

	/** Pastes the annotation copied to the clipboard where the page was long-pressed. */
	public void paste(PDFPageView pageView, PointF point) {
		controller.pasteAnnotation(pageView, point);
	}
}
