/*
 * Maps one ordered point of a stored stroke, numbered by pointSequenceNum, to a row of its own.
 * Create rethrows DAO errors so the caller's transaction can roll back; delete only prints them.
 */
package net.qualavik.naturalforms.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName = "NFXValueStrokePoint")
public class NFXValueStrokePoint {
    @DatabaseField(columnName = "valueStrokePointId", generatedId = true)
    private Integer valueStrokePointId;
    /**
     * Required link to the stroke; the stroke must be created first so its id is set.
     */
    @DatabaseField(columnName = "valueStroke_id", foreign = true, canBeNull = false)
    private NFXValueStroke valueStroke;
    /**
     * Position of the point within its stroke, starting at 1.
     */
    @DatabaseField(columnName = "pointSequenceNum")
    private Integer pointSequenceNum;
    @DatabaseField(columnName = "x")
    private Float x;
    @DatabaseField(columnName = "y")
    private Float y;

    public static void create(NFXValueStrokePoint valueStrokePoint) {
        try {
            NaturalFormsApplication.getHelper().getValueStrokePointDao().create(valueStrokePoint);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown, unlike the other helpers, so storeValueStrokePoints skips marking its
            // transaction successful.
            throw new RuntimeException(e);
        }
    }

    public static void delete(NFXValueStrokePoint valueStrokePoint) {
        try {
            NaturalFormsApplication.getHelper().getValueStrokePointDao().delete(valueStrokePoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Integer getValueStrokePointId() {
        return valueStrokePointId;
    }

    public Integer getPointSequenceNum() {
        return pointSequenceNum;
    }

    public void setPointSequenceNum(Integer pointSequenceNum) {
        this.pointSequenceNum = pointSequenceNum;
    }

    public Float getX() {
        return x;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public Float getY() {
        return y;
    }

    public void setY(Float y) {
        this.y = y;
    }

    public NFXValueStroke getValueStroke() {
        return valueStroke;
    }

    public void setValueStroke(NFXValueStroke valueStroke) {
        this.valueStroke = valueStroke;
    }

}
