/*
 * Maps one attachment row of a document to the database and ties it to the attachment definitions
 * in that document's template. The static helpers wrap the DAO from
 * NaturalFormsApplication.getHelper(); they print errors and never rethrow. The definition id,
 * instance id and instance data are built lazily from the template on first read and saved back.
 * Calling setModifiedDate also writes the parent document unless the upgrade preference is set.
 * Deleting an attachment removes its strokes and its image files on disk, and either deletes the
 * row or keeps it with its metadata cleared for submission.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

/**
 * Metadata and instance data are held as JSON text, and their getters parse a new ObjectNode on
 * every call, so changing a returned node changes nothing stored.
 */
@DatabaseTable(tableName = "NFXDocumentAttachment")
public class NFXDocumentAttachment {

    // Persisted attributes
    @DatabaseField(generatedId = true, columnName = "attachmentId")
    private Integer attachmentId;
    /**
     * The foreign object is not auto-refreshed, so a loaded row may hold a document with only its
     * id; getDocument reloads it when its created date is null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = false, columnName = "document_id", canBeNull = false)
    private NFXDocument document;
    /**
     * This plain copy of the document id is what getDefinition and getDefinitionId use to load the
     * document and its template.
     */
    @DatabaseField(columnName = "documentId")
    private Integer documentId;
    @DatabaseField(canBeNull = true, columnName = "modifiedDate")
    private Date modifiedDate;
    /**
     * A non-null submitted date makes deleteDocumentAttachment keep the row with its metadata and
     * reference cleared, instead of deleting it.
     */
    @DatabaseField(canBeNull = true, columnName = "submittedDate")
    private Date submittedDate;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "instanceId")
    private String instanceId;
    @DatabaseField(columnName = "definitionId")
    private String definitionId;
    /**
     * Null means no instance data yet; getInstanceData builds and saves it on first read.
     */
    @DatabaseField(columnName = "instanceData")
    private String instanceData;
    @DatabaseField(columnName = "mimeType")
    private String mimeType;
    /**
     * Null metadata, such as on a row flagged by deleteDocumentAttachment, makes updateSubmitted
     * delete the row.
     */
    @DatabaseField(columnName = "metadata")
    private String metadata;
    /**
     * Used as a local file path to the field image; the submit and thumb file names are derived
     * from it.
     */
    @DatabaseField(columnName = "referenceURL")
    private String referenceURL;
    /**
     * Written to the row at once by setFileHash; cleared when createDocumentAttachment overwrites
     * an existing row.
     */
    @DatabaseField(columnName = "fileHash")
    private String fileHash;
    /**
     * Lazy collection: iterating it or calling size reads the stroke rows from the database.
     */
    @ForeignCollectionField (eager = false)
    private ForeignCollection<NFXAnnotationStroke> annotationStrokes;

    // JSON keys and supported image file formats (JPEG, JPG, PNG, TIF, TIFF)
    public static final String JSON_NAME = "name";
    /**
     * Read from template definitions by getSubmitFileName and from instance data by
     * setInstanceData.
     */
    public static final String JSON_FILE_FORMAT = "fileFormat";
    /**
     * The format constants are compared case-insensitively by isJPEGFormat, isPNGFormat and
     * isTIFFFormat.
     */
    public static final String JSON_PNG = "png";
    public static final String JSON_JPG = "jpg";
    public static final String JSON_JPEG = "jpeg";
    public static final String JSON_TIF = "tif";
    public static final String JSON_TIFF = "tiff";
    public static final String JSON_INSTANCE_ID = "instanceId";
    public static final String JSON_DEFINITION_ID = "definitionId";
    public static final String JSON_TYPE = "type";

    public NFXDocumentAttachment() { }

    /**
     * Upserts an attachment. A non-zero id that loads a row updates that row in place; an id of 0,
     * or an id with no row, inserts a new row bound to documentId. The returned entity carries the
     * generated id after create.
     */
    public static NFXDocumentAttachment createDocumentAttachment(String attachmentName, JsonNode metadataNode, String referenceURL,
                                                                 Integer documentAttachmentId, Integer documentId, String mimeType)
    {
        // See if the document attachment already exists
        NFXDocumentAttachment documentAttachment = null;
        if (documentAttachmentId != 0) {
            documentAttachment = queryForId(documentAttachmentId);
        }

        if (documentAttachment != null) {
            documentAttachment.setReferenceURL(referenceURL);
            documentAttachment.setModifiedDate(new Date());
            documentAttachment.setMetadata(metadataNode);
            documentAttachment.setName(attachmentName);
            documentAttachment.setMimeType(mimeType);
            // setFileHash writes the row itself, so an existing row is written here and again by
            // update below, which also deletes its submit file.
            documentAttachment.setFileHash(null);
            update(documentAttachment);
        } else {
            documentAttachment = new NFXDocumentAttachment();
            documentAttachment.setReferenceURL(referenceURL);
            // The document column cannot be null, so a new row needs the loaded document before
            // create.
            documentAttachment.setDocument(NFXDocument.queryForId(documentId));
            documentAttachment.setDocumentId(documentId);
            // documentId is set first because setModifiedDate updates the parent through
            // getDocument.
            documentAttachment.setModifiedDate(new Date());
            documentAttachment.setMetadata(metadataNode);
            documentAttachment.setName(attachmentName);
            documentAttachment.setMimeType(mimeType);
            create(documentAttachment);
        }

        return documentAttachment;
    }

    /**
     * Replaces the extension with "Submit." plus the definition's fileFormat: "/a/img.jpg" with
     * fileFormat "png" gives "/a/imgSubmit.png". Returns null when the path has no dot, the format
     * is missing or null, or any exception occurs, including a null definitionNode.
     */
    public static String getSubmitFileName(String sourceImagePath, JsonNode definitionNode) {

        // Build the submit file name from the source path and the file format
        if (sourceImagePath != null && sourceImagePath.contains(".")) {
            try {
                if (definitionNode.hasNonNull(JSON_FILE_FORMAT)) {
                    String fileFormat = definitionNode.get(JSON_FILE_FORMAT).textValue();
                    return sourceImagePath.substring(0, sourceImagePath.lastIndexOf(".")) + "Submit." + fileFormat;
                }
            } catch (Exception ex) { }
        }

        return null;
    }

    /**
     * Inserts "Thumb" before the last extension and keeps that extension: "/a/img.jpg" gives
     * "/a/imgThumb.jpg"; returns null for a null path or one without a dot.
     */
    public static String getThumbFileName(String sourceImagePath) {

        // Extract the file extension
        if (sourceImagePath != null && sourceImagePath.contains(".")) {
            try {
                return sourceImagePath.substring(0, sourceImagePath.lastIndexOf(".")) + "Thumb." +
                        sourceImagePath.substring(sourceImagePath.lastIndexOf(".") + 1, sourceImagePath.length());
            } catch (Exception ex) { }
        }

        return null;
    }


    // Database functions
    public static NFXDocumentAttachment queryForId(Integer documentAttachmentId) {
        NFXDocumentAttachment documentAttachment = null;
        try {
            documentAttachment = NaturalFormsApplication.getHelper().getDocumentAttachmentDao().queryForId(documentAttachmentId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return documentAttachment;
    }

    public static void create(NFXDocumentAttachment documentAttachment) {
        try {
            NaturalFormsApplication.getHelper().getDocumentAttachmentDao().create(documentAttachment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Besides writing the row, this stamps the modified date, which also updates the parent
     * document, and deletes the current submit file so it does not outlive the change.
     */
    public static void update(NFXDocumentAttachment documentAttachment) {
        try {

            // Update modified date
            documentAttachment.setModifiedDate(new Date());

            // Delete the current submit file
            if(documentAttachment.getReferenceURL() != null && documentAttachment.instanceData != null) {
                String submitFileName = NFXDocumentAttachment.getSubmitFileName(documentAttachment.getReferenceURL(), documentAttachment.getInstanceData());
                if (submitFileName != null) {
                    File submitFile = new File(submitFileName);
                    if (submitFile.exists()) {
                        submitFile.delete();
                    }
                }
            }

            NaturalFormsApplication.getHelper().getDocumentAttachmentDao().update(documentAttachment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rows with metadata get a submitted date; a row whose metadata is null or unparseable is
     * deleted instead.
     */
    public static void updateSubmitted(NFXDocumentAttachment documentAttachment) {
        try {
            if(documentAttachment.getMetadata() != null) {
                documentAttachment.setSubmittedDate(new Date());
                NaturalFormsApplication.getHelper().getDocumentAttachmentDao().update(documentAttachment);
            } else {
                delete(documentAttachment);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike update, this writes the row as it is, without stamping a date or deleting the submit
     * file.
     */
    public static void updateHash(NFXDocumentAttachment documentAttachment) {
        try {
            NaturalFormsApplication.getHelper().getDocumentAttachmentDao().update(documentAttachment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plain write used by getInstanceData, so building instance data neither deletes the submit
     * file nor touches the parent document.
     */
    public static void updateInstance(NFXDocumentAttachment documentAttachment) {
        try {
            NaturalFormsApplication.getHelper().getDocumentAttachmentDao().update(documentAttachment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void delete(NFXDocumentAttachment documentAttachment) {
        try {
            NaturalFormsApplication.getHelper().getDocumentAttachmentDao().delete(documentAttachment);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The format checks call a method on their argument, so a null format throws a
     * NullPointerException.
     */
    public static boolean isJPEGFormat(String imageFileFormat) {
        return imageFileFormat.equalsIgnoreCase(JSON_JPG) || imageFileFormat.equalsIgnoreCase(JSON_JPEG);
    }

    public static boolean isPNGFormat(String imageFileFormat) {
        return imageFileFormat.equalsIgnoreCase(JSON_PNG);
    }

    public static boolean isTIFFFormat(String imageFileFormat) {
        return (imageFileFormat.equalsIgnoreCase(JSON_TIF) || imageFileFormat.equalsIgnoreCase(JSON_TIFF));
    }

    // Attachment Table
    public Integer getAttachmentId() {
        return attachmentId;
    }

    public Integer getDocumentId()
    {
        return documentId;
    }

    public void setDocumentId(Integer documentId) {
        this.documentId = documentId;
    }

    public String getFileHash() {
        return fileHash;
    }

    /**
     * This is the only setter that saves the row immediately.
     */
    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
        try {
            NaturalFormsApplication.getHelper().getDocumentAttachmentDao().update(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when there is no metadata, when the text does not parse, or when it parses to
     * something other than an object (the failed cast is caught).
     */
    public ObjectNode getMetadata() {
        try {
            if (metadata != null) {
                return (ObjectNode) NaturalFormsApplication.objectMapper.readTree(metadata);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void setMetadata(JsonNode metadata) {
        if (metadata != null) {
            this.metadata = metadata.toString();
        } else {
            this.metadata = null;
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    /**
     * Outside an upgrade, this also saves the parent document, which may first be reloaded by
     * getDocument; during an upgrade, only the field changes.
     */
    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;

        // Check if upgrade action is in progress and prevent database update
        if(!SharedPreferenceManager.getBooleanPreference(R.string.preference_on_upgrade)) {
            // Update the document modified date
            NFXDocument.update(getDocument());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReferenceURL() {
        return referenceURL;
    }

    public void setReferenceURL(String referenceURL) {
        this.referenceURL = referenceURL;
    }

    public Date getSubmittedDate() {
        return submittedDate;
    }

    public void setSubmittedDate(Date submittedDate) {
        this.submittedDate = submittedDate;
    }

    /**
     * Only image attachments with a non-empty reference have a definition id; for all others the
     * field is set to null in memory and not saved.
     */
    public String getDefinitionId() {

        // See if we need to populate the definitionId
        if(getReferenceURL() != null && getReferenceURL().length() > 0 && getMimeType().startsWith("image/")) {
            // A cached id is returned as is; the template is searched only when the id is null or
            // empty.
            if(definitionId == null || definitionId.length() == 0) {

                // Initialize the definitionId
                definitionId = null;

                // Extract the definitions from the template
                NFXDocument document = NFXDocument.queryForId(documentId);
                NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId());
                ArrayNode attachmentsArray = template.getAttachmentsJA();
                for(int i = 0; i < attachmentsArray.size(); i++) {
                    try {
                        JsonNode attachmentNode = attachmentsArray.get(i);
                        // Exact, case-sensitive name match, unlike isNamed, which ignores case.
                        // Entries that throw, such as one without a name, are skipped.
                        if(this.getName().equals(attachmentNode.get(JSON_NAME).textValue())) {
                            if (attachmentNode.hasNonNull("id")) {
                                // Saving through update also stamps the modified date and deletes
                                // the submit file. A matching entry with no "id" leaves the id
                                // null, so the search runs again on the next call.
                                setDefinitionId(attachmentNode.get("id").textValue());
                                NFXDocumentAttachment.update(this);
                            }
                            break;
                        }
                    } catch (Exception ex) { }
                }
            }
        } else {
            definitionId = null;
        }

        return definitionId;
    }

    public void setDefinitionId(String definitionId) {
        this.definitionId = definitionId;
    }

    /**
     * Generates a random UUID on first read and saves it through update; later calls return the
     * stored value.
     */
    public String getInstanceId() {

        // Create instance identifier
        if(instanceId == null || instanceId.length() == 0) {
            setInstanceId(UUID.randomUUID().toString());
            NFXDocumentAttachment.update(this);
        }
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * With stored text, this parses and returns it. Otherwise, it saves new instance data only
     * when a definition exists; without one, it returns an empty unsaved node, and the next call
     * tries again. It returns null if parsing fails.
     */
    public ObjectNode getInstanceData() {

        // Check if instance already exists
        ObjectNode instanceDataDO = null;
        try {

            if (instanceData == null) {

                // Create a new instance data object node
                instanceDataDO = NaturalFormsApplication.objectMapper.createObjectNode();

                // Look up the definition identifier
                String defId = getDefinitionId();
                if (getDefinition() != null) {

                    // Create the instance identifier
                    String instId = getInstanceId();

                    // Update the instance data object node
                    instanceDataDO.put(JSON_NAME, this.getName());
                    instanceDataDO.put(JSON_INSTANCE_ID, instId);
                    if (defId != null) {
                        instanceDataDO.put(JSON_DEFINITION_ID, defId);
                    }
                    instanceDataDO.put(JSON_TYPE, this.getType());

                    // Update the instance data and document attachment
                    setInstanceData(instanceDataDO);
                    updateInstance(this);
                }
            } else {
                instanceDataDO = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(instanceData);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return instanceDataDO;
    }

    /**
     * Stores the JSON text and derives the mime type: jpg or jpeg gives image/jpeg, png gives
     * image/png, and tif or tiff gives image/tiff. Any other format leaves the mime type
     * unchanged, and a missing key gives image/jpeg. A null format value throws inside the try, so
     * the mime type stays as it was.
     */
    public void setInstanceData(JsonNode instanceDataDO) {
        if (instanceDataDO != null) {
            instanceData = instanceDataDO.toString();

            // Also set the MimeType from the instance file format
            try {
                if (instanceDataDO.has(JSON_FILE_FORMAT)) {
                    String instanceFileFormat = instanceDataDO.get(JSON_FILE_FORMAT).textValue();
                    if(NFXDocumentAttachment.isJPEGFormat(instanceFileFormat)) {
                        this.setMimeType("image/jpeg");
                    } else if(NFXDocumentAttachment.isPNGFormat(instanceFileFormat)) {
                        this.setMimeType("image/png");
                    } else if(NFXDocumentAttachment.isTIFFFormat(instanceFileFormat)) {
                        this.setMimeType("image/tiff");
                    }
                } else {
                    this.setMimeType("image/jpeg");
                }
            } catch(Exception ex) { }
        } else {
            instanceData = null;
        }
    }

    /**
     * Returns the definition's "type" text, or "" when there is no definition or no type, or an
     * exception occurs.
     */
    public String getType() {
        try {

            // Initialize type
            String type = "";

            JsonNode definition = getDefinition();
            if(definition != null && definition.hasNonNull(JSON_TYPE)) {
                type = definition.get(JSON_TYPE).textValue();
            }

            return type;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public NFXDocument getDocument() {
        // Reloads only when there is a usable id and the document is missing or was loaded as a
        // bare reference without its created date.
        if (documentId != null && documentId != 0 && (document == null || document.getCreatedDate() == null)) {
            document = NFXDocument.queryForId(documentId);
        }
        return document;
    }

    public void setDocument(NFXDocument document) {
        this.document = document;
    }

    public ForeignCollection<NFXAnnotationStroke> getAnnotationStrokes() {
        return annotationStrokes;
    }

    public void setAnnotationStrokes(ForeignCollection<NFXAnnotationStroke> annotationStrokes) {
        this.annotationStrokes = annotationStrokes;
    }

    /**
     * Whether or not there were strokes, this then stamps the modified date and calls update,
     * which also deletes the submit file.
     */
    public void deleteAnnotationStrokes() {
        if (getAnnotationStrokes() != null) {
            for (NFXAnnotationStroke annotationStroke : getAnnotationStrokes()) {
                NFXAnnotationStroke.delete(annotationStroke);
            }
        }
        setModifiedDate(new Date());
        NFXDocumentAttachment.update(this);
    }

    /**
     * Looks for an exact name match among the template's attachment definitions. If none matches,
     * it returns the first supplemental entry whose type is "Photo", or null. The document and
     * template are loaded again on every call.
     */
    public JsonNode getDefinition() {

        if(getReferenceURL() != null && getReferenceURL().length() > 0 && getMimeType().startsWith("image/")) {
            // Iterate through attachments looking for attachment definition
            NFXDocument document = NFXDocument.queryForId(documentId);
            NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId());
            ArrayNode attachmentsArray = template.getAttachmentsJA();
            JsonNode definition = null;
            // Stays true when no definition matches this name, which sends the search to the
            // supplemental entries.
            boolean isNewPhoto = true;
            for (int i = 0; i < attachmentsArray.size(); i++) {
                try {
                    JsonNode attachmentNode = attachmentsArray.get(i);
                    if(this.getName().equals(attachmentNode.get(JSON_NAME).textValue())) {
                        isNewPhoto = false;
                        definition = attachmentNode;
                        break;
                    }
                } catch (Exception ex) { }
            }

            // If no attachment definition matches, look for a supplemental photo definition
            if (isNewPhoto) {
                NFXTemplate supplementalTemplate = NFXTemplate.queryForId(document.getTemplateId());
                ArrayNode supplementalArray = supplementalTemplate.getSupplementalJA();
                if (supplementalArray != null) {
                    for (int i = 0; i < supplementalArray.size(); i++) {
                        try {
                            JsonNode supplementalNode = supplementalArray.get(i);
                            if (supplementalNode.get(JSON_TYPE).textValue().equals("Photo") && this.getMimeType().startsWith("image/")) {
                                return supplementalNode;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            return definition;
        } else {
            return null;
        }
    }

    /**
     * Converts the stored strokes into VOStroke objects, with the width as a float and the color
     * parsed back from the decimal string written by storeAnnotationStrokes. Returns null rather
     * than an empty list when there are no strokes.
     */
    public List<VOStroke> getAnnotationStrokesList() {
        List<VOStroke> annotationStrokeList = new ArrayList<>();
        if (getAnnotationStrokes() != null) {
            for (NFXAnnotationStroke annotationStroke : getAnnotationStrokes()) {

                // Add points to a List
                List<VOPoint> pointsList = new ArrayList<>();
                if (annotationStroke.getAnnotationStrokePoints() != null) {
                    for (NFXAnnotationStrokePoint annotationStrokePoint : annotationStroke.getAnnotationStrokePoints()) {
                        // Each point gets the constant 1.0f as its third argument; no value for it
                        // is stored per point.
                        pointsList.add(new VOPoint(annotationStrokePoint.getX().floatValue(), annotationStrokePoint.getY().floatValue(), 1.0f));
                    }
                }

                // Add annotation stroke to list
                annotationStrokeList.add(new VOStroke(pointsList, annotationStroke.getWidth().floatValue(), Integer.valueOf(annotationStroke.getColor())));
            }
        }

        // Return proper value
        if (getAnnotationStrokes() != null && getAnnotationStrokes().size() > 0) {
            return annotationStrokeList;
        } else {
            return null;
        }
    }

    /**
     * Replaces all strokes. Each new stroke gets sequence 1 and the same start and stop time. The
     * row is written by deleteAnnotationStrokes and again at the end. A null list throws after the
     * old strokes are already gone, and the exception is only printed.
     */
    public void storeAnnotationStrokes(List<VOStroke> annotationStrokes) {
        try {

            // Delete previous annotation strokes
            deleteAnnotationStrokes();

            // Insert new ones
            for (VOStroke voStroke : annotationStrokes) {
                // Each stroke row is created before its points are stored through it.
                NFXAnnotationStroke annotationStroke = new NFXAnnotationStroke();
                annotationStroke.setDocumentAttachment(this);
                annotationStroke.setColor(Integer.toString(voStroke.getColor()));
                annotationStroke.setWidth(voStroke.getWidth());
                annotationStroke.setStrokeSequence(1);
                annotationStroke.setStartTime(new Date());
                annotationStroke.setStopTime(new Date());
                NFXAnnotationStroke.create(annotationStroke);
                annotationStroke.storeAnnotationStrokePoints(voStroke.getPoints());
            }

            // Set documents modified date
            setModifiedDate(new Date());
            NFXDocumentAttachment.update(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the strokes and the image files on disk. A submitted attachment, when skipUpdate is
     * false, is kept with its metadata and reference cleared, so a later updateSubmitted deletes
     * it. Otherwise the row is deleted. Even with skipUpdate, the stroke deletion has already
     * stamped the row and the parent document.
     */
    public void deleteDocumentAttachment(boolean skipUpdate) {
        try {

            // Delete annotations
            deleteAnnotationStrokes();

            // Delete attachments image
            if(getReferenceURL() != null && getReferenceURL().length() > 0) {

                // Delete the submit file
                String submitFileName = NFXDocumentAttachment.getSubmitFileName(getReferenceURL(), getInstanceData());
                if (submitFileName != null) {
                    File submitFile = new File(submitFileName);
                    if (submitFile.exists()) {
                        submitFile.delete();
                    }
                }

                // Delete the thumb file
                String thumbFileName = NFXDocumentAttachment.getThumbFileName(getReferenceURL());
                if (thumbFileName != null) {
                    File thumbFile = new File(thumbFileName);
                    if (thumbFile.exists()) {
                        thumbFile.delete();
                    }
                }

                // Delete the field image and parent directories
                File fieldFile = new File(getReferenceURL());
                if (fieldFile.exists()) {

                    // Delete the parent field identifier directory if empty
                    File parentIdentifierDir = fieldFile.getParentFile();
                    fieldFile.delete();
                    if (parentIdentifierDir.list().length == 0) {

                        // Delete the parent document identifier directory if empty
                        File parentDocumentIdDir = parentIdentifierDir.getParentFile();
                        parentIdentifierDir.delete();
                        if (parentDocumentIdDir.list().length == 0) {
                            parentDocumentIdDir.delete();
                        }
                    }
                }
            }

            // Check if submitted and should just be flagged for deletion otherwise delete from db
            if(getSubmittedDate() != null && !skipUpdate) {
                setMetadata(null);
                // The reference is cleared before update, so update skips deleting a submit file.
                setReferenceURL(null);
                setModifiedDate(new Date());
                NFXDocumentAttachment.update(this);
            } else {
                if (!skipUpdate) {
                    NFXDocument.update(getDocument());
                }
                delete(this);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the attachment definitions of the parent document's template.
     */
    public ArrayNode getAttachments() {
        NFXTemplate documentTemplate = NFXTemplate.queryForId(getDocument().getTemplateId());
        return documentTemplate.getAttachmentsJA();
    }

    /**
     * Case-insensitive name match against the template's definitions; any exception, such as an
     * entry without a name, gives false.
     */
    public boolean isNamed() {
        boolean isNamed = false;
        try {

            // Navigate the attachments looking for a name match
            ArrayNode attachments = getAttachments();
            for(int i = 0; i < attachments.size(); i++) {
                if(attachments.get(i).get("name").textValue().equalsIgnoreCase(getName())) {
                    isNamed = true;
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isNamed;
    }

}
