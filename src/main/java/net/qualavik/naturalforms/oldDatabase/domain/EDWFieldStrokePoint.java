/*
 * ORMLite entity for one sampled point of a field stroke in EdwFieldStrokePoint, with coordinates,
 * pressure, a sequence number and a plain int stroke id that has no foreign-key mapping.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EdwFieldStrokePoint")
public class EDWFieldStrokePoint implements CoreDomain {

	/**
	 * Database-generated on create and written back by ORMLite.
	 */
	@DatabaseField(generatedId = true)
	public int fieldStrokePointId;

	@DatabaseField
	public float x;

	@DatabaseField
	public float y;

	@DatabaseField
	public float pressure;

	@DatabaseField
	public int pointSequenceNum;

	@DatabaseField
	public int strokeId;

	public float getPressure() {
		return pressure;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	public int getFieldStrokePointId() {
		return fieldStrokePointId;
	}

	public void setFieldStrokePointId(int fieldStrokePointId) {
		this.fieldStrokePointId = fieldStrokePointId;
	}

	public float getX() {
		return x;
	}

	/**
	 * Takes a boxed Float, so null throws NullPointerException on unboxing.
	 */
	public void setX(Float x) {
		this.x = x;
	}

	/**
	 * Boxes the primitive y, so it never returns null.
	 */
	public Float getY() {
		return y;
	}

	public void setY(Float y) {
		this.y = y;
	}

	public int getPointSequenceNum() {
		return pointSequenceNum;
	}

	public void setPointSequenceNum(int pointSequenceNum) {
		this.pointSequenceNum = pointSequenceNum;
	}

	public int getStrokeId() {
		return strokeId;
	}

	public void setStrokeId(int strokeId) {
		this.strokeId = strokeId;
	}

}
