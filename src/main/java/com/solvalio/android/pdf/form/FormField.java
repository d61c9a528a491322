package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.actions.TriggerActions;

import java.util.Vector;

/** A field of an interactive form (PDF 1.7, 12.7.3): its names, flags, kids, widgets and actions. */
public interface FormField {
	String getFieldName();

	void setFieldName(String name);

	/** The name with the names of its parents, joined by dots. */
	String getFullFieldName();

	String getAltFieldName();

	void setAltFieldName(String name);

	String getUserName();

	void setUserName(String name);

	String getMapFieldName();

	void setMapFieldName(String name);

	void setFieldFlags(int flags);

	boolean isReadOnly();

	void setReadOnly(boolean readOnly);

	boolean isRequired();

	void setRequired(boolean required);

	boolean isNoExport();

	void setNoExport(boolean noExport);

	void setHidden(boolean hidden);

	void setPrintable(boolean printable);

	Vector getKids();

	Vector getWidgets();

	TriggerActions getTriggerActions();

	void setTriggerActions(TriggerActions actions);

	/** Gives the field its default value again. */
	void reset() throws PDFException;

	/** The kind of field in words, e.g. TextField or CheckBox. */
	String getFieldTypeDesc();

	/** Whether the field holds no value. */
	boolean isEmpty();
}
