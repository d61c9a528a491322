/*
 * Stores one form field's value for a document as an ORMLite row, along with its handwriting
 * strokes, JSON metadata and modified and submitted timestamps. The static helpers look a row up
 * by document id and case-insensitive field name, then create, update, compare or replace it. Any
 * change to a row goes through setModifiedDate, which also updates the owning NFXDocument unless
 * the upgrade preference is set. A static template id, set beforehand with setConvertTemplateId,
 * makes the next setValue call normalise the text before it is stored. The call clears that id
 * whether the conversion succeeds or fails.
 */
package net.qualavik.naturalforms.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.VOStroke;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

@DatabaseTable(tableName = "NFXValue")
public class NFXValue {
    public static final String JSON_TIME_STAMP = "TimeStamp";
    public static final String JSON_LATITUDE = "Latitude";
    public static final String JSON_LONGITUDE = "Longitude";

    /**
     * Assigned by the database when the row is created; null until then.
     */
    @DatabaseField(columnName = "valueId", generatedId = true)
    private Integer valueId;
    /**
     * Plain copy of the owning document's id, used for lookups; create also fills the required
     * document foreign column from it.
     */
    @DatabaseField(columnName = "documentId")
    private Integer documentId;
    @DatabaseField(columnName = "fieldName")
    private String fieldName;
    @DatabaseField(columnName = "value")
    private String value;
    @DatabaseField(columnName = "modifiedDate", canBeNull = true)
    private Date modifiedDate;
    @DatabaseField(columnName = "submittedDate", canBeNull = true)
    private Date submittedDate;
    @DatabaseField(columnName = "metadata")
    private String metadata;
    @DatabaseField(columnName = "document_id", foreign = true, canBeNull = false)
    private NFXDocument document;
    /**
     * Lazy ORMLite collection of the stroke rows whose value_id points here, so iterating or
     * sizing it queries the database.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<NFXValueStroke> valueStrokes;

    /**
     * Shared by every instance. A nonzero value means the next setValue on any NFXValue converts
     * its text using that template. setConvertedValue and createValue both reset it to 0.
     */
    private static long convertTemplateId = 0;

    public static void setConvertTemplateId(long templateId) {
        convertTemplateId = templateId;
    }

    //----------------------------//
    // Database Support

    public static void deleteValueStrokes(Integer valueId) {
        // Does nothing if no row has this id; otherwise removes the strokes and stamps the row as
        // modified.
        NFXValue value = NFXValue.queryForId(valueId);
        if (value != null) {
            value.deleteValueStrokes();
        }
    }

    /**
     * Returns null both when the field has no row and when the row has no strokes, never an empty
     * list.
     */
    public static List<VOStroke> getValueStrokesList(Integer documentId, String fieldName) {
        NFXValue value = NFXValue.queryForName(documentId, fieldName);
        if (value != null) {
            return value.getValueStrokesList();
        }
        return null;
    }

    /**
     * Compares the stored strokes, in collection order, with the given ones: stroke count, color,
     * width, point count, then each point's x and y. It stops at the first difference.
     */
    public static boolean sameValueStrokes(Integer documentId, String fieldName, List<VOStroke> voStrokes) {
        NFXValue value = NFXValue.queryForName(documentId, fieldName);

        // With no row, the fields match only when the caller also has no strokes.
        if (value == null) {
            return (voStrokes == null);
        }
        // A null list matches a row that has no strokes, whether its collection is null or empty.
        if (voStrokes == null) {
            return (value.getValueStrokes() == null || value.getValueStrokes().isEmpty());
        }

        // Copies the lazy collection into a list so strokes can be paired with the caller's list
        // by index.
        List<NFXValueStroke> valueStrokes = new ArrayList(value.getValueStrokes());

        if (voStrokes.size() != valueStrokes.size()) {
            return false;
        }

        for (int i = 0; i < voStrokes.size(); i++) {
            VOStroke voStroke = voStrokes.get(i);
            NFXValueStroke valueStroke = valueStrokes.get(i);

            // storeValueStrokes saves the color as a decimal string, so it is parsed back to an
            // Integer before comparing; for example, 255 is stored as "255".
            if (voStroke.getColor() != Integer.valueOf(valueStroke.getColor())) {
                return false;
            }
            if (voStroke.getWidth() != valueStroke.getWidth()) {
                return false;
            }
            // Same copy as above, so the points can be matched by position.
            List<NFXValueStrokePoint> valueStrokePoints = new ArrayList(valueStroke.getValueStrokePoints());
            if (voStroke.getPoints().size() != valueStrokePoints.size()) {
                return false;
            }
            for (int j = 0; j < voStroke.getPoints().size(); j++) {
                VOPoint voPoint = voStroke.getPoints().get(j);
                NFXValueStrokePoint valueStrokePoint = valueStrokePoints.get(j);
                if (voPoint.getX() != valueStrokePoint.getX()) {
                    return false;
                }
                if (voPoint.getY() != valueStrokePoint.getY()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates an empty row for the field first if none exists, because the stroke rows need its
     * generated valueId as their foreign key.
     */
    public static void storeValueStrokes(Integer documentId, List<VOStroke> strokes, String fieldName) {
        NFXValue value = NFXValue.queryForName(documentId, fieldName);
        if (value == null) {
            value = new NFXValue();
            value.setDocumentId(documentId);
            value.setFieldName(fieldName);
            NFXValue.create(value);
        }
        value.storeValueStrokes(strokes);
    }

    /**
     * Compares the raw newValue with the stored value, which setValue may have converted. For
     * example, a stored "true" against an incoming "TRUE" counts as a change and is written again.
     * A missing row is only created for non-empty text.
     */
    public static void createValue(Integer documentId, String fieldName, String newValue) {
        NFXValue value = NFXValue.queryForName(documentId, fieldName);
        if (value == null) { // Create field value for the first time
            if (newValue != null && newValue.length() > 0) {
                value = new NFXValue();
                value.setDocumentId(documentId);
                NFXDocument document = NFXDocument.queryForId(documentId);
                value.setDocument(document);
                value.setFieldName(fieldName);
                value.setValue(newValue);
                value.setModifiedDate(new Date());
                NFXValue.create(value);
            }
        } else if ((newValue == null && value.getValue() != null) || (newValue != null && !newValue.equals(value.getValue()))) { // Update the field value
            // Setting null clears an existing value; an identical string skips the write entirely.
            value.setValue(newValue);
            value.setModifiedDate(new Date());
            NFXValue.update(value);
        }
        convertTemplateId = 0; // not consumed when the value was unchanged: must not convert the next setValue
    }

    /**
     * Does nothing if the field has no row; the update also clears the submitted date.
     */
    public static void updateValueMetadata(Integer documentId, String fieldName, ObjectNode metadata) {
        NFXValue value = NFXValue.queryForName(documentId, fieldName);
        if (value != null) {
            value.setMetadata(metadata);
            NFXValue.update(value);
        }
    }

    /**
     * Rewrites every value of the document through update, which stamps each one modified now and
     * clears its submitted date.
     */
    public static void updateFieldModified(Integer documentId) {
        if (NFXDocument.queryForId(documentId).getValues() != null) {
            for (NFXValue value : NFXDocument.queryForId(documentId).getValues()) {
                NFXValue.update(value);
            }
        }
    }

    //----------------------------//
    // Database Helpers

    public static NFXValue queryForId(Integer id) {
        // Returns null both when no row matches and when the DAO throws; the exception is only
        // printed.
        try {
            return NaturalFormsApplication.getHelper().getValueDao().queryForId(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first value whose field name matches, ignoring case; null if there is none or
     * the document has no values.
     */
    public static NFXValue queryForName(Integer documentId, String fieldName) {
        NFXDocument document = NFXDocument.queryForId(documentId);
        if (document.getValues() != null) {
            for (NFXValue field : NFXDocument.queryForId(documentId).getValues()) {
                if (field.getFieldName().equalsIgnoreCase(fieldName)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Attaches the document looked up by documentId before setting the date, because
     * setModifiedDate passes getDocument() on to NFXDocument.update.
     */
    public static void create(NFXValue value) {
        try {
            NFXDocument document = NFXDocument.queryForId(value.getDocumentId());
            value.setDocument(document);
            // Leaves the modified date untouched while the upgrade preference is set.
            if (!SharedPreferenceManager.getBooleanPreference(R.string.preference_on_upgrade)) {
                value.setModifiedDate(new Date(new Date().getTime()));
            }
            NaturalFormsApplication.getHelper().getValueDao().create(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any edit makes the value count as unsubmitted again, so the submitted date is cleared along
     * with the new modified stamp.
     */
    public static void update(NFXValue value) {
        try {
            value.setModifiedDate(new Date());
            value.setSubmittedDate(null);
            NaturalFormsApplication.getHelper().getValueDao().update(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps submission only; the modified date is not changed.
     */
    public static void updateSubmitted(NFXValue value) {
        try {
            value.setSubmittedDate(new Date());
            NaturalFormsApplication.getHelper().getValueDao().update(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void delete(NFXValue value) {
        try {
            // Strokes go first because their value_id foreign key cannot be null. That step also
            // updates this row through NFXValue.update before the row is deleted.
            value.deleteValueStrokes();
            value.getDocument().setModifiedDate(new Date());
            NaturalFormsApplication.getHelper().getValueDao().delete(value);
            NFXDocument.update(NFXDocument.queryForId(value.getDocumentId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------//
    // NFXValue Services

    public Integer getValueId() {
        return valueId;
    }

    public Integer getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Integer documentId) {
        this.documentId = documentId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Parses the stored JSON string on each call. Returns null when nothing is stored, when
     * parsing fails, or when the JSON is not an object, because the cast failure is caught as
     * well.
     */
    public ObjectNode getMetadata() {
        ObjectNode metadataO = null;
        try {
            if (metadata != null) {
                metadataO = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(metadata);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metadataO;
    }

    /**
     * Stored as its JSON text; null clears the column.
     */
    public void setMetadata(ObjectNode metadataJO) {
        if (metadataJO != null) {
            metadata = metadataJO.toString();
        } else {
            metadata = null;
        }
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
        // Also updates the owning document unless the upgrade preference is set; skipping it while
        // upgrading leaves documents as they were.
        if (!SharedPreferenceManager.getBooleanPreference(R.string.preference_on_upgrade)) {
            NFXDocument.update(this.getDocument());
        }
    }

    public Date getSubmittedDate() {
        return submittedDate;
    }

    public void setSubmittedDate(Date submittedDate) {
        this.submittedDate = submittedDate;
    }

    public String getValue() {
        return value;
    }

    /**
     * Converts only while a template id is pending; otherwise the text is stored as given.
     */
    public void setValue(String text) {
        if (convertTemplateId != 0) {
            setConvertedValue(text);
        } else {
            value = text;
        }
    }

    /**
     * Normalises text for the pending template. A null clears the value.
     */
    private void setConvertedValue(String text) {
        if (text == null) {
            convertTemplateId = 0;
            value = null;
            return;
        }
        // Booleans are lowercased ("TRUE" becomes "true"). Other text has each newline replaced
        // with "<br />", so "a\nb" becomes "a<br />b".
        if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE")) {
            text = text.toLowerCase();
        } else {
            text = text.replace("\n", "<br />");
        }

        NFXTemplate template = NFXTemplate.queryForId(convertTemplateId);
        // Cleared before any lookup, so a failure below still consumes the id.
        convertTemplateId = 0;
        try {
            JsonNode fieldJO = template.getFieldJO(getFieldName());
            // Dates
            if (fieldJO.get("valueType").textValue().equals("DateTime") && fieldJO.get("allowDate").booleanValue()) {
                // Finds the display mask of the first control on any page whose fieldName equals
                // this field exactly. A control with no fieldName is treated as "".
                String dateMask = null;
                for (NFXTemplatePage page : template.getTemplatePages()) {
                    ArrayNode controlsJA = (ArrayNode) page.getDefinition().get("controls");
                    for (int i = 0; i < controlsJA.size(); i++) {
                        JsonNode controlJO = controlsJA.get(i);
                        String controlFieldName = "";
                        if (controlJO.hasNonNull("fieldName")) {
                            controlFieldName = controlJO.get("fieldName").textValue();
                        }
                        if (controlFieldName.equals(getFieldName())) {
                            if (controlJO.hasNonNull("displayFormat") && controlJO.get("displayFormat").hasNonNull("mask")) {
                                dateMask = controlJO.get("displayFormat").get("mask").textValue();
                            }
                            // Stops at the first matching control on a page even if it has no
                            // mask; the next page is then searched.
                            break;
                        }
                    }
                    if (dateMask != null) {
                        break;
                    }
                }

                // Text that already parses as dd-MMM-yyyy is kept. Otherwise it is parsed with the
                // control's mask and rewritten as dd-MMM-yyyy.
                if ((dateMask != null) && (dateMask.length() > 0)) {
                    SimpleDateFormat datePattern = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    try {
                        datePattern.parse(text.trim());
                    } catch (Exception pe) {
                        // Use the short day and month names for the full-name masks
                        if (dateMask.equalsIgnoreCase("EEEE, MMMM d, yyyy")) {
                            dateMask = "EEE, MMM d, yyyy";
                        } else if (dateMask.equalsIgnoreCase("dddd, MMMM d, yyyy")) {
                            dateMask = "EEE, MMM d, yyyy";
                        }

                        Date date = null;
                        if ((text.trim() != null)) {
                            SimpleDateFormat format = new SimpleDateFormat(dateMask.trim(), Locale.ENGLISH);
                            try {
                                date = format.parse(text.trim());
                            } catch (ParseException parseException) {
                                parseException.printStackTrace();
                            }
                        }

                        // If the text does not fit the mask, date stays null and the text is
                        // stored unchanged.
                        if ((date != null)) {
                            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                            try {
                                text = formatter.format(date);
                            } catch (Exception fe) {
                                fe.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stores the text as converted so far, even if a step above threw.
        value = text;
    }

    public NFXDocument getDocument() {
        return document;
    }

    public void setDocument(NFXDocument document) {
        this.document = document;
    }

    //----------------------------//
    // NFXValueStroke Services

    public ForeignCollection<NFXValueStroke> getValueStrokes() {
        return valueStrokes;
    }

    public void setValueStrokes(ForeignCollection<NFXValueStroke> valueStrokes) {
        this.valueStrokes = valueStrokes;
    }

    /**
     * Deletes each stroke, together with its points, then stamps the row modified and saves it.
     */
    public void deleteValueStrokes() {
        try {
            if(getValueStrokes() != null) {
                for (NFXValueStroke valueStroke : getValueStrokes()) {
                    NFXValueStroke.delete(valueStroke);
                }
            }
            setModifiedDate(new Date());
            NFXValue.update(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the view objects from the stored rows, giving each point a fixed third argument of
     * 1.0f and parsing the color string back to an Integer.
     */
    public List<VOStroke> getValueStrokesList() {
        List<VOStroke> valueStrokes = new ArrayList<VOStroke>();
        if (getValueStrokes() != null) {
            for (NFXValueStroke valueStroke : getValueStrokes()) {
                List<VOPoint> valueStrokePoints = new ArrayList<VOPoint>();
                if (valueStroke.getValueStrokePoints() != null) {
                    for (NFXValueStrokePoint valueStrokePoint : valueStroke.getValueStrokePoints()) {
                        VOPoint voPoint = new VOPoint(valueStrokePoint.getX(), valueStrokePoint.getY(), 1.0f);
                        valueStrokePoints.add(voPoint);
                    }
                }

                VOStroke voStroke = new VOStroke(valueStrokePoints, valueStroke.getWidth(), Integer.valueOf(valueStroke.getColor()));
                valueStrokes.add(voStroke);
            }
        }
        // Empty results come back as null, not as an empty list.
        if ((getValueStrokes() != null) && (getValueStrokes().size() > 0)) {
            return valueStrokes;
        }
        return null;
    }

    /**
     * Replaces all strokes: the old ones are deleted first. A null list then throws inside the
     * loop; the error is caught and printed, and the old strokes are already gone.
     */
    public void storeValueStrokes(List<VOStroke> valueStrokes) {
        try {
            deleteValueStrokes();
            for (VOStroke voStroke : valueStrokes) {
                NFXValueStroke valueStroke = new NFXValueStroke();
                valueStroke.setValue(this);
                valueStroke.setColor(Integer.valueOf(voStroke.getColor()).toString());
                valueStroke.setWidth(voStroke.getWidth());
                // Every stroke gets sequence 1 and identical start and stop times.
                valueStroke.setStrokeSequence(1);
                valueStroke.setStartTime(new Date());
                valueStroke.setStopTime(new Date());
                // The stroke is created before its points so they can reference its generated id.
                NFXValueStroke.create(valueStroke);
                valueStroke.storeValueStrokePoints(voStroke.getPoints());
            }
            setModifiedDate(new Date());
            NFXValue.update(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the field's type name through the template of the owning document.
     */
    public String getTypeName() {
        return NFXTemplate.queryForId(getDocument().getTemplateId()).getTypeName(getFieldName());
    }
}
