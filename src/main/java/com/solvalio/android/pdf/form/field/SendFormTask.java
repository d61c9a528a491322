/*
 * Exports form data to a temp file in the external cache directory on a background thread, then
 * renames the file and opens an email chooser on the UI thread. executeBackground picks the format
 * from the submit flags and records it in mExtension. executeAfter then uses mExtension and
 * mTmpFile, so it depends on that earlier step. When the background step stores an exception, the
 * base class shows an error instead of calling executeAfter.
 */
package com.solvalio.android.pdf.form.field;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SendFormTask extends SubmitFormTask{

	/**
	 * Created in executeBackground, then replaced by the renamed copy in copyTempFileAs.
	 */
	File mTmpFile;
	String mDocName;
	String mExtension;

	public SendFormTask(AcroForm acroForm, FormSubmitter.SubmitCallback controller, String productName, Activity context, SubmitFormAction submitForm, String docName) {
		super(acroForm, controller, productName, context, submitForm);
		mDocName = docName;
	}

	private void copyTempFileAs(String extension, String docName){
		// Only acts on a file that still has its "TMP…tmp" temp name, so a file that was already
		// renamed is left alone.
		if(mTmpFile.getName().startsWith("TMP") && mTmpFile.getName().endsWith(".tmp") ){
			if(extension.equalsIgnoreCase(".fdf") || extension.equalsIgnoreCase(".xfdf")
					|| extension.equalsIgnoreCase(".html")){
				
				
				// For example, "Report.pdf" with ".xfdf" becomes "Report_form.xfdf". For ".pdf"
				// the document name is used unchanged.
				if(docName.endsWith(".pdf"))
					docName = docName.substring(0, docName.lastIndexOf(".pdf"));
				
				docName = docName + "_form" + extension; 
			}
			
			FileInputStream fin = null;
			FileOutputStream fos = null;
			try {
				
				File newFile = new File(mTmpFile.getParentFile(),docName);
						
				fin = new FileInputStream(mTmpFile);
				fos = new FileOutputStream(newFile);
		          
				
		        byte[] bytes = new byte[1024];
		           
		        int read = -1;
		           
		        // Stops when read returns -1 at end of stream, and also on a zero-byte read.
		        while((read = fin.read(bytes))>0){
					fos.write(bytes, 0, read); 
		        }
		           
		        fin.close();
		        fos.close();
				
				// The temp file is deleted only after a complete copy. If anything fails before
				// this point, mTmpFile keeps pointing at the temp file.
				mTmpFile.delete();
				mTmpFile = newFile;
				
			} catch(Exception ex){}
			finally {
				try {
					if(fin != null)
						fin.close();
				} catch(IOException e) {}
				try {
					if(fos != null)
						fos.close();
				} catch(IOException e) {}
			}
			
		}
	}

	@Override
	protected void executeAfter() {

		if(mTmpFile != null){
			
			//open the email client and send the file from here
			if(mExtension == null)
				mExtension = "";
			if(mDocName == null)
				mDocName = "";
			
			copyTempFileAs(mExtension, mDocName);
			//rename with extension
			
			String dest = m_SubmitForm.getSubmitURL(); 
			
			//remove all maito tags
			if (dest.startsWith("//")) {
				dest = dest.substring(2);
			}
			if (dest.startsWith("mailto:")) {
				dest = dest.substring(7);
			}

			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The type is always application/pdf, whatever export format was written. The subject
			// is the file name.
			emailIntent.setType("application/pdf");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mTmpFile.getName());

			// Putting the created file Uri to the Extra options of the share sheet
			 emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mTmpFile.getPath()));
						
			 // A recipient is added only when the submit URL leaves a non-blank address.
			 if (!GeometryUtils.isBlank(dest)) {
			      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
			    		  dest
			      });
			  }


		     m_Context.startActivity(Intent.createChooser(emailIntent, "Email"));

		
		}
		
	}

	@Override
	protected Void executeBackground() {
		FileOutputStream out = null;
		try {
			
			// Format precedence is PDF, then XFDF, then HTML, with FDF as the default. For
			// example, flags 0x24 (XFDF plus HTML) produce XFDF.
			int flags = m_SubmitForm.getFlags();

			boolean includeNoValueFields = (flags
					& SubmitFormTask.FLAG_INCLUDENOVALUEFIELDS) != 0;
			boolean includeExclude = (flags & SubmitFormTask.FLAG_INCLUDEEXCLUDE) != 0;

			PdfArray fields = m_SubmitForm.getFields();


			mTmpFile = File.createTempFile("TMP_",".tmp", m_Context.getExternalCacheDir());
			mTmpFile.deleteOnExit();

			out = new FileOutputStream(mTmpFile);
			
			if ((flags & SubmitFormTask.FLAG_SUBMITPDF) != 0) {
				SendFormTask.writePDF(out, m_Controller);
				mExtension = ".pdf";
			} else if ((flags & SubmitFormTask.FLAG_XFDF) != 0) {
				SendFormTask.writeXFDF(m_Acroform, out, includeNoValueFields, includeExclude, fields);
				mExtension = ".xfdf";
			} else if ((flags & SubmitFormTask.FLAG_EXPORTHTML) != 0) {
				SendFormTask.writeHTML(m_Acroform, out, includeNoValueFields, includeExclude, fields, m_Context);
				mExtension = ".html";
			} else {
				SendFormTask.writeFDF(m_Acroform, out, includeNoValueFields, includeExclude, fields);
				mExtension = ".fdf";
			}

			out.close();
			m_Dialog.dismiss();
		} catch (Exception e) {
			
			try {
				m_Dialog.dismiss();
			} catch (Exception ex) {
			}
			
			m_Exception = e;
		}
		finally {
			
			try {
				if( out != null )
				{
					out.flush();
					out.close();
				}
			} catch (IOException e) {
		
			}
			
		}
		
		return null;
	}

}
