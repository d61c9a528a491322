/*
 * Background task that submits form content to a URL with an HTTP(S) POST. It normalizes and
 * validates the URL, sets up the connection, and picks a content type from the submit action's
 * flags. It then streams either the whole PDF or the form data as XFDF, HTML form encoding or FDF,
 * using the inherited writers. The progress dialog is dismissed and the response is passed to the
 * controller. Any exception is stored in m_Exception instead of being thrown, and executeAfter
 * does no further work.
 */
package com.solvalio.android.pdf.form.field;

import android.app.Activity;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SubmitFormTask2 extends SubmitFormTask {
	
	private String url;
	
	public SubmitFormTask2(AcroForm form, FormSubmitter.SubmitCallback submitListener, String productName, Activity context, String url, SubmitFormAction submitForm) {
		super(form, submitListener, productName, context, submitForm);
		
		this.url = url;
	}

	@Override
	protected Void executeBackground() {
		DataOutputStream stream = null;
		HttpURLConnection connection = null;
		try {
			URL urlObj;
			try {
				urlObj = new URL(url);
			} catch (MalformedURLException e) {
				
				url = "http://" + url; //$NON-NLS-1$
				urlObj = new URL(url);
			}
			
			String protocol = urlObj.getProtocol();
			if (protocol == null || !(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				throw new PDFException("Unrecognized protocol: " + protocol); //$NON-NLS-1$

			// set up a connection
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			// Advertises the formats the server may send back, which the controller later receives
			// with their content type.
			connection.setRequestProperty("Accept", "text/html, text/plain, application/vnd.fdf, application/vnd.adobe.xfdf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			connection.setRequestProperty("Solvalio-Product", m_ProductName); //$NON-NLS-1$
			
			// Extract flags form the PDF object
			int flags = m_SubmitForm.getFlags();
			// Each option is one bit of the submit action's flags.
			boolean includeNoValueFields = (flags & FLAG_INCLUDENOVALUEFIELDS) != 0;
			boolean includeExclude = (flags & FLAG_INCLUDEEXCLUDE) != 0;
			PdfArray fields = m_SubmitForm.getFields();
			boolean saveWholeDoc = (flags & FLAG_SUBMITPDF) != 0;

			// choose the content type
			String contentType;	
			// Submitting the whole document overrides the XFDF and HTML flags and needs
			// m_Controller to write the PDF.
			if (saveWholeDoc){
				if (m_Controller == null){
					throw new PDFException("Unable to save entire document."); //$NON-NLS-1$
				}
				contentType = "application/pdf"; //$NON-NLS-1$
			} else {
				contentType = "application/vnd.fdf"; //$NON-NLS-1$
				// XFDF is checked before HTML, so when both bits are set the request is XFDF. The
				// writer chosen below uses the same order, so the header always matches the body.
				if ((flags & FLAG_XFDF) != 0) { // XFDF ?
					contentType = "application/vnd.adobe.xfdf"; //$NON-NLS-1$
				} else if ((flags & FLAG_EXPORTHTML) != 0){ // HTML?
					contentType = "application/x-www-form-urlencoded"; //$NON-NLS-1$
				} 
			}
			
			connection.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
			
			stream = new DataOutputStream(connection.getOutputStream());
			// stream the form as it is indicated by the submit action
			if (saveWholeDoc){
				// stream entire pdf
				writePDF(stream, m_Controller);		
			} else {
				// stream form data only
				if ((flags & FLAG_XFDF) != 0) { // XFDF ?
					writeXFDF(m_Acroform, stream, includeNoValueFields, includeExclude, fields);
				} else if ((flags & FLAG_EXPORTHTML) != 0){ // HTML?
					writeHTML(m_Acroform, stream, includeNoValueFields, includeExclude, fields, m_Context);
				} else { // must be FDF
					writeFDF(m_Acroform, stream, includeNoValueFields, includeExclude, fields);
				}
			}

			// The dialog is dismissed before blocking on the response code.
			m_Dialog.dismiss();
			int responseCode = connection.getResponseCode();
			// Status codes of 400 and above read the error stream, because HttpURLConnection's
			// getInputStream throws for error statuses.
			m_Controller.handleResponse(responseCode, connection.getContentType(), responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
		} catch (Exception e ){
			// The dismiss is wrapped so that a second failure does not replace the exception being
			// saved.
			try {
				m_Dialog.dismiss();
			} catch (Exception ex){}
			// save this exception
			m_Exception = e;
		} finally {		
			// close stream
			if (connection != null)
				connection.disconnect();
			
			// Flush and close errors are ignored so that the original outcome is kept.
			if (stream != null){
				try {
					stream.flush();
					stream.close();
				} catch (IOException e) {}					
			}
		}
		// Always null; the outcome is reported through the controller or m_Exception.
		return null;
	}

	@Override
	protected void executeAfter() {
	}

}
