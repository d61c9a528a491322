/*
 * Holds one stored stroke of a field value: its color as a decimal string, its width, timing
 * fields and a lazy collection of point rows. storeValueStrokePoints writes the points in one
 * transaction on the writable database. Delete removes the points before the stroke itself.
 */
package net.qualavik.naturalforms.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zensatro.msat.common.VOPoint;

import java.util.Date;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName = "NFXValueStroke")
public class NFXValueStroke {
    @DatabaseField(columnName = "valueStrokeId", generatedId = true)
    private Integer valueStrokeId;
    /**
     * Required link to the owning NFXValue; the stroke can only be created once that value row
     * exists.
     */
    @DatabaseField(columnName = "value_id", foreign = true, canBeNull = false)
    private NFXValue value;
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
     * Lazy ORMLite collection of the point rows that reference this stroke.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<NFXValueStrokePoint> valueStrokePoints;

    /**
     * Errors are printed and swallowed, so the stroke may lack an id afterwards.
     */
    public static void create(NFXValueStroke valueStroke) {
        try {
            NaturalFormsApplication.getHelper().getValueStrokeDao().create(valueStroke);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void delete(NFXValueStroke valueStroke) {
        try {
            // Points are removed first because their valueStroke_id cannot be null.
            if (valueStroke.getValueStrokePoints() != null) {
                for (NFXValueStrokePoint valueStrokePoint : valueStroke.getValueStrokePoints()) {
                    NFXValueStrokePoint.delete(valueStrokePoint);
                }
            }
            NaturalFormsApplication.getHelper().getValueStrokeDao().delete(valueStroke);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Integer getValueStrokeId() {
        return valueStrokeId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    public Integer getStrokeSequence() {
        return strokeSequence;
    }

    public void setStrokeSequence(Integer strokeSequence) {
        this.strokeSequence = strokeSequence;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public NFXValue getValue() {
        return value;
    }

    public void setValue(NFXValue value) {
        this.value = value;
    }

    public ForeignCollection<NFXValueStrokePoint> getValueStrokePoints() {
        return valueStrokePoints;
    }

    public void setValueStrokePoints(ForeignCollection<NFXValueStrokePoint> valueStrokePoints) {
        this.valueStrokePoints = valueStrokePoints;
    }

    /**
     * Numbers the points from 1 in list order, so three points get 1, 2 and 3. A point's create
     * throws on failure, which skips setTransactionSuccessful, so endTransaction rolls back the
     * whole batch.
     */
    public void storeValueStrokePoints(List<VOPoint> valueStrokePoints) {
        try {
            NaturalFormsApplication.getHelper().getWritableDatabase().beginTransaction();
            for(int i = 0; i < valueStrokePoints.size(); i++) {
                NFXValueStrokePoint valueStrokePoint = new NFXValueStrokePoint();
                valueStrokePoint.setX(valueStrokePoints.get(i).getX());
                valueStrokePoint.setY(valueStrokePoints.get(i).getY());
                valueStrokePoint.setPointSequenceNum(i+1);
                valueStrokePoint.setValueStroke(this);
                NFXValueStrokePoint.create(valueStrokePoint);
                // A single-point stroke is stored twice so it has a start and an end point
                if(valueStrokePoints.size() == 1) {
                    NFXValueStrokePoint valueStrokePointD = new NFXValueStrokePoint();
                    valueStrokePointD.setX(valueStrokePoints.get(i).getX());
                    valueStrokePointD.setY(valueStrokePoints.get(i).getY());
                    valueStrokePointD.setPointSequenceNum(i+2);
                    valueStrokePointD.setValueStroke(this);
                    NFXValueStrokePoint.create(valueStrokePointD);
                }
            }
            NaturalFormsApplication.getHelper().getWritableDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Always ends the transaction, whether or not the points were written.
            NaturalFormsApplication.getHelper().getWritableDatabase().endTransaction();
        }
    }

}
