/*
 * ORMLite entity describing a form field definition in EdwFormField: its names, control and value
 * types, input and visible rectangles, page and group ids, text formatting, mandatory and GPS
 * flags, and default value. Callers read the public fields directly; getName is the only accessor.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EdwFormField")
public class EDWFormField implements CoreDomain {

	/**
	 * Used as the column name, so queries can refer to the id column through this constant.
	 */
	public static final String ID_FIELD_ID = "id";

	/**
	 * A plain id, not a generated one. The caller must set it before create, and ORMLite uses it
	 * to update rows and look them up by id.
	 */
	@DatabaseField(columnName = ID_FIELD_ID, id = true)
	public long fieldId;

	/**
	 * canBeNull = true is ORMLite's default, so inputOriginX, which is declared without it, is
	 * mapped the same way. On primitive fields the flag cannot make the Java value null.
	 */
	@DatabaseField(canBeNull = true)
	public String displayName;

	@DatabaseField(canBeNull = true)
	public String controlType;

	@DatabaseField(canBeNull = true)
	public String name;
	
	@DatabaseField(canBeNull = true)
	public String valueType;

	@DatabaseField
	public int inputOriginX;

	@DatabaseField(canBeNull = true)
	public int inputOriginY;

	@DatabaseField(canBeNull = true)
	public int inputWidth;

	@DatabaseField(canBeNull = true)
	public int visibleWidth;

	@DatabaseField(canBeNull = true)
	public int inputHeight;

	@DatabaseField(canBeNull = true)
	public int visibleOriginX;

	@DatabaseField(canBeNull = true)
	public int visibleOriginY;

	@DatabaseField(canBeNull = true)
	public long componentGroupId;

	@DatabaseField(canBeNull = true)
	public long pageId;

	@DatabaseField(canBeNull = true)
	public String formatMask;

	@DatabaseField(canBeNull = true)
	public boolean isMandatory;

	@DatabaseField(canBeNull = true)
	public String color;

	@DatabaseField(canBeNull = true)
	public String fontName;

	@DatabaseField(canBeNull = true)
	public double fontSize;

	@DatabaseField(canBeNull = true)
	public String watermarkText;

	@DatabaseField(canBeNull = true)
	public boolean bold;

	@DatabaseField(canBeNull = true)
	public boolean italic;

	@DatabaseField(canBeNull = true)
	public boolean underline;

	@DatabaseField(canBeNull = true)
	public boolean collectGPS;

	@DatabaseField(canBeNull = true)
	public long sourceObjectId;

	@DatabaseField(canBeNull = true)
	public String alignment;

	@DatabaseField(canBeNull = true)
	public int  sequenceNum;

	@DatabaseField(canBeNull = true)
	public String defaultValue;

	@DatabaseField(canBeNull = true)
	public String dataTypeName;

	public String getName() {
		return name;
	}
}
