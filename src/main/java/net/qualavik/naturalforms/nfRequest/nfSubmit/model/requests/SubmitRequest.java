/*
 * Turns a list of stored document IDs into a request body for the submit call, built once in the
 * constructor and read back through getters or JSON serialization. Each ID is loaded, wrapped in a
 * Document, and only the values and attachments changed since their last submission are copied in,
 * as strings, stroke paths, GPS locations or deletion markers. The nested classes are inner, not
 * static, so their constructors can log through the shared NFSubmit and set the shared modified
 * flag. Callers should read getModified() afterwards to learn whether anything was included.
 */
package net.qualavik.naturalforms.nfRequest.nfSubmit.model.requests;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.database.NFXAnnotationStroke;
import net.qualavik.naturalforms.database.NFXAnnotationStrokePoint;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.database.NFXValueStroke;
import net.qualavik.naturalforms.database.NFXValueStrokePoint;
import net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmit;
import net.qualavik.naturalforms.util.DateUtil;

public class SubmitRequest {

    private Documents documents;
    /**
     * Starts false and becomes true only when a Document constructor includes at least one value
     * or attachment; nothing in this class sets it back to false.
     */
    private boolean modified = false;

    /**
     * May be null, in which case logFlow writes nothing; it is read during construction of every
     * nested object.
     */
    private NFSubmit nfSubmit = null;

    /**
     * Forwards a message and optional exception to the NFSubmit log, doing nothing when no
     * NFSubmit was given.
     */
    private void logFlow(String data, Exception e) {
        if (nfSubmit != null) {
            nfSubmit.logFlow(data, e);
        }
    }

    /**
     * Maps a raw stroke width onto four fixed sizes: above 15 gives 16, above 10 up to 15 gives 9,
     * above 5 up to 10 gives 5, and 5 or less gives 3. For example 12 falls through the first test
     * and returns 9, and 5 exactly returns 3 because each test is a strict greater-than.
     */
    private static Float convertWidth(Float width) {
        if (width > 15) {
            return (float) 16;
        }
        if (width > 10) {
            return (float) 9;

        }
        if (width > 5) {
            return (float) 5;
        }
        return (float) 3;
    }

    public SubmitRequest(NFSubmit nfSubmit, List<Integer> documentIDs) {
        // Must be assigned before Documents is built, because that constructor and every nested
        // constructor call logFlow, which reads this field.
        this.nfSubmit = nfSubmit;
        this.documents = new Documents(documentIDs);
    }

    public Documents getDocuments() {
        return documents;
    }

    public void setDocuments(Documents documents) {
        this.documents = documents;
    }

    public boolean getModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Keyed collection of the converted documents; all the work of loading and converting happens
     * in its constructor.
     */
    public class Documents {
        /**
         * Keys are 1-based positions as strings, not the database document IDs.
         */
        HashMap<String, Document> documents = new HashMap<String, Document>();

        /**
         * Each ID is loaded and converted in list order, so for IDs [42, 7] the map ends up as "1"
         * for document 42 and "2" for document 7. An empty list leaves the map empty.
         */
        public Documents(List<Integer> documentIDs) {
            NFXDocument nfxDocument = null;
            Integer id = 0;
            for (Integer documentID : documentIDs) {
                logFlow("SubmitRequest Documents documentId=" + documentID, null);
                nfxDocument = NFXDocument.queryForId(documentID);
                // The counter advances even for repeated IDs, so a duplicate ID is loaded and
                // stored twice under different keys.
                id = id + 1;
                setDocument(id.toString(), new Document(nfxDocument));
            }
        }

        /**
         * Stores the document under the given key, replacing any earlier entry with that key.
         */
        public void setDocument(final String id, final Document document) {
            try {
                // Serialization here only feeds the log; if Jackson fails, the stack trace is
                // printed and the document is still stored below.
                String jsonValue = NaturalFormsApplication.objectMapper.writeValueAsString(document);
                logFlow(jsonValue, null);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            documents.put(id, document);
        }

        public HashMap<String, Document> getDocuments() {
            return documents;
        }
    }

    /**
     * One document's header data plus the lists of values and attachments that need sending; the
     * constructor does all of the filtering.
     */
    public class Document {
        Long templateId;
        SubmitMetadata submitMetadata;
        String modelHash;
        String name;
        /**
         * Stays null until setValue adds the first entry, so a document with no changed values
         * exposes null rather than an empty list.
         */
        List<Value> values = null;
        /**
         * Left null when no attachment qualifies, and the NON_NULL rule then drops the key from
         * the JSON entirely.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        List<Attachment> attachments = null;
        String createdDate;
        String modifiedDate;
        String instanceId;
        /**
         * Set only when the stored runtime ID is non-empty, so the number key is otherwise absent
         * from the JSON.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Integer number;

        public Long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(Long templateId) {
            this.templateId = templateId;
        }

        public SubmitMetadata getSubmitMetadata() {
            return submitMetadata;
        }

        public void setSubmitMetadata(SubmitMetadata submitMetadata) {
            this.submitMetadata = submitMetadata;
        }

        public void setValue(Value value) {
            if (values == null) {
                values = new ArrayList<Value>();
            }
            values.add(value);
        }

        public List<Value> getValues() {
            return values;
        }

        public String getModelHash() {
            return modelHash;
        }

        public void setModelHash(String modelHash) {
            this.modelHash = modelHash;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getNumber() {
            return number;
        }

        public void setNumber(Integer number) {
            this.number = number;
        }

        public void setAttachment(Attachment attachment) {
            if (attachments == null) {
                attachments = new ArrayList<Attachment>();
            }
            attachments.add(attachment);
        }

        public List<Attachment> getAttachments() {
            return attachments;
        }

        /**
         * Copies header fields, attaches current time zone metadata, then adds qualifying
         * attachments and values. Any attachment with a name, or any value with a field name,
         * flips the outer modified flag, so a document with nothing pending still appears with
         * empty lists and leaves the flag untouched.
         */
        public Document(NFXDocument nfxDocument) {
            logFlow("SubmitRequest Document document name=" + nfxDocument.getName(), null);
            this.setCreatedDate(DateUtil.getStringFromDateGMT(nfxDocument.getCreatedDate()));
            this.setModifiedDate(DateUtil.getStringFromDateGMT(nfxDocument.getModifiedDate()));
            this.setName(nfxDocument.getName());
            this.setTemplateId(nfxDocument.getTemplateId());
            this.setModelHash(nfxDocument.getModelHash());
            this.setInstanceId(nfxDocument.getInstanceId());

            // The runtime ID is parsed as a decimal integer; text that is not a number makes
            // Integer.valueOf throw NumberFormatException, which aborts construction.
            if (nfxDocument.getRuntimeId() != null && nfxDocument.getRuntimeId().length() > 0) {
                this.setNumber(Integer.valueOf(nfxDocument.getRuntimeId()));
            }

            //SubmitMetadata
            this.setSubmitMetadata(new SubmitMetadata());

            // Attachment's constructor decides itself whether the item is sent; it leaves name
            // null when nothing applies, so the null-name check is the inclusion test.
            if (nfxDocument.getDocumentAttachments() != null) {
                Attachment attachment = null;
                for (NFXDocumentAttachment nfxDocumentAttachment : nfxDocument.getDocumentAttachments()) {
                    attachment = new Attachment(nfxDocumentAttachment);
                    if (attachment.getName() != null) {
                        setModified(true);
                        this.setAttachment(attachment);
                    }
                }
            }
            // A value is sent only when it has a modified date and was either never submitted or
            // changed after its last submission. For example, modified at 10:05 and submitted at
            // 10:00 is sent, while modified and submitted both at 10:00 is not, because after() is
            // strict.
            if (nfxDocument.getValues() != null) {
                Value value = null;
                for (NFXValue nfxValues : nfxDocument.getValues()) {
                    if (nfxValues.getModifiedDate() != null && (nfxValues.getSubmittedDate() == null ||
                            nfxValues.getModifiedDate().after(nfxValues.getSubmittedDate()))) {
                        // The template is loaded once per qualifying value, and values whose field
                        // is not found in the template are dropped.
                        NFXTemplate nfxTemplate = NFXTemplate.queryForId(nfxValues.getDocument().getTemplateId());
                        if (nfxTemplate.getFieldJO(nfxValues.getFieldName()) != null) {
                            value = new Value(nfxValues);
                            if (value.getFieldName() != null) {
                                setModified(true);
                                this.setValue(value);
                            }
                        }
                    }
                }
            }
        }

        public void setInstanceId(final String instanceId) {
            this.instanceId = instanceId;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public void setCreatedDate(String createdDate) {
            this.createdDate = createdDate;
        }

        public String getModifiedDate() {
            return modifiedDate;
        }

        public void setModifiedDate(String modifiedDate) {
            this.modifiedDate = modifiedDate;
        }
    }

    /**
     * One field's value in submit form. Depending on the field type, the value slot holds a plain
     * string, a list of Annotation strokes, or the raw stored value.
     */
    public class Value {
        String fieldName = null;
        Object value;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Location location;
        String modifiedDate;

        /**
         * Attaches a location if the metadata parses, then picks the value form from the template
         * type of the field. With no type, the raw value is used unchanged. Graphics and Signature
         * become stroke lists, and every other type becomes a string, with an empty string for
         * missing values.
         */
        public Value(NFXValue nfxValue) {
            logFlow("SubmitRequest Value value name=" + nfxValue.getFieldName(), null);

            if (nfxValue.getMetadata() != null && nfxValue.getMetadata().size() > 0) {
                Location location = new Location(nfxValue.getMetadata());
                // A timestamp is set only after latitude and longitude parsed, so a non-null
                // timestamp means the whole location is usable.
                if (location.getTimeStamp() != null) {
                    this.setLocation(location);
                }
            }

            this.setFieldName(nfxValue.getFieldName());
            this.setModifiedDate(DateUtil.getStringFromDateGMT(nfxValue.getModifiedDate()));

            // The template is queried again here even when the caller already loaded it for the
            // same field.
            NFXTemplate nfxTemplate = NFXTemplate.queryForId(nfxValue.getDocument().getTemplateId());
            String nfxTypeName = nfxTemplate.getTypeName(nfxValue.getFieldName());//look up based on fieldName
            if (nfxTypeName == null) {
                this.setValue(nfxValue.getValue());
            } else if (nfxTypeName.equalsIgnoreCase("Graphics") || nfxTypeName.equalsIgnoreCase("Signature")) {
                // Strokes without points yield Annotations with null data and are skipped, so a
                // field with no drawn strokes is sent as an empty list rather than null.
                List<Annotation> annotation = new ArrayList<Annotation>();

                if (nfxValue.getValueStrokes() != null) {
                    Annotation annotationStroke = null;
                    for (NFXValueStroke valueStroke : nfxValue.getValueStrokes()) {
                        annotationStroke = new Annotation(valueStroke);
                        if (annotationStroke.getData() != null) {
                            // For Graphics the width chosen in the Annotation constructor is
                            // replaced with the full convertWidth size, while Signature keeps the
                            // quartered width. A raw width of 12 ends up as 9 for Graphics and
                            // 2.25 for Signature.
                            if (nfxTypeName.equalsIgnoreCase("Graphics")) {
                                annotationStroke.setWidth(convertWidth(valueStroke.getWidth()));
                            }
                            annotation.add(annotationStroke);
                        }
                    }
                }
                this.setValue(annotation);
            } else {
                // Null or empty stored text falls through to the else branch and is sent as "" so
                // the field key always carries a string.
                if (nfxValue.getValue() != null && !nfxValue.getValue().equals("") && nfxValue.getValue().length() > 0) {
                    String addBackNewLine = null;

                    // Multiline text stores line breaks as the tag "<br />", which becomes a
                    // carriage return here, so "a<br />b" is sent as "a\rb". Other types pass
                    // through unchanged.
                    if (nfxTypeName.equalsIgnoreCase("MULTILINETEXT")) {
                        addBackNewLine = nfxValue.getValue().replaceAll("<br />", "\r");
                    } else {
                        addBackNewLine = nfxValue.getValue();
                    }

                    this.setValue(addBackNewLine);
                } else {
                    this.setValue("");
                }
            }
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public String getModifiedDate() {
            return modifiedDate;
        }

        public void setModifiedDate(String modifiedDate) {
            this.modifiedDate = modifiedDate;
        }
    }

    /**
     * A single pen stroke as a path string plus timing, colour, width and order. It is built
     * either from an attachment annotation stroke or from a field value stroke.
     */
    public class Annotation {
        String data = null;
        String startTime;
        String endTime;
        String type;
        String color;
        Float width;
        Integer sequenceNum;

        /**
         * Leaves every field null when the stroke has no points. Callers check getData() for null
         * to drop such strokes.
         */
        public Annotation(NFXAnnotationStroke nfxAnnotationStroke) {
            StringBuilder sb = new StringBuilder();
            String separator = "";

            if (nfxAnnotationStroke.getAnnotationStrokePoints() != null) {
                for (NFXAnnotationStrokePoint annotationStrokePoint : nfxAnnotationStroke.getAnnotationStrokePoints()) {
                    // The empty separator marks the first point, so the path starts with a move
                    // command and every later point adds a line command.
                    if (separator.equalsIgnoreCase("")) {
                        separator = "M ";
                    } else {
                        separator = " L ";
                    }
                    // Points (1, 2) then (3, 4) then (5, 6) produce "M 1 2 L 3 4 L 5 6", with each
                    // coordinate written in its Java string form.
                    sb.append(separator).append(annotationStrokePoint.getX()).append(" ").append(annotationStrokePoint.getY());
                }
            }
            if (sb.length() > 0) {
                logFlow("SubmitRequest Annotation NFXAnnotationStroke", null);
                this.setSequenceNum(nfxAnnotationStroke.getStrokeSequence());
                this.setStartTime(DateUtil.getStringFromDateGMT(nfxAnnotationStroke.getStartTime()));
                this.setType("path");
                this.setData(sb.toString());
                // The stored colour is read as an int and written as upper-case hex with no
                // padding or prefix. 16711680 gives "FF0000", and an opaque black stored as
                // -16777216 gives "FF000000".
                this.setColor(Integer.toHexString(Integer.valueOf(nfxAnnotationStroke.getColor())).toUpperCase());
                this.setWidth(convertWidth(nfxAnnotationStroke.getWidth()));

                this.setEndTime(DateUtil.getStringFromDateGMT(nfxAnnotationStroke.getStopTime()));
            }
        }


        /**
         * Same path building as the annotation-stroke constructor, with a width rule that depends
         * on the type field.
         */
        public Annotation(NFXValueStroke nfxValueStroke) {
            StringBuilder sb = new StringBuilder();
            String separator = "";

            if (nfxValueStroke.getValueStrokePoints() != null) {
                for (NFXValueStrokePoint valueStrokePoint : nfxValueStroke.getValueStrokePoints()) {
                    if (separator.equalsIgnoreCase("")) {
                        separator = "M ";
                    } else {
                        separator = " L ";
                    }
                    sb.append(separator).append(valueStrokePoint.getX()).append(" ").append(valueStrokePoint.getY());
                }
            }
            if (sb.length() > 0) {
                logFlow("SubmitRequest Annotation NFXValueStroke", null);
                this.setSequenceNum(nfxValueStroke.getStrokeSequence());
                this.setStartTime(DateUtil.getStringFromDateGMT(nfxValueStroke.getStartTime()));
                this.setType("path");
                this.setData(sb.toString());
                this.setColor(Integer.toHexString(Integer.valueOf(nfxValueStroke.getColor())).toUpperCase());
                // The type was set to "path" just above, so this comparison is false and the width
                // is quartered. A raw width of 12 becomes 9 / 4 = 2.25, and Value later replaces
                // it for Graphics fields.
                if (type.equalsIgnoreCase("Graphics")) {
                    this.setWidth(convertWidth(nfxValueStroke.getWidth()));
                } else {
                    this.setWidth(convertWidth(nfxValueStroke.getWidth()) / 4);
                }
                this.setEndTime(DateUtil.getStringFromDateGMT(nfxValueStroke.getStopTime()));
            }
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public Float getWidth() {
            return width;
        }

        public void setWidth(Float width) {
            this.width = width;
        }

        public Integer getSequenceNum() {
            return sequenceNum;
        }

        public void setSequenceNum(Integer sequenceNum) {
            this.sequenceNum = sequenceNum;
        }
    }

    /**
     * GPS position with its capture time, read from a JSON metadata node.
     */
    public class Location {
        String timeStamp = null;
        Float latitude;
        Float longitude;

        /**
         * Latitude, longitude and timestamp are read in that order. Any failure, such as a missing
         * key giving a null node or text that is not a number, is logged and swallowed, leaving
         * later fields null.
         */
        public Location(JsonNode metadata) {
            try {
                logFlow("SubmitRequest Location", null);

                this.setLatitude(Float.valueOf(metadata.get("Latitude").asText()));
                this.setLongitude(Float.valueOf(metadata.get("Longitude").asText()));
                // Set last on purpose, so callers can treat a non-null timestamp as proof that all
                // three fields were read.
                this.setTimeStamp(metadata.get("TimeStamp").asText());
            } catch (Exception e) {
                logFlow("SubmitRequest Location error", e);
            }
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        public Float getLongitude() {
            return longitude;
        }

        public void setLongitude(Float longitude) {
            this.longitude = longitude;
        }

        public Float getLatitude() {
            return latitude;
        }

        public void setLatitude(Float latitude) {
            this.latitude = latitude;
        }
    }

    /**
     * One file or GPS attachment entry. The constructor fills it only when the item is new,
     * changed or removed, and otherwise leaves name null so Document skips it.
     */
    public class Attachment {
        String instanceId;
        String hash;
        /**
         * Stays null unless setBaseAttachment runs; Document uses that null to leave the
         * attachment out.
         */
        String name = null;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Boolean isDeleted;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Location location;
        ObjectNode instance;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        List<Annotation> annotation = null;

        public List<Annotation> getAnnotation() {
            return annotation;
        }

        public void setAnnotation(Annotation annotation) {
            if (this.annotation == null) {
                this.annotation = new ArrayList<Annotation>();
            }
            this.annotation.add(annotation);
        }

        /**
         * Copies the common identity fields shared by every branch of the constructor: name,
         * instance ID and instance data.
         */
        public void setBaseAttachment(NFXDocumentAttachment nfxDocumentAttachment) {
            this.setName(nfxDocumentAttachment.getName());
            this.setInstanceId(nfxDocumentAttachment.getInstanceId());
            this.setInstance(nfxDocumentAttachment.getInstanceData());
        }

        /**
         * Picks one of four cases. A GPS item without metadata, or a file without a reference URL,
         * is sent as deleted, but only if it was submitted before. A GPS item with metadata, or a
         * file with a reference URL, is sent only if it changed since its last submission.
         * Anything else stays empty.
         */
        public Attachment(NFXDocumentAttachment nfxDocumentAttachment) {
            logFlow("SubmitRequest Attachment attachment name=" + nfxDocumentAttachment.getName() + " mimeType=" + nfxDocumentAttachment.getMimeType(), null);

            // The GPS media type is matched exactly and case-sensitively, so any variation in
            // spelling is treated as an ordinary file.
            if (nfxDocumentAttachment.getMimeType().equals("application/vnd.qualavik.gps+json")) {
                // Empty or missing metadata on a GPS item means its location was cleared. A
                // deletion is reported only when the server already has a copy, which a non-null
                // submitted date indicates.
                if (nfxDocumentAttachment.getMetadata() == null || nfxDocumentAttachment.getMetadata().size() <= 0) {
                    if (nfxDocumentAttachment.getSubmittedDate() != null) {
                        logFlow("SubmitRequest Attachment 2", null);
                        this.setBaseAttachment(nfxDocumentAttachment);
                        this.setIsDeleted(true);
                    }
                } else {
                    // Uses the same strict modified-after-submitted rule as field values, and
                    // attaches the location only if it parsed completely.
                    if (nfxDocumentAttachment.getModifiedDate() != null &&
                            (nfxDocumentAttachment.getSubmittedDate() == null || nfxDocumentAttachment.getModifiedDate().after(nfxDocumentAttachment.getSubmittedDate()))) {
                        logFlow("SubmitRequest Attachment 1", null);
                        this.setBaseAttachment(nfxDocumentAttachment);
                        Location location = new Location(nfxDocumentAttachment.getMetadata());
                        if (location.getTimeStamp() != null) {
                            this.setLocation(location);
                        }
                    }
                }
            } else if (nfxDocumentAttachment.getReferenceURL() == null || nfxDocumentAttachment.getReferenceURL().length() <= 0) {
                // A file whose reference URL is missing or empty is treated as removed, and as
                // with GPS items only previously submitted files produce a deletion entry.
                if (nfxDocumentAttachment.getSubmittedDate() != null) {
                    logFlow("SubmitRequest Attachment 4", null);
                    this.setBaseAttachment(nfxDocumentAttachment);
                    this.setIsDeleted(true);
                }
            } else {
                if (nfxDocumentAttachment.getModifiedDate() != null &&
                        (nfxDocumentAttachment.getSubmittedDate() == null || nfxDocumentAttachment.getModifiedDate().after(nfxDocumentAttachment.getSubmittedDate()))) {
                    logFlow("SubmitRequest Attachment 3", null);
                    this.setBaseAttachment(nfxDocumentAttachment);
                    // The stored file hash is converted to hex text by NFSubmit.HexEncode before
                    // being sent.
                    this.setHash(NFSubmit.HexEncode(nfxDocumentAttachment.getFileHash()));
                    Annotation annot = null;

                    // Only image attachments carry drawn annotations, and strokes without points
                    // are left out.
                    if (nfxDocumentAttachment.getMimeType().startsWith("image/") &&
                            nfxDocumentAttachment.getAnnotationStrokes() != null) {
                        for (NFXAnnotationStroke annotationStroke : nfxDocumentAttachment.getAnnotationStrokes()) {
                            annot = new Annotation(annotationStroke);
                            if (annot.getData() != null) {
                                this.setAnnotation(annot);
                            }
                        }
                    }
                }
            }
        }

        public String getInstanceId() {
            return instanceId;
        }

        public void setInstanceId(String instanceId) {
            this.instanceId = instanceId;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Boolean getIsDeleted() {
            return isDeleted;
        }

        public void setIsDeleted(Boolean isDeleted) {
            this.isDeleted = isDeleted;
        }

        public void setInstance(ObjectNode instance) {
            this.instance = instance;
        }

        public ObjectNode getInstance() {
            return instance;
        }
    }

    /**
     * Wraps the device time zone, captured at the moment the metadata is built.
     */
    public class SubmitMetadata {
        TimeZone timeZone;

        public SubmitMetadata() {
            this.setTimeZone(new TimeZone());
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(TimeZone timeZone) {
            this.timeZone = timeZone;
        }
    }

    /**
     * Snapshot of the JVM default time zone taken in the constructor, with offsets held as
     * strings.
     */
    public class TimeZone {

        String id;
        String daylightOffset;
        String abbreviation;
        String offset;

        public TimeZone() {
            java.util.TimeZone zone = java.util.TimeZone.getDefault();
            this.setId(zone.getID());
            // Only reports whether daylight time is in effect right now: "+0100" while it is,
            // otherwise "+0000", whatever the zone's actual daylight shift.
            if (zone.inDaylightTime(new Date())) {
                this.setDaylightOffset("+0100");
            } else {
                this.setDaylightOffset("+0000");
            }
            this.setAbbreviation(zone.getDisplayName(false, java.util.TimeZone.SHORT, Locale.getDefault()));

            // The raw offset in milliseconds is divided by 36000, so whole-hour zones read like
            // hhmm without padding. UTC+1 gives 3600000 / 36000 = "100", and UTC-5 gives "-500".
            this.setOffset(Integer.valueOf(zone.getRawOffset() / 36000).toString());
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getDaylightOffset() {
            return daylightOffset;
        }

        public void setDaylightOffset(String daylightOffset) {
            this.daylightOffset = daylightOffset;
        }

        public String getAbbreviation() {
            return abbreviation;
        }

        public void setAbbreviation(String abbreviation) {
            this.abbreviation = abbreviation;
        }

        public String getOffset() {
            return offset;
        }

        public void setOffset(String offset) {
            this.offset = offset;
        }

    }
}
