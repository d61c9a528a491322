/*
 * ORMLite entity for one attachment of a form instance in EdwFormAttachmentInstance, holding a
 * description, MIME type, reference URL, modified date, deleted and modified flags, a hash and
 * JSON metadata. The form instance is held only as a long id. Metadata is stored with backslashes
 * removed and is parsed into a Jackson ObjectNode on read. The hash is tied to the modified flag,
 * which discards it when set to true.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName = "EdwFormAttachmentInstance")
public class EDWFormAttachmentInstance implements CoreDomain {

	/**
	 * No-argument constructor that ORMLite uses to create instances when it reads rows.
	 */
	public EDWFormAttachmentInstance() {}

	@DatabaseField(generatedId = true)
	public int attachmentInstanceId;

	@DatabaseField
	public long attachmentId;

	@DatabaseField
	public String descr;

	@DatabaseField
	public long formInstanceId;

	@DatabaseField
	public String metaData;

	@DatabaseField
	public String mimeType;

	@DatabaseField
	public Date modifiedDate;

	@DatabaseField
	public String referenceURL;

	@DatabaseField
	public boolean isDeleted;

	@DatabaseField
	public boolean isAttachmentModified;

	@DatabaseField
	public String hash;

	public long getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(long attachmentId) {
		this.attachmentId = attachmentId;
	}

	/**
	 * Widens the int generated id to long, while the setter still takes an int.
	 */
	public long getAttachmentInstanceId() {
		return attachmentInstanceId;
	}

	public void setAttachmentInstanceId(int attachmentInstanceId) {
		this.attachmentInstanceId = attachmentInstanceId;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public long getFormInstanceId() {
		return formInstanceId;
	}

	public void setFormInstanceId(long formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	/**
	 * The local metaData shadows the field, hence this.metaData. As a side effect the stored text
	 * loses its backslashes. Null is returned for a null field, for bad JSON, or for a result that
	 * is not an object.
	 */
	public ObjectNode getMetaData() {
		ObjectNode metaData = null;
		if (this.metaData != null && this.metaData.length() >= 0) {
			this.metaData = this.metaData.replace("\\", "");
			try {
				metaData = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(this.metaData);
			} catch (Exception e) {

			}
		}
		return metaData;
	}

	public void setMetaData(String metaData) {
		if (metaData != null && metaData.length() >= 0) metaData = metaData.replace("\\", "");
		this.metaData = metaData;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getReferenceURL() {
		return referenceURL;
	}

	public void setReferenceURL(String referenceURL) {
		this.referenceURL = referenceURL;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public boolean isAttachmentModified() {
		return isAttachmentModified;
	}

	/**
	 * Setting true clears hash to null, and setting false leaves any hash in place. So a hash of
	 * "ab" stays "ab" after false, but becomes null after true and stays null after a later false.
	 */
	public void setAttachmentModified(boolean isAttachmentModified) {
		if (isAttachmentModified) hash = null;
		this.isAttachmentModified = isAttachmentModified;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
}
