/*
 * ORMLite entity for one sampled point of an annotation stroke, stored in EdwAnnotationStrokePoint
 * with x and y coordinates, pressure, a sequence number and the id of its stroke. The stroke is
 * linked only by a plain int id, so loading a point never loads its stroke.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EdwAnnotationStrokePoint")
public class EDWAnnotationStrokePoint implements CoreDomain {

	/**
	 * Assigned by the database when ORMLite creates the row, then written back into this field.
	 */
	@DatabaseField(generatedId = true)
	public int annotationStrokePointId;

	@DatabaseField
	public float x;

	@DatabaseField
	public float y;

	@DatabaseField
	public float pressure;

	@DatabaseField
	public int pointSequenceNum;

	@DatabaseField
	public int annotationStrokeId;

	public float getPressure() {
		return pressure;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	/**
	 * Reads annotationStrokePointId; the setter below writes the same field.
	 */
	public int getFieldStrokePointId() {
		return annotationStrokePointId;
	}

	public void setFieldStrokePointId(int annotationStrokePointId) {
		this.annotationStrokePointId = annotationStrokePointId;
	}

	public float getX() {
		return x;
	}

	/**
	 * Takes a boxed Float, so passing null throws NullPointerException on unboxing.
	 */
	public void setX(Float x) {
		this.x = x;
	}

	/**
	 * Boxes the primitive y, so the result is never null.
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

	public int getAnnotationStrokeId() {
		return annotationStrokeId;
	}

	public void setAnnotationStrokeId(int annotationStrokeId) {
		this.annotationStrokeId = annotationStrokeId;
	}
}
