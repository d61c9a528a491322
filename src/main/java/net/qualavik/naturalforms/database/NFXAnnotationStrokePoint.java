/*
 * ORMLite entity for one point of an annotation stroke: x and y coordinates, a sequence number and
 * a required link to its stroke, stored as annotationStroke_id. The static create and delete use
 * the helper's point DAO and print exceptions rather than throwing them, so callers such as
 * NFXAnnotationStroke get no failure signal.
 */
package net.qualavik.naturalforms.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName="NFXAnnotationStrokePoint")
public class NFXAnnotationStrokePoint {
	
	@DatabaseField(generatedId = true,columnName = "annotationStrokePointId")
	private Integer annotationStrokePointId;
	
	/**
	 * Position of the point within its stroke; NFXAnnotationStroke.storeAnnotationStrokePoints
	 * sets it starting from 1.
	 */
	@DatabaseField(columnName = "pointSequenceNum")
	private Integer pointSequenceNum;
	
	@DatabaseField(columnName = "x")
	private Float x;
	
	@DatabaseField(columnName = "y")
	private Float y;
	
	/**
	 * Every point must belong to a stroke; only the stroke's id is written to the column.
	 */
	@DatabaseField(columnName = "annotationStroke_id", foreign=true, canBeNull=false)
	private NFXAnnotationStroke annotationStroke;
	
	public static void create(NFXAnnotationStrokePoint item) {
		try {
			Dao<NFXAnnotationStrokePoint, Integer> dao = NaturalFormsApplication.getHelper().getAnnotationStrokePointDao();
			dao.create(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void delete(NFXAnnotationStrokePoint item) {
		try {
			Dao<NFXAnnotationStrokePoint, Integer> dao = NaturalFormsApplication.getHelper().getAnnotationStrokePointDao();
			dao.delete(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public Integer getAnnotationStrokePointId() {
		return this.annotationStrokePointId;
	}
	
	public Integer getPointSequenceNum() {
		return this.pointSequenceNum;
	}
	
	public void setPointSequenceNum(Integer pointSequenceNum) {
		this.pointSequenceNum = pointSequenceNum;
	}
	
	public Float getX() {
		return this.x;
	}
	
	public void setX(Float x) {
		this.x = x;
	}
	
	public Float getY() {
		return this.y;
	}
	
	public void setY(Float y) {
		this.y = y;
	}
	
	public NFXAnnotationStroke getAnnotationStroke() {
		return this.annotationStroke;
	}
	
	public void setAnnotationStroke(NFXAnnotationStroke annotationStroke) {
		this.annotationStroke = annotationStroke;
	}
	
}
