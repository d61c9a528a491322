/*
 * ORMLite entity for one instance of a form in EdwFormInstance. It holds the form id, a name, the
 * owning user id and a runtime id. It records created, modified, submitted, audit and delete
 * dates, and completed, submitted, image-modified and check-buttons-deleted flags. Its generated
 * formInstanceId is the key that EDWFieldInstance stores through its foreign field.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "EdwFormInstance")
public class EDWFormInstance implements CoreDomain {

	/**
	 * ORMLite needs this no-argument constructor to build objects from rows.
	 */
	public EDWFormInstance() {}

	@DatabaseField(canBeNull = true)
	public Date auditTimestamp;

	@DatabaseField(canBeNull = true)
	public Date createdDate;

	@DatabaseField
	public long formId;

	@DatabaseField(canBeNull = true)
	public Date modifiedDate;

	@DatabaseField
	public String name;

	@DatabaseField(canBeNull = true)
	public boolean isCompleted;

	@DatabaseField
	public boolean isSubmitted;

	/**
	 * Assigned by the database on create and written back by ORMLite. It is an int here, while
	 * EDWFieldInstance and EDWFormAttachmentInstance keep formInstanceId as a long.
	 */
	@DatabaseField(generatedId = true)
	public int formInstanceId;

	@DatabaseField(canBeNull = true)
	public String runtimeId;

	@DatabaseField(canBeNull = true)
	public Date submittedDate;

	@DatabaseField
	public int userId;

	/**
	 * No columnName is given, so ORMLite names the column after the field, and the column is
	 * ImageModified with a capital I.
	 */
	@DatabaseField
	public boolean ImageModified;

	@DatabaseField
	public boolean checkButtonsDeleted;

	/**
	 * Declared without canBeNull, which defaults to true, so a form instance may have no delete
	 * date.
	 */
	@DatabaseField
	public Date deleteDate;

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public long getFormId() {
		return formId;
	}

	public void setFormId(long formId) {
		this.formId = formId;
	}

	public int getFormInstanceId() {
		return this.formInstanceId;
	}

	public void setFormInstanceId(int formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	public boolean isSubmitted() {
		return isSubmitted;
	}

	public void setSubmitted(boolean isSubmitted) {
		this.isSubmitted = isSubmitted;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRuntimeId() {
		return runtimeId;
	}

	public void setRuntimeId(String runtimeId) {
		this.runtimeId = runtimeId;
	}

	public Date getSubmittedDate() {
		return submittedDate;
	}

	public void setSubmittedDate(Date submittedDate) {
		this.submittedDate = submittedDate;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public Date getAuditTimestamp() {
		return auditTimestamp;

	}

	public void setAuditTimestamp(Date auditTimestamp) {
		this.auditTimestamp = auditTimestamp;
	}

	public boolean isImageModified() {
		return ImageModified;
	}

	public void setImageModified(boolean imageModified) {
		// Assigns without this. because the parameter differs from the field only in the case of
		// its first letter.
		ImageModified = imageModified;
	}

	public boolean isCheckButtonsDeleted() {
		return checkButtonsDeleted;
	}

	public void setCheckButtonsDeleted(boolean checkButtonsDeleted) {
		this.checkButtonsDeleted = checkButtonsDeleted;
	}

	public Date getDeleteDate() {
		return deleteDate;
	}

	public void setDeleteDate(Date deleteDate) {
		this.deleteDate = deleteDate;
	}
}
