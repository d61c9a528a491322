/*
 * ORMLite row of the EdwFieldStroke table: EDWStroke's columns plus a generated key and the id of
 * the field instance it belongs to.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EdwFieldStroke")
public class EDWFieldStroke extends EDWStroke {

	@DatabaseField(generatedId = true)
	public int fieldStrokeId;

	@DatabaseField
	public long fieldInstanceId;

	public int getFieldStrokeId() {
		return fieldStrokeId;
	}
}
