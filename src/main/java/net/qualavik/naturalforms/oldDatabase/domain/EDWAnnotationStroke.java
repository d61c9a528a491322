/*
 * ORMLite row of the EdwAnnotationStroke table: EDWStroke's columns plus a generated key and the
 * id of the attachment instance it refers to.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EdwAnnotationStroke")
public class EDWAnnotationStroke extends EDWStroke {

	@DatabaseField(generatedId = true)
	public int annotationStrokeId;

	@DatabaseField
	public long attachementInstanceId;

	public int getAnnotationStrokeId() {
		return annotationStrokeId;
	}
}
