/*
 * Persists form documents in an ORMLite table and wraps reads and writes of that table in static
 * helpers, which also manage each document's child value and attachment rows. A single static
 * cached instance serves repeated lookups by id: create, update, updateClosed and updateSubmitted
 * refresh it, and delete empties it. Those four write helpers copy the model hash from the linked
 * template before writing, so a missing template stops them before anything is saved. The list
 * queries filter by the user id stored in shared preferences and select only key columns, leaving
 * the other fields of the returned objects unset. Most helpers print and swallow exceptions
 * instead of throwing them.
 */
package net.qualavik.naturalforms.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

@DatabaseTable(tableName = "NFXDocument")
public class NFXDocument {
    /**
     * Column names used by the query builders; each must equal the columnName of the matching
     * field annotation.
     */
    public final static String DB_DOCUMENT_ID = "documentId";
    public final static String DB_NAME = "name";
    public final static String DB_USER_ID = "userId";
    public final static String DB_TEMPLATE_ID = "templateId";
    public final static String DB_MODIFIED_DATE = "modifiedDate";
    public final static String DB_IS_CLOSED = "isClosed";

    /**
     * Key under which getInstanceData stores the instance id in the JSON object it builds.
     */
    public final static String JSON_INSTANCE_ID = "instanceId";
    
    /**
     * One-entry cache shared by all static helpers: queryForId returns it when its id matches,
     * create and the update helpers replace it, and delete clears it. Because callers get this
     * same object back, a change made to a returned document is visible to later queryForId
     * callers even before it is saved.
     */
    private static NFXDocument loadedDocument = null;

    /**
     * ORMLite writes the generated key back into this field on create, and createDocument reads it
     * to attach default values to the new row.
     */
    @DatabaseField(generatedId = true, columnName = DB_DOCUMENT_ID)
    private Integer documentId;

    @DatabaseField(columnName = "instanceId")
    private String instanceId;
       
    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "userId")
    private String userId;

    /**
     * Links to NFXTemplate; the model hash copy and the closed-list filtering both look up the
     * template by this id.
     */
    @DatabaseField(columnName = "templateId")
    private Long templateId;

    /**
     * Copied from the template's model hash on every create and update helper call, so it reflects
     * the template as it was at the last such write.
     */
    @DatabaseField(columnName = "modelHash")
    private String modelHash;

    /**
     * JSON text, read and written as a tree through getInstanceData and setInstanceData.
     */
    @DatabaseField(columnName = "instanceData")
    private String instanceData;

    @DatabaseField(columnName = "runtimeId", canBeNull = true)
    private String runtimeId;

    /**
     * Child value rows of this document; deleteDocument, updateSubmitted, getCopiedFields and
     * getPageLayout walk them.
     */
    @ForeignCollectionField
    private ForeignCollection<NFXValue> values;

    @ForeignCollectionField
    private ForeignCollection<NFXDocumentAttachment> documentAttachments;

    @DatabaseField(columnName = "createdDate", canBeNull = true)
    private Date createdDate;

    @DatabaseField(columnName = "modifiedDate", canBeNull = true)
    private Date modifiedDate;

    @DatabaseField(columnName = "submittedDate", canBeNull = true)
    private Date submittedDate;

    @DatabaseField(columnName = "sealedDate", canBeNull = true)
    private Date sealedDate;

    @DatabaseField(columnName = "isSealed", canBeNull = true)
    private boolean isSealed;

    @DatabaseField(columnName = "isUnopened", canBeNull = true)
    private boolean isUnopened;

    @DatabaseField(columnName = "isClosed", canBeNull = true)
    private boolean isClosed;

    /**
     * Loads the documents whose ids are in documentIds, ordered by name ascending. Only the
     * documentId column is selected, so name and every other field of the results stay unset.
     */
    public static List<NFXDocument> getSortedDocumentList(ArrayList<String> documentIds) throws SQLException {

        QueryBuilder<NFXDocument, Integer> qb = NaturalFormsApplication.getHelper().getDocumentDao().queryBuilder();
        qb.orderBy("name", true).where().in(DB_DOCUMENT_ID, documentIds);
        qb.selectColumns(DB_DOCUMENT_ID);
        PreparedQuery<NFXDocument> preparedQuery = qb.prepare();

        return NaturalFormsApplication.getHelper().getDocumentDao().query(preparedQuery);
    }

    /**
     * Removes a document with its dependents: attachments first (passing true to their own
     * delete), then values, then the document row. A failure is printed and the remaining steps
     * are skipped, so an error midway can leave some children deleted while the document row
     * remains. An unknown id does nothing.
     */
    public static void deleteDocument(Integer documentId) {
        try {
            NFXDocument document = queryForId(documentId);
            if (document != null) {
                if (document.getDocumentAttachments() != null) {
                    Iterator<NFXDocumentAttachment> documentAttachmentIterator = document.getDocumentAttachments()
                            .iterator();

                    while (documentAttachmentIterator.hasNext()) {
                        NFXDocumentAttachment documentAttachment = documentAttachmentIterator.next();
                        documentAttachment.deleteDocumentAttachment(true);
                    }
                }
                if (document.getValues() != null) {
                    Iterator<NFXValue> valueIterator = document.getValues().iterator();

                    while (valueIterator.hasNext()) {
                        NFXValue value = valueIterator.next();
                        NFXValue.delete(value);
                    }
                }

                delete(document);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds and inserts a new document for the current user and seeds it with the template's
     * default values. When bCounterAvailable is true, the first counter in the template's counter
     * collection is incremented and saved before the insert; this needs at least one counter,
     * since get(0) on an empty list throws IndexOutOfBoundsException, which nothing here catches.
     * The name is stored as given; the counter value is not applied to it here.
     */
    public static NFXDocument createDocument(NFXTemplate template, String documentName, boolean bCounterAvailable) {

        String userId = SharedPreferenceManager.getPreference(R.string.preference_userId);

        NFXDocument document = new NFXDocument();
        if (bCounterAvailable) {
            List<NFXTemplateCounter> counters = new ArrayList<NFXTemplateCounter>(template.getTemplateCounters());

            NFXTemplateCounter counter = counters.get(0);

            counter.setLastCount(counter.getLastCount() + 1);
            // The incremented count is saved before the document insert, so it stays incremented
            // even if create below returns null.
            NFXTemplateCounter.update(counter);
        }

        document.setCreatedDate(new Date());
        document.setModifiedDate(new Date());
        document.setName(documentName);
        document.setTemplateId(template.getTemplateId());
        document.setUserId(userId);

        NFXDocument createdDocument = create(document);

        // When create returns null, no values are written and null is returned.
        if (createdDocument != null) { // add the default values
            HashMap<String, String> defaultValues = template.getDefaultValues();
            Object[] keys = defaultValues.keySet().toArray();
            // One NFXValue row per default entry, keyed by field name, with NFXValue's static
            // convert template id set to this template before each createValue call.
            for (int i = 0; i < defaultValues.size(); i++) {
                NFXValue.setConvertTemplateId(template.getTemplateId());
                String defaultValue = defaultValues.get(keys[i]);
                NFXValue.createValue(createdDocument.getDocumentId(), keys[i].toString(), defaultValue);

            }
        }

        return createdDocument;

    }

    /**
     * Returns the current user's documents as id-only objects, ordered by name ascending when the
     * sort-by-name preference is on and otherwise by modified date, newest first.
     */
    public static List<NFXDocument> getDocumentList() throws SQLException {
        String userId = SharedPreferenceManager.getPreference(R.string.preference_userId);

        Dao<NFXDocument, Integer> documentDao = NaturalFormsApplication.getHelper().getDocumentDao();
        QueryBuilder<NFXDocument, Integer> qb = documentDao.queryBuilder();

        if (SharedPreferenceManager.getBooleanPreference(R.string.preference_sort_by_name)) {
            qb.orderBy(DB_NAME, true); // false - descending, true - ascending

        } else {
            qb.orderBy(DB_MODIFIED_DATE, false); // false - descending, true -
                                                 // ascending
        }

        qb.where().eq(DB_USER_ID, userId);

        qb.selectColumns(NFXDocument.DB_DOCUMENT_ID);
        PreparedQuery<NFXDocument> preparedQuery = qb.prepare();
        return documentDao.query(preparedQuery);
    }

    /**
     * Goes through the cached lookup; null when no document has this id or the lookup failed.
     */
    public static String getDocumentName(Integer documentId) {
        NFXDocument document = NFXDocument.queryForId(documentId);
        if (document != null) {
            return document.getName();
        }

        return null;
    }

    /**
     * Renames through update, which also stamps the modified date, clears the submitted date and
     * reopens the document.
     */
    public static void updateDocumentName(Integer documentId, String name) {
        NFXDocument document = NFXDocument.queryForId(documentId);
        if (document != null) {
            document.setName(name);
            update(document);
        }
    }

    /**
     * Returns the current user's closed documents with only documentId and templateId loaded,
     * sorted like getDocumentList, after dropping those whose template is missing or that are
     * queued for submission.
     */
    public static List<NFXDocument> getClosedDocumentList() throws SQLException {
        Dao<NFXDocument, Integer> documentDao = NaturalFormsApplication.getHelper().getDocumentDao();
        QueryBuilder<NFXDocument, Integer> qb = documentDao.queryBuilder();
        qb.where().eq(DB_IS_CLOSED, true).and().eq(DB_USER_ID, SharedPreferenceManager
                .getPreference(R.string.preference_userId));

        qb.selectColumns(NFXDocument.DB_DOCUMENT_ID);
        qb.selectColumns(NFXDocument.DB_TEMPLATE_ID);

        if (SharedPreferenceManager.getBooleanPreference(R.string.preference_sort_by_name)) {
            qb.orderBy(DB_NAME, true); // false - descending, true - ascending

        } else {
            qb.orderBy(DB_MODIFIED_DATE, false); // false - descending, true -
                                                 // ascending
        }

        PreparedQuery<NFXDocument> preparedQuery = qb.prepare();
        List<NFXDocument> documents = documentDao.query(preparedQuery);

        // Ids already queued on the background request are excluded; with no background request
        // the list stays empty and nothing is excluded for this reason.
        NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(null,
                "background");

        ArrayList<Integer> submittedDocumentList = new ArrayList<Integer>();

        if (nfRequestBackground != null) {
            submittedDocumentList = nfRequestBackground.getSubmitDocumentList();
        }

        // Walks backwards so remove(i) only shifts entries already visited; with three documents,
        // removing index 2 leaves indices 0 and 1 in place for the next checks.
        for(int i = documents.size() - 1; i >= 0; i--)
        {
        	NFXTemplate linkedTemplate = NFXTemplate.queryForId(documents.get(i).getTemplateId(), false);
        	if(linkedTemplate == null )
        	{
        		// Remove this document, as its template is missing
        		documents.remove(i);
        		continue;
        	}    	
        	
        	// Is it currently queued up for submission?  If so, remove it from the list of available documents
        	if(submittedDocumentList.contains(documents.get(i).getDocumentId()))
        	{
        		documents.remove(i);
        	}        	
        }     

        return documents;
    }

    /**
     * Returns the cached document when its id equals documentId, otherwise loads the row and makes
     * it the new cache entry. The comparison unboxes both ids, so a null documentId while a
     * document is cached throws NullPointerException, which is caught and gives null, as does any
     * DAO failure; a row that doesn't exist yields null and stores null in the cache.
     */
    public static NFXDocument queryForId(Integer documentId) {
        try {
        	if(loadedDocument == null || loadedDocument.getDocumentId().intValue() != documentId.intValue()) {
        		loadedDocument = NaturalFormsApplication.getHelper().getDocumentDao().queryForId(documentId);
        	}
        	
            return loadedDocument;

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
        
    }
    
    /**
     * Inserts after copying the model hash from the template, then caches and returns the same
     * object. If the template is missing, getModelHash throws before the insert and null is
     * returned.
     */
    public static NFXDocument create(NFXDocument document) {
        try {
        	NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId());
        	document.setModelHash(template.getModelHash());
        	
            NaturalFormsApplication.getHelper().getDocumentDao().create(document);
            loadedDocument = document;
            
            return loadedDocument;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    
    /**
     * Reloads the given object's fields from its row; the cache is not replaced, though it may
     * hold this same object.
     */
    public static void refresh(NFXDocument document) {
    	try {
			NaturalFormsApplication.getHelper().getDocumentDao().refresh(document);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Saves a user edit: the document is stamped as modified now, its submitted date is cleared
     * and it is marked not closed, so any edit takes it out of both the closed and submitted
     * states. The cache is then reloaded from the database rather than pointed at the argument, so
     * the cached object and the caller's object are separate afterwards.
     */
    public static void update(NFXDocument document) {
        try {
            document.setModifiedDate(new Date());
            document.setSubmittedDate(null);
            document.setClosed(false);
        	NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId());
        	document.setModelHash(template.getModelHash());
        	
    		NaturalFormsApplication.getHelper().getDocumentDao().update(document);
      		loadedDocument = NaturalFormsApplication.getHelper().getDocumentDao().queryForId(document.getDocumentId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the document closed and saves it without touching the modified or submitted dates,
     * leaving the argument as the cached instance.
     */
    public static void updateClosed(NFXDocument document) {
        try {
            document.setClosed(true);
        	NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId());
        	document.setModelHash(template.getModelHash());
        	
            NaturalFormsApplication.getHelper().getDocumentDao().update(document);
            loadedDocument = document;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks each attachment and value as submitted through their own helpers, then records the
     * submission time on the document and sets it not closed before saving. The modified date is
     * left as is, and a failure in any child update skips the document save.
     */
    public static void updateSubmitted(NFXDocument document) {
        try {

            if (document.getDocumentAttachments() != null) {
                Iterator<NFXDocumentAttachment> documentAttachmentIterator = document.getDocumentAttachments()
                        .iterator();

                while (documentAttachmentIterator.hasNext()) {
                    NFXDocumentAttachment documentAttachment = documentAttachmentIterator.next();
                    NFXDocumentAttachment.updateSubmitted(documentAttachment);

                }
            }

            if (document.getValues() != null) {
                Iterator<NFXValue> valueIterator = document.getValues().iterator();

                while (valueIterator.hasNext()) {
                    NFXValue value = valueIterator.next();
                    NFXValue.updateSubmitted(value);

                }
            }
            
            document.setClosed(false); // ensure the document is marked in progress
            document.setSubmittedDate(new Date());

        	NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId());
        	document.setModelHash(template.getModelHash());
        	
            NaturalFormsApplication.getHelper().getDocumentDao().update(document);
            loadedDocument = document;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the document row, not its values or attachments (deleteDocument handles those),
     * and empties the cache whichever document it held.
     */
    public static void delete(NFXDocument document) {
        try {
            NaturalFormsApplication.getHelper().getDocumentDao().delete(document);
            loadedDocument = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Standard Methods Below

    public Integer getDocumentId() {
        return documentId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }

    public boolean isSealed() {
        return isSealed;
    }

    public void setSealed(boolean isSealed) {
        this.isSealed = isSealed;
    }

    public boolean isUnopened() {
        return isUnopened;
    }

    public void setUnopened(boolean isUnopened) {
        this.isUnopened = isUnopened;
    }

    public String getModelHash() {
        return modelHash;
    }

    public void setModelHash(String modelHash) {
        this.modelHash = modelHash;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRuntimeId() {
        return runtimeId;
    }

    public void setRuntimeId(String runtimeId) {
        this.runtimeId = runtimeId;
    }

    public Date getSealedDate() {
        return sealedDate;
    }

    public void setSealedDate(Date sealedDate) {
        this.sealedDate = sealedDate;
    }

    public Date getSubmittedDate() {
        return submittedDate;
    }

    public void setSubmittedDate(Date submittedDate) {
        this.submittedDate = submittedDate;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getInstanceId() {
    	// Do this here to make sure that when we get the instance id, if it doesn't exist we'll create, store and return it.
    	if (instanceId == null || instanceId.length() == 0) {
    		// The new UUID is written straight through the DAO rather than through update, so
    		// creating it leaves the modified date, submitted date and closed flag unchanged; if
    		// that write fails the id is still returned but is held only in memory.
    		setInstanceId(UUID.randomUUID().toString());  
    		try {
    			NaturalFormsApplication.getHelper().getDocumentDao().update(this);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
        return instanceId;
    }
    
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Parses the stored JSON into an object node. With nothing stored yet, it builds an object
     * holding the instance id from getInstanceId, which may itself save the row, and saves it
     * through update, which also resets the modified date, submitted date and closed flag. Stored
     * text that fails to parse, or parses to something other than a JSON object, yields null after
     * the error is printed.
     */
    public ObjectNode getInstanceData() {
    	
    	
    	
    	ObjectNode instanceDataNode = null;
    	
    	try {
        	if (this.instanceData == null){
        		String instanceId = this.getInstanceId();
        		
        		instanceDataNode = NaturalFormsApplication.objectMapper.createObjectNode();
        		instanceDataNode.put(JSON_INSTANCE_ID, instanceId);
        		
            	setInstanceData(instanceDataNode);
        		NFXDocument.update(this);
        		
        	}
        	else {
                instanceDataNode = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(this.instanceData);
        	}
    	}
        catch (Exception e) {
            e.printStackTrace();
        }
    	
    	return instanceDataNode;
    }

    /**
     * Keeps the node's JSON text; a null node clears the field in memory until the next save.
     */
    public void setInstanceData(JsonNode instanceData) {
    	if (instanceData != null) {
            this.instanceData = instanceData.toString();
    	}
    	else {
	        this.instanceData = null;    		
    	}
    }

    public ForeignCollection<NFXDocumentAttachment> getDocumentAttachments() {
        return documentAttachments;
    }

    public void setDocumentAttachments(ForeignCollection<NFXDocumentAttachment> documentAttachments) {
        this.documentAttachments = documentAttachments;
    }

    public ForeignCollection<NFXValue> getValues() {
        return values;
    }

    public void setValues(ForeignCollection<NFXValue> values) {
        this.values = values;
    }

    /**
     * Returns the first attachment whose name equals attachmentName ignoring case, or null. On a
     * match the iterator is closed explicitly before returning, which releases its database
     * cursor.
     */
    public NFXDocumentAttachment getNamedAttachment(String attachmentName){
        if (getDocumentAttachments() != null) {
            CloseableIterator<NFXDocumentAttachment> documentAttachmentIterator = getDocumentAttachments().closeableIterator();

            while (documentAttachmentIterator.hasNext()) {
                NFXDocumentAttachment documentAttachment = documentAttachmentIterator.next();
                String name = documentAttachment.getName();
                if (name != null && name.equalsIgnoreCase(attachmentName)){
                    documentAttachmentIterator.closeQuietly();
                    return documentAttachment;
                }
            }
        }
        return null;
    }

    
    /**
     * Maps field name to value for every non-empty value whose type is not Graphics, Signature or
     * SHEETVARIABLE, compared ignoring case. If two values share a field name, the one iterated
     * later replaces the earlier entry.
     */
    public HashMap<String,String> getCopiedFields(){

    	HashMap<String,String> copiedFieldList = new HashMap<>();
    	if (getValues() != null){

    		for (NFXValue value:getValues()) {
    			
        		String valueType = value.getTypeName();

    			if (value.getValue() != null && value.getValue().length() > 0 && !valueType.equalsIgnoreCase("Graphics")
    					&& !valueType.equalsIgnoreCase("Signature") && !valueType.equalsIgnoreCase("SHEETVARIABLE")){
    				copiedFieldList.put(value.getFieldName(), value.getValue());
    			}
    		}
    	}
    	
    	return copiedFieldList;
    }

    /**
     * Builds one row of 16 strings per pair of control and matching value on the page, in this
     * order: upper-cased type, x, y, width, height, value, field name, font name, font size,
     * color, bold, italic and underline flags as "1" or "0", alignment, mask and value type. Each
     * control scans all values, matching field names ignoring case, so work grows with controls
     * times values; a control with no value adds no row and one matching several values adds
     * several.
     */
    public List<String[]> getPageLayout(Integer pageId) {
		List<String[]> pageLayout = new ArrayList<String[]>();

    	List<NFXTemplate.Control> controls = null;
    	try {
    		NFXTemplate.Page page = NFXTemplate.getPage(pageId);
    		controls = page.getControls();
    		for (NFXTemplate.Control control : controls) {
    			String value = null;

    			NFXTemplatePage.PageControlLayout pageControlLayout = control.getPageControlLayout();
    			String fieldName =  pageControlLayout.getFieldName();
    			// Failures while matching values are caught per control, so the following controls
    			// are still laid out.
    			try {
    				if (getValues() != null){

    					Iterator<NFXValue> valueIterator = getValues().iterator();

    					while (valueIterator.hasNext()) {
    						NFXValue nfxValue = valueIterator.next();
    						// NOTE: Could be faster by building list of values, and iterating over that (for added performance, sorting and intelligent searching based on alpha sort
    						if (nfxValue.getFieldName().equalsIgnoreCase(fieldName)){
    							value = nfxValue.getValue();

    							String isBold = "0";
    							String isItalic = "0";
    							String isUnderline = "0";
    							if ( pageControlLayout.getIsBold() ){ isBold = "1"; }
    							if ( pageControlLayout.getIsItalic() ){      isItalic = "1"; }
    							if ( pageControlLayout.getIsUnderline() ){   isUnderline = "1"; }

    							pageLayout.add(new String[]{pageControlLayout.getType().toUpperCase(),
    									pageControlLayout.getX().toString(),
    									pageControlLayout.getY().toString(),
    									pageControlLayout.getWidth().toString(),
    									pageControlLayout.getHeight().toString(),
    									value,
    									nfxValue.getFieldName(),
    									pageControlLayout.getFontName(),
    									pageControlLayout.getFontSize().toString(),
    									pageControlLayout.getColor(),
    									isBold,isItalic,isUnderline,
    									pageControlLayout.getAlignment(),
    									pageControlLayout.getMask(),
    									control.getValueType()});
    						}	    					    	 
    					}
    				}	    			
    				
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	catch (Exception e) {
    		// Reached when the page can't be loaded or a control's layout or field name can't be
    		// read; the rows gathered so far are still returned.
    		e.printStackTrace();
    	}
    	
    	return pageLayout;
    }    
    
    
    
}
