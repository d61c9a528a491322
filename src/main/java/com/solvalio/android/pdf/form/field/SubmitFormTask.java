/*
 * Base asynchronous task for submitting form data. onPreExecute shows a non-cancelable progress
 * dialog, doInBackground runs the subclass's executeBackground, and onPostExecute either reports
 * m_Exception in a toast or calls executeAfter. The static writers serialise the fields chosen by
 * ActionUtil.filterFields as FDF, XFDF, URL-encoded name=value text, or a full PDF from the
 * callback. The base class never dismisses m_Dialog, so subclasses must do that.
 */
package com.solvalio.android.pdf.form.field;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public abstract class SubmitFormTask extends AsyncTask<Void, Void, Void> {

	protected AcroForm m_Acroform;
	protected FormSubmitter.SubmitCallback m_Controller;
	protected String m_ProductName;
	protected Activity m_Context;
	protected ProgressDialog m_Dialog;
	/**
	 * Set on the background thread by subclasses and read on the UI thread in onPostExecute. A
	 * non-null value suppresses executeAfter.
	 */
	protected Exception m_Exception;
	protected SubmitFormAction m_SubmitForm;
	

	public final static String MIME_PDF = "application/pdf";
	public final static String MIME_FDF = "application/vnd.fdf";
	public final static String MIME_XDP = "application/vnd.adobe.xdp+xml";
	public final static String MIME_XFDF = "application/vnd.adobe.xfdf";
	public final static String MIME_HTML = "text/html";
	public final static String MIME_TEXT = "text/plain";

	/**
	 * Bit flags tested with "&", so several can be set at once.
	 */
	public final static int FLAG_INCLUDEEXCLUDE = 0x00000001;
	public final static int FLAG_INCLUDENOVALUEFIELDS = 0x00000002;

	public final static int FLAG_XFDF = 0x00000020;
	public final static int FLAG_EXPORTHTML = 0x00000004;
	public final static int FLAG_SUBMITPDF = 0x00000100;

	public SubmitFormTask(AcroForm acroForm, FormSubmitter.SubmitCallback controller,
			String productName, Activity context, SubmitFormAction submitForm) {
		m_Acroform = acroForm;
		m_Controller = controller;
		m_ProductName = productName;
		m_Context = context;
		m_SubmitForm = submitForm;
	}

	protected static void writeFDF(AcroForm form, OutputStream out, boolean includeNoValueFields, boolean includeExclude, PdfArray fieldNames)
			throws IOException, PDFException {
		((AcroFormImpl) form).writeFdf(out, null, includeNoValueFields, ActionUtil.filterFields(includeExclude, fieldNames, form.getFieldList()));
	}

	protected static void writeXFDF(AcroForm form, OutputStream out, boolean includeNoValueFields, boolean includeExclude, PdfArray fieldNames)
			throws IOException, PDFException {
		((AcroFormImpl) form).writeXfdf(out, null, includeNoValueFields, ActionUtil.filterFields(includeExclude, fieldNames, form.getFieldList()));
	}
	
	/**
	 * Joins pairs with "&", skipping fields whose shouldApply is false. For example, two fields
	 * give "a=Yes&b=". Only DataOutputStream and FileOutputStream receive the data; other stream
	 * types get nothing.
	 */
	protected static void writeHTML(AcroForm form, OutputStream out, boolean includeNoValueFields, boolean includeExclude, PdfArray fieldNames, Activity context) throws UnsupportedEncodingException, IOException, PDFException {
		StringBuffer data = new StringBuffer();
		List fieldList = ActionUtil.filterFields(includeExclude, fieldNames, form.getFieldList());
		for (int i = 0; i < fieldList.size(); ++i) {
			BaseFormField fld = (BaseFormField) fieldList.get(i);
			if (!fld.shouldApply(includeNoValueFields)) {
				continue;
			}
			// Adds the separator only between pairs, never before the first one.
			if (data.length() > 0) {
				data.append("&");
			}
			fld.appendValue(data, includeNoValueFields);
		}
		
		if(out instanceof DataOutputStream)
		{
			DataOutputStream dataOut = (DataOutputStream)out;
			dataOut.writeBytes(data.toString());
		}
		else if( out instanceof FileOutputStream) {
			FileOutputStream dataOut = (FileOutputStream)out;
			dataOut.write(data.toString().getBytes());
		}
		
	}
	

	protected static void writePDF(OutputStream out, FormSubmitter.SubmitCallback controler)
			throws IOException, PDFException {
		controler.writeRequestBody(out);
	}
	
	
	protected abstract Void executeBackground();

	@Override
	protected Void doInBackground(Void... params) {
		return executeBackground();
	}

	@Override
	protected void onPostExecute(Void result) {
		
		if (m_Exception != null) {
			Log.e("", Log.getStackTraceString(m_Exception));
			Toast.makeText(
					m_Context,
					"Error encoding form data: " + m_Exception.getMessage(),
					Toast.LENGTH_LONG).show();

		} else {
			executeAfter();
		}

	}

	protected abstract void executeAfter();
	

	@Override
	protected void onPreExecute() {
		m_Dialog = new ProgressDialog(m_Context);
		m_Dialog.setMessage(StringLookup.lookup("submittingdata"));
		m_Dialog.setCancelable(false);
		m_Dialog.show();
	}

}
