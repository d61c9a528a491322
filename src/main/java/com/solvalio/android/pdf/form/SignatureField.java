package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;

import java.util.Date;

/** A signature field (FT Sig). */
public interface SignatureField extends FormField {
	boolean hasBeenSigned();

	/** The result of validating the signature, or null while unsigned. */
	SignatureValidity getSignatureValidity();

	/** Whether the signature was made by this device's user (a signature the library made). */
	boolean isSignAuthor();

	/** Removes the signature value; false when there is none. */
	boolean clearSignature();

	String getSignName();

	void setSignName(String name) throws PDFException;

	Date getSignDateTime();

	void setSignDateTime(Date date) throws PDFException;

	String getSignLocation();

	void setSignLocation(String location) throws PDFException;

	String getSignReason();

	void setSignReason(String reason) throws PDFException;

	String getCustomProperty(String name) throws PDFException;

	void setCustomProperty(String name, String value) throws PDFException;

	String getSignCustomProperty(String name) throws PDFException;
}
