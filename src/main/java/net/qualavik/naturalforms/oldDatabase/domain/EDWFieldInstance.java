/*
 * ORMLite entity holding one entered value of a form field in EdwFieldInstance, together with GPS
 * metadata, a modified flag, a validation error, and modified and submitted dates. It refers to
 * its EDWFormInstance both through a foreign column and through a separate formInstanceId column.
 * GPS metadata is kept as a string with backslashes removed, and on read it is parsed into a
 * Jackson ObjectNode by the application's shared objectMapper.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName = "EdwFieldInstance")
public class EDWFieldInstance implements CoreDomain {

	public EDWFieldInstance() {}

	/**
	 * Assigned by the database on create and written back by ORMLite.
	 */
	@DatabaseField(generatedId = true)
	public int fieldInstanceId;

	@DatabaseField
	public long fieldId;

	@DatabaseField
	public String fieldValue;

	@DatabaseField
	public String gpsMetaData;

	@DatabaseField
	public boolean isFieldModified;

	@DatabaseField
	public String fieldValidationError;

	/**
	 * As an ORMLite foreign field this column stores only the referenced form instance's id, and a
	 * loaded object has just that id filled in; nothing here keeps it in step with formInstanceId.
	 */
	@DatabaseField(foreign = true)
	public EDWFormInstance formInstance;

	@DatabaseField
	public long formInstanceId;

	@DatabaseField
	public Date modifiedDate;

	@DatabaseField
	public Date submittedDate;

	public long getFieldId() {
		return fieldId;
	}

	public void setFieldId(long fieldId) {
		this.fieldId = fieldId;
	}

	public long getFormInstanceId() {
		return formInstanceId;
	}

	public void setFormInstanceId(long formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	/**
	 * Strips every backslash, saves the stripped text back into the field, then parses it, so
	 * stored {\"lat\":1} becomes {"lat":1}. Returns null when the field is null, when parsing
	 * fails, or when the JSON is not an object, because the ClassCastException is caught as well.
	 */
	public ObjectNode getGpsMetaData() {
		ObjectNode metaData = null;
		if (gpsMetaData != null && gpsMetaData.length() >= 0) {
			gpsMetaData = gpsMetaData.replace("\\", "");
			try {
				metaData = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(gpsMetaData);
			} catch (Exception e) {

			}
		}
		return metaData;
	}

	public void setGpsMetaData(String gpsMetaData) {
		// Because this strips on the way in, a value set here is already free of backslashes when
		// the getter strips again.
		if (gpsMetaData != null && gpsMetaData.length() >= 0) gpsMetaData = gpsMetaData.replace("\\", "");
		this.gpsMetaData = gpsMetaData;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Date getSubmittedDate() {
		return submittedDate;
	}

	public void setSubmittedDate(Date submittedDate) {
		this.submittedDate = submittedDate;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public EDWFormInstance getFormInstance() {
		return formInstance;
	}

	public void setFormInstance(EDWFormInstance formInstance) {
		this.formInstance = formInstance;
	}

	public int getFieldInstanceId() {
		return fieldInstanceId;
	}

	public void setFieldInstanceId(int fieldInstanceId) {
		this.fieldInstanceId = fieldInstanceId;
	}

	public String getFieldValidationError() {
		return fieldValidationError;
	}

	public void setFieldValidationError(String fieldValidationError) {
		this.fieldValidationError = fieldValidationError;
	}

	public boolean isFieldModified() {
		return isFieldModified;
	}

	public void setFieldModified(boolean isFieldModified) {
		this.isFieldModified = isFieldModified;
	}

}
