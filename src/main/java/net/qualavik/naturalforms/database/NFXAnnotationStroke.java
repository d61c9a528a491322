/*
 * ORMLite entity for one annotation stroke on a document attachment, holding color, width, start
 * and stop times and a sequence number, with its points kept in a separate table that links back
 * through annotationStroke_id. The static create and delete go through DAOs from the application
 * helper and print exceptions instead of throwing them. storeAnnotationStrokePoints turns a list
 * of VOPoint into numbered point rows that reference this stroke, all inside one SQLite
 * transaction on the helper's writable database.
 */
package net.qualavik.naturalforms.database;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zensatro.msat.common.VOPoint;

import java.util.Date;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName="NFXAnnotationStroke")
public class NFXAnnotationStroke {
	
	/**
	 * Assigned by the database on insert and written back into this field by ORMLite.
	 */
	@DatabaseField(generatedId = true,columnName = "annotationStrokeId")
	private Integer annotationStrokeId;
	
	@DatabaseField(columnName = "color")
	private String color;
	
	@DatabaseField(columnName = "startTime")
	private Date startTime;
	
	@DatabaseField(columnName = "stopTime")
	private Date stopTime;
	
	@DatabaseField(columnName = "strokeSequence")
	private Integer strokeSequence;
	
	@DatabaseField(columnName = "width")
	private Float width;
	
	/**
	 * Required link to the owning attachment; only its id is stored in the column.
	 */
	@DatabaseField(columnName = "documentAttachment_id", foreign=true, canBeNull=false)
	private NFXDocumentAttachment documentAttachment;
	
	/**
	 * Lazy collection: the points are queried from the database when it is iterated, not when the
	 * stroke is loaded.
	 */
	@ForeignCollectionField(eager=false)
	private ForeignCollection<NFXAnnotationStrokePoint> annotationStrokePoints;
	
	public static void create(NFXAnnotationStroke item) {
		try {
			Dao<NFXAnnotationStroke, Integer> dao = NaturalFormsApplication.getHelper().getAnnotationStrokeDao();
			dao.create(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Point rows are removed one by one before the stroke row, so none is left referring to a
	 * deleted stroke; each point delete catches its own errors, so one failure does not stop the
	 * rest.
	 */
	public static void delete(NFXAnnotationStroke item) {
		try {
			if (item.getAnnotationStrokePoints() != null) 
				for (NFXAnnotationStrokePoint elem : item.getAnnotationStrokePoints())
					NFXAnnotationStrokePoint.delete(elem);
			Dao<NFXAnnotationStroke, Integer> dao = NaturalFormsApplication.getHelper().getAnnotationStrokeDao();
			dao.delete(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public Integer getAnnotationStrokeId() {
		return this.annotationStrokeId;
	}
	
	public String getColor() {
		return this.color;
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	public Date getStartTime() {
		return this.startTime;
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public Date getStopTime() {
		return this.stopTime;
	}
	
	public void setStopTime(Date stopTime) {
		this.stopTime = stopTime;
	}
	
	public Integer getStrokeSequence() {
		return this.strokeSequence;
	}
	
	public void setStrokeSequence(Integer strokeSequence) {
		this.strokeSequence = strokeSequence;
	}
	
	public Float getWidth() {
		return this.width;
	}
	
	public void setWidth(Float width) {
		this.width = width;
	}
	
	public NFXDocumentAttachment getDocumentAttachment() {
		return this.documentAttachment;
	}
	
	public void setDocumentAttachment(NFXDocumentAttachment documentAttachment) {
		this.documentAttachment = documentAttachment;
	}
	
	public ForeignCollection<NFXAnnotationStrokePoint> getAnnotationStrokePoints() {
		return this.annotationStrokePoints;
	}
	
	public void setAnnotationStrokePoints(ForeignCollection<NFXAnnotationStrokePoint> annotationStrokePoints) {
		this.annotationStrokePoints = annotationStrokePoints;
	}
	
	/**
	 * Points are numbered from 1 in list order, e.g. three points get sequence numbers 1, 2 and 3;
	 * an empty list writes nothing and commits an empty transaction.
	 */
	public void storeAnnotationStrokePoints(List<VOPoint> strokePoints) {
		try {
			SQLiteDatabase db = NaturalFormsApplication.getHelper().getWritableDatabase();
		    // All point inserts share this transaction, so they are committed together when
		    // setTransactionSuccessful is reached.
		    db.beginTransaction();
			int x = 0;
			while (x < strokePoints.size()) {
				NFXAnnotationStrokePoint annotationStrokePoint = new NFXAnnotationStrokePoint();
				annotationStrokePoint.setX(strokePoints.get(x).getX());
				annotationStrokePoint.setY(strokePoints.get(x).getY());
				annotationStrokePoint.setPointSequenceNum(x+1);
				annotationStrokePoint.setAnnotationStroke(this);
				NFXAnnotationStrokePoint.create(annotationStrokePoint);
				// A single-point stroke is stored twice so it has two points
				if (strokePoints.size() == 1) {
					annotationStrokePoint = new NFXAnnotationStrokePoint();
					annotationStrokePoint.setX(strokePoints.get(x).getX());
					annotationStrokePoint.setY(strokePoints.get(x).getY());
					// The copy gets sequence number 2, so a one-point list yields rows 1 and 2 at
					// the same coordinates.
					annotationStrokePoint.setPointSequenceNum(x+2);
					annotationStrokePoint.setAnnotationStroke(this);
					NFXAnnotationStrokePoint.create(annotationStrokePoint);				
				}	
				x++;
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The writable database is fetched again because the one from the try block is out of
			// scope here; endTransaction commits if the transaction was marked successful and
			// rolls back otherwise.
			SQLiteDatabase db = NaturalFormsApplication.getHelper().getWritableDatabase();
		    db.endTransaction();
		}
	}
	
}
