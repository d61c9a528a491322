/*
 * Stores form templates as ORMLite rows and builds an in-memory page layout for one template at a
 * time. The JSON parts are kept as text columns: definition, summary, sync parameters and table of
 * contents are parsed again on every read, while attachments are parsed once and cached per
 * instance. fromJson imports a template: it derives the summary and table of contents, replaces
 * the child page rows, moves attachments into their own column and stores the rest as the
 * definition. Static state shared by every instance holds the last template read by queryForId and
 * the Page list that a background thread fills through PageLayout, Page and Control. Callers load
 * a template with queryForId, start loadPageLayout, then read pages with getPage, which blocks
 * until the requested page exists.
 */
package net.qualavik.naturalforms.database;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.util.DateUtil;
import net.qualavik.naturalforms.util.EscapeChars;
import net.qualavik.naturalforms.util.FileUtil;

@SuppressWarnings({"TryFinallyCanBeTryWithResources", "unused", "WeakerAccess"})
@DatabaseTable(tableName = "NFXTemplate")
public class NFXTemplate {
    // JSON keys used when reading and writing template, page, control and attachment JSON. The
    // upper-case flag names are compared case-insensitively against the model's flags array in
    // fromJson and getFlag.
    public  static final String JSON_ALLOW_DATE                            = "allowDate";
    public  static final String JSON_ALLOW_SUPPLEMENTAL_LOCATION           = "ALLOW_SUPPLEMENTAL_LOCATION";
    public  static final String JSON_ALLOW_SUPPLEMENTAL_PHOTO              = "ALLOW_SUPPLEMENTAL_PHOTO";
    public  static final String JSON_ALLOW_TIME                            = "allowTime";
    public  static final String JSON_APPLY_PERSONALIZATION                 = "APPLY_PERSONALIZATION";
    public  static final String JSON_ATTACHMENTS                           = "attachments";
    public  static final String JSON_CONFIGURATION_HASH                    = "configurationHash";
    public  static final String JSON_CONTROLS                              = "controls";
    public  static final String JSON_CONTROL_INDEX                         = "controlIndex";
    public  static final String JSON_DATA_SOURCE_LINKS                     = "dataSourceLinks";
    public  static final String JSON_DATA_SOURCE_NAME                      = "dataSourceName";
    public  static final String JSON_DEFAULT_CONTROL_STYLE                 = "defaultControlStyle";
    public  static final String JSON_DEFAULT_VALUE                         = "defaultValue";
    public  static final String JSON_DEFINITIONS                           = "definitions";
    public  static final String JSON_DELETE_AFTER_SUBMIT                   = "deleteAfterSubmit";
    public  static final String JSON_DELETE_UPON_SUBMITTAL                 = "DELETE_UPON_SUBMITTAL";
    public  static final String JSON_DENY_PDF_EMAIL                        = "DENY_PDF_EMAIL";
    public  static final String JSON_DENY_PDF_PRINT                        = "DENY_PDF_PRINT";
    public  static final String JSON_DISPLAY_NAME                          = "displayName";
    public  static final String JSON_FIELDS                                = "fields";
    public  static final String JSON_FIELD_ID                              = "fieldId";
    public  static final String JSON_FIELD_NAME                            = "fieldName";
    public  static final String JSON_FLAGS                                 = "flags";
    public  static final String JSON_GPS                                   = "GPS";
    public  static final String JSON_HEIGHT                                = "height";
    public  static final String JSON_ID                                    = "id";
    public  static final String JSON_INPUT_RECT                            = "inputRect";
    public  static final String JSON_IS_ALLOWED                            = "isAllowed";
    public  static final String JSON_IS_EDITABLE                           = "isEditable";
    public  static final String JSON_IS_LOCATION_AWARE                     = "isLocationAware";
    public  static final String JSON_IS_MANDATORY                          = "isMandatory";
    public  static final String JSON_IS_PERSONALIZED                       = "isPersonalized";
    public  static final String JSON_LANGUAGE_ID                           = "languageId";
    public  static final String JSON_LOCATION                              = "Location";
    public  static final String JSON_MAX_LENGTH                            = "maxLength";
    public  static final String JSON_MIN_LENGTH                            = "minLength";
    public  static final String JSON_MODEL                                 = "model";
    public  static final String JSON_MODEL_HASH                            = "modelHash";
    public  static final String JSON_MODIFIED_DATE                         = "modifiedDate";
    public  static final String JSON_NAME                                  = "name";
    public  static final String JSON_PAGES                                 = "pages";
    public  static final String JSON_PAGE_NUM                              = "pageNum";
    public  static final String JSON_PDF_HASH                              = "pdfHash";
    public  static final String JSON_PHOTO                                 = "Photo";
    public  static final String JSON_SELECTION_KEY                         = "selectionKey";
    public  static final String JSON_SEQUENCE_NUM                          = "sequenceNum";
    public  static final String JSON_SUPPLEMENTALS                         = "supplementals";
    public  static final String JSON_TEMPLATE_HASH                         = "templateHash";
    public  static final String JSON_TEMPLATE_ID                           = "templateId";
    public  static final String JSON_TYPE                                  = "type";
    public  static final String JSON_VALUE                                 = "value";
    public  static final String JSON_VALUE_TYPE                            = "valueType";
    public  static final String JSON_VIEW                                  = "view";
    public  static final String JSON_WIDTH                                 = "width";
    public  static final String JSON_X                                     = "x";
    public  static final String JSON_Y                                     = "y";
    // These must be compile-time constants because getSupplementalFlag uses them as switch case
    // labels.
    public  static final String SUPPLEMENTAL_LOCATION                      = "Location";
    public  static final String SUPPLEMENTAL_PHOTO                         = "Photo";
    // Value-type names. Of these, only DB_DATE_TIME is assigned in the code shown, by Control.
    public  static final String DB_NUMBER                                  = "Number";
    public  static final String DB_BOOLEAN                                 = "Boolean";
    public  static final String DB_DATE_TIME                               = "DateTime";

    // This one string serves as the primary-key column name, the column selected by the id-only
    // queries, and the key toJson writes.
    public  static final String     DB_TEMPLATE_ID                         = "templateId";
    // Non-null while a layout build is running. The worker thread sets it back to null itself when
    // run ends, and loadPageLayout and getPage poll for that. It is volatile so those polling
    // threads see the change.
    private static volatile Thread  loadingPageThread                      = null;
    // Single-entry cache of the last template read by queryForId. getPage and getTypeName also
    // read it, so getPage needs it set first.
    private static NFXTemplate      loadedTemplate                         = null;
    // Pages appended by the worker under the NFXTemplate.class lock. Readers take the same lock.
    // Resets assign a new list rather than clearing the old one.
    private static ArrayList<Page>  loadedPageList                         = new ArrayList<>();
    // Id of the template whose layout was built or is being built. PageLayout sets it at the start
    // of a build, and 0 means none.
    private static Long             loadedTemplateId                       = 0L;
    // Counter reset to 0 by PageLayout and pre-incremented by each Control. Field ids therefore
    // run 1, 2, 3… across all pages of one build.
    private static Integer          loadedFieldId                          = 0;
    // fromJson fills this from model.templateId.
    @DatabaseField(id            = true, columnName = DB_TEMPLATE_ID)      private Long                             templateId;
    // fromJson fills this with the template JSON's templateHash.
    @DatabaseField(               columnName = "version")                  private String                           version;
    @DatabaseField(               columnName = "modifiedDate")             private Date                             modifiedDate;
    @DatabaseField(               columnName = "name")                     private String                           name;
    @DatabaseField(               columnName = "summary")                  private String                           summary;
    @DatabaseField(               columnName = "syncParameters")           private String                           syncParameters;
    @DatabaseField(               columnName = "tableOfContents")          private String                           tableOfContents;
    @DatabaseField(               columnName = "definition")               private String                           definition;
    @DatabaseField(               columnName = "attachments")              private String                           attachments;
    // Lazy collections (eager = false). They stay null on an instance built with new rather than
    // read through the DAO, which is why fromJson checks for null.
    @ForeignCollectionField(eager = false)                                 private ForeignCollection<NFXTemplatePage>   templatePages;
    @ForeignCollectionField(eager = false)                                 private ForeignCollection<NFXTemplateCounter> templateCounters;
    @ForeignCollectionField(eager = false)                                 private ForeignCollection<NFXTemplateBehavior> templateBehaviors;
    private ObjectNode                  cachedAttachments                  = null;
    private List<String>                cachedFlags                        = null;

    //region Database Methods
    //-----------------------------------
    //-- Table Methods
    //-----------------------------------
    public static List<NFXTemplate> queryForAll() {
        // Only the id column is selected, so each returned object has just templateId set. On any
        // failure the result is null, not an empty list.
        List<NFXTemplate> query;
        try {
            Dao<NFXTemplate, Long> dao =  NaturalFormsApplication.getHelper().getTemplateDao();
            QueryBuilder<NFXTemplate, Long> builder = dao.queryBuilder();
            builder.selectColumns(DB_TEMPLATE_ID);
            PreparedQuery<NFXTemplate> preparedQuery = builder.prepare();
            query = dao.query(preparedQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
            query = null;
        }
        return query;
    }

    public static NFXTemplate queryForId(Long templateId) {
        NFXTemplate template;
        try {
            // Cache hit only when the cached id equals the requested one. For example,
            // queryForId(5) called twice reads the database once. A miss also throws away the
            // built pages because they belong to the old template. A null templateId throws a
            // NullPointerException, which the catch turns into a null result.
            if (loadedTemplate == null || loadedTemplate.getTemplateId().longValue() != templateId.longValue()) {
                Dao<NFXTemplate, Long> dao = NaturalFormsApplication.getHelper().getTemplateDao();
                loadedTemplate = dao.queryForId(templateId);
                // Only the page list is reset here. loadedTemplateId and a running worker are left
                // as they are.
                loadedPageList = new ArrayList<>();
            }
            template = loadedTemplate;
        } catch (Exception ex) {
            ex.printStackTrace();
            template = null;
        }
        return template;
    }

    // With useCache false, the row is read directly and the shared cache is neither used nor
    // changed. A null useCache fails on unboxing and returns null through the catch.
    public static NFXTemplate queryForId(Long templateId, Boolean useCache) {
        NFXTemplate template;
        try {
            if (useCache) {
                template = NFXTemplate.queryForId(templateId);
            } else {
                Dao<NFXTemplate, Long> dao = NaturalFormsApplication.getHelper().getTemplateDao();
                template = dao.queryForId(templateId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            template = null;
        }
        return template;
    }

    // Holds the same class lock the worker takes before appending a page. Once the interrupt flag
    // is set here, the worker's check at its next append sees it. The method does not wait for the
    // thread to end, because the worker clears loadingPageThread itself.
    public static synchronized void stopLoadPageLayout() {
        if (loadingPageThread != null) {
            loadingPageThread.interrupt();
            loadedTemplateId = 0L;
            loadedTemplate = null;
            loadedPageList = new ArrayList<>();
        }
    }

    // Restarts or starts the background build of Page objects for templateId. If a build is
    // running, it is interrupted and this thread sleeps in 25 ms steps until the worker has
    // cleared loadingPageThread. The cache is then reset, which makes loadedTemplateId 0, so a new
    // build always starts for any non-zero id.
    public static void loadPageLayout(final Long templateId) {
        if (loadingPageThread != null) {
            loadingPageThread.interrupt();
            while (loadingPageThread != null) {
                try {
                    // The wait can end because run always reaches the line that clears
                    // loadingPageThread: every exception from the build is caught inside run.
                    Thread.sleep(25);  //Wait until we get a signal that the thread was killed
                } catch (Exception ignored) {
                }
            }
            loadedTemplateId = 0L;
            loadedTemplate = null;
            loadedPageList = new ArrayList<>();
        }

        // A new build starts when a different template is asked for, or when the same template has
        // no pages and no build is running. For example, with template 7 loaded and 3 pages built,
        // loadPageLayout(7) does nothing.
        if (loadedTemplateId.longValue() != templateId.longValue() || ((loadingPageThread == null) && loadedPageList.size() == 0)) {
            loadedTemplateId = 0L;
            loadedTemplate = null;
            loadedPageList = new ArrayList<>();
            loadingPageThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // queryForId finds the cache empty after the reset above, so it reads the
                        // row from the database and sets loadedTemplate. If the row is missing,
                        // PageLayout fails on null, the catch handles it, and the page list stays
                        // empty.
                        new PageLayout(NFXTemplate.queryForId(templateId));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Cleared on both success and failure. This is the completion signal the loops
                    // in loadPageLayout and getPage wait for.
                    loadingPageThread = null;
                }
            });
            loadingPageThread.setName("loadingPageThread");
            loadingPageThread.start();
        }
    }

    // Blocks the caller, polling every 25 ms, until more than index pages are built. If no build
    // is running and the page is still missing, it asks loadPageLayout to build the cached
    // template. When that starts nothing, the index is past the last page and null is returned.
    // Example: with 3 pages built, getPage(5) returns null. loadedTemplate must be set, or a
    // NullPointerException is thrown here.
    public static Page getPage(int index) {
        while (loadedPageCount() <= index) {
            if (loadingPageThread == null) {
                loadPageLayout(loadedTemplate.getTemplateId());
                if (loadingPageThread == null && loadedPageCount() <= index) return null;
            }
            try {
                Thread.sleep(25);
            } catch (Exception ignored) {
            }
        }
        synchronized (NFXTemplate.class) {
            // Read under the class lock because the worker appends to this ArrayList under that
            // lock.
            return loadedPageList.get(index);
        }
    }

    // Synchronized so the size read is ordered with the worker's locked appends.
    private static synchronized int loadedPageCount() {
        return loadedPageList.size();
    }

    // Same id-only rows as queryForAll, but sorted by the name column in ascending order. Errors
    // are thrown to the caller instead of being swallowed.
    public static List<NFXTemplate> getTemplateList() throws SQLException {
        Dao<NFXTemplate, Long> dao = NaturalFormsApplication.getHelper().getTemplateDao();
        QueryBuilder<NFXTemplate, Long> builder = dao.queryBuilder();
        builder.orderBy("name", true);
        builder.selectColumns(DB_TEMPLATE_ID);
        PreparedQuery<NFXTemplate> preparedQuery = builder.prepare();
        return dao.query(preparedQuery);
    }

    // Failures are only printed, so the caller cannot tell whether the row was written.
    public static void create(NFXTemplate template) {
        try {
            Dao<NFXTemplate, Long> dao = NaturalFormsApplication.getHelper().getTemplateDao();
            dao.create(template);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Like create, a failed update is printed and ignored.
    public static void update(NFXTemplate template) {
        try {
            Dao<NFXTemplate, Long> dao = NaturalFormsApplication.getHelper().getTemplateDao();
            dao.update(template);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //-----------------------------------
    //-- Table Field Methods
    //-----------------------------------
    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    // Parses the stored text on every call and returns a new tree. Changes to the result persist
    // only after setDefinition and update. Returns null if parsing fails or the root is not an
    // object, because the ClassCastException is caught too.
    public ObjectNode getDefinition() {
        ObjectNode objectNode;
        try {
            objectNode = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(definition);
        } catch (Exception ex) {
            ex.printStackTrace();
            objectNode = null;
        }
        return objectNode;
    }

    // Stores the serialized JSON text. Passing null clears the column.
    public void setDefinition(ObjectNode definition) {
        if (definition != null) {
            this.definition = definition.toString();
        } else {
            this.definition = null;
        }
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

    // Parsed anew on each call, and null on failure, the same way as getDefinition.
    public ObjectNode getSummary() {
        ObjectNode objectNode;
        try {
            objectNode = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(summary);
        } catch (Exception ex) {
            ex.printStackTrace();
            objectNode = null;
        }
        return objectNode;
    }

    public void setSummary(JsonNode summary) {
        if (summary != null) {
            this.summary = summary.toString();
        } else {
            this.summary = null;
        }
    }

    // A null column returns null without an attempt to parse.
    public ObjectNode getSyncParameters() {
        ObjectNode objectNode;
        try {
            if (syncParameters != null) {
                objectNode = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(syncParameters);
            } else {
                objectNode = null;
            }
        } catch (Exception ex) {
            objectNode = null;
            ex.printStackTrace();
        }
        return objectNode;
    }

    public void setSyncParameters(JsonNode syncParameters) {
        if (syncParameters != null) {
            this.syncParameters = syncParameters.toString();
        } else {
            this.syncParameters = null;
        }
    }


    // Parsed on each call. Returns null on failure or when the stored root is not an array.
    public ArrayNode getTableOfContents() {
        ArrayNode arrayNode;
        try {
            arrayNode = (ArrayNode)NaturalFormsApplication.objectMapper.readTree(tableOfContents);
        } catch (Exception ex) {
            arrayNode = null;
            ex.printStackTrace();
        }
        return arrayNode;
    }
    // Builds a condensed table of contents from the view's pages. Each page gets a localized
    // default name, its pageNum and selectionKey. Each control gets isEditable (false only for
    // type "Label", compared case-insensitively), displayName if present, fieldName, selectionKey
    // "pageNum.sequenceNum" and controlIndex. Example: page 2, sequenceNum 5 gives selectionKey
    // "2.5".
    public void setTableOfContents(ArrayNode pages) {
        ObjectNode pageJO;
        ArrayNode arrayNode = NaturalFormsApplication.objectMapper.createArrayNode();
        try {
            for(int x=0; x < pages.size(); x++) {
                pageJO = NaturalFormsApplication.objectMapper.createObjectNode();
                JsonNode page = pages.get(x);
                // A page without pageNum, or a null pages argument, throws to the outer catch.
                // That stops the loop but keeps the pages already added.
                Integer pageNum = page.get(JSON_PAGE_NUM).intValue();
                pageJO.put(JSON_NAME,NaturalFormsApplication.GetInstance().getResources().getString(R.string.data_defaultpagename_format, pageNum.toString()));
                pageJO.put(JSON_PAGE_NUM, pageNum);
                ArrayNode arrayNode2 = NaturalFormsApplication.objectMapper.createArrayNode();
                ArrayNode controls = (ArrayNode)page.get(JSON_CONTROLS);
                for(int y=0; y < controls.size(); y++) {
                    try {
                    JsonNode control = controls.get(y);
                    ObjectNode controlJO = NaturalFormsApplication.objectMapper.createObjectNode();
                    // A control without a type throws and is dropped by the inner catch.
                    if (control.get(JSON_TYPE).textValue().equalsIgnoreCase("Label")) {
                        controlJO.put(JSON_IS_EDITABLE, false);
                    } else {
                        controlJO.put(JSON_IS_EDITABLE, true);
                    }
                    if (control.has(JSON_DISPLAY_NAME)) {
                        controlJO.set(JSON_DISPLAY_NAME, control.get(JSON_DISPLAY_NAME));
                    }
                    controlJO.set(JSON_FIELD_NAME, control.get(JSON_FIELD_NAME));
                    Integer sequenceNum = control.get(JSON_SEQUENCE_NUM).intValue();
                    controlJO.put(JSON_SELECTION_KEY, pageNum.toString() + "." + sequenceNum.toString());
                    controlJO.put(JSON_CONTROL_INDEX, sequenceNum);
                    arrayNode2.add(controlJO);
                    } catch (Exception ex) { // skip the bad control as Page does, keep the rest of the contents
                        ex.printStackTrace();
                    }
                }
                pageJO.set(JSON_CONTROLS, arrayNode2);
                pageJO.put(JSON_SELECTION_KEY, pageNum.toString());
                arrayNode.add(pageJO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Assigned after the try, so partial results are still stored, and a null pages argument
        // stores "[]".
        tableOfContents = arrayNode.toString();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAttachments() {
        return attachments;
    }

    // Clearing the memo makes the next getAttachmentsDefsJO parse the new text.
    public void setAttachments(String attachments) {
        this.attachments = attachments;
        cachedAttachments = null;
    }

    public ForeignCollection<NFXTemplatePage> getTemplatePages() {
        return templatePages;
    }

    public void setTemplatePages(ForeignCollection<NFXTemplatePage> templatePages) {
        this.templatePages = templatePages;
    }

    // Getting the counters has a side effect: if the template has none, one counter row is created
    // whose id equals the template id, so there is one per template. The collection must have been
    // set by the DAO, since size() is called on it. Being lazy, it sees the new row when it is
    // next iterated.
    public ForeignCollection<NFXTemplateCounter> getTemplateCounters() {
        if (templateCounters.size() == 0) {
            NFXTemplateCounter counter = new NFXTemplateCounter();
            counter.setTemplate(this);
            counter.setTemplateCounterId(this.getTemplateId());
            NFXTemplateCounter.create(counter);
        }
        return this.templateCounters;
    }

    public void setTemplateCounters(ForeignCollection<NFXTemplateCounter> templateCounters) {
        this.templateCounters = templateCounters;
    }

    public ForeignCollection<NFXTemplateBehavior> getTemplateBehaviors() {
        return templateBehaviors;
    }

    public void setTemplateBehaviors(ForeignCollection<NFXTemplateBehavior> templateBehaviors) {
        this.templateBehaviors = templateBehaviors;
    }

    // Fills cachedAttachments once. When the attachments column is still null, it first moves
    // model.attachments out of the definition into that column and saves the template. The parsed
    // text is then normalized to an object: an array becomes {definitions: array, supplementals:
    // []}, an object is used as-is, and anything else becomes an empty object. If an exception
    // occurs, the cache stays null and the next call tries again.
    private void loadCachedAttachments() {
        if (cachedAttachments == null) {
            try {
                String attachments = this.getAttachments();
                if (attachments == null) {
                    //-- remove attachments object from the main template definition
                    ObjectNode definition = this.getDefinition();
                    // The definition is saved and updated even when model has no attachments, so
                    // this branch runs again on each load while the column stays null.
                    if (definition.get(NFXTemplate.JSON_MODEL).hasNonNull(NFXTemplate.JSON_ATTACHMENTS)) {
                        this.setAttachments(definition.get(NFXTemplate.JSON_MODEL).get(NFXTemplate.JSON_ATTACHMENTS).toString());
                        ((ObjectNode)definition.get(NFXTemplate.JSON_MODEL)).remove(NFXTemplate.JSON_ATTACHMENTS);
                    }
                    this.setDefinition(definition);
                    NFXTemplate.update(this);
                    attachments = this.getAttachments();
                }
                // Without attachments, the text "[]" yields an empty definitions array and an
                // empty supplementals array.
                JsonNode attachmentsJN = NaturalFormsApplication.objectMapper.readTree(attachments != null ? attachments : "[]"); // a template may have none
                if (attachmentsJN.isArray()) {
                    cachedAttachments = NaturalFormsApplication.objectMapper.createObjectNode();
                    cachedAttachments.set(JSON_DEFINITIONS, attachmentsJN);
                    cachedAttachments.set(JSON_SUPPLEMENTALS, NaturalFormsApplication.objectMapper.createArrayNode());
                } else if (attachmentsJN.isObject()) {
                    cachedAttachments = (ObjectNode) attachmentsJN;
                } else {
                    cachedAttachments = NaturalFormsApplication.objectMapper.createObjectNode();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // May return null when loading failed. getAttachmentsJA and getSupplementalJA then throw a
    // NullPointerException.
    public ObjectNode getAttachmentsDefsJO() {
        loadCachedAttachments();
        return cachedAttachments;
    }

    public ArrayNode getAttachmentsJA() {
        // Null when an object-form attachment has no definitions key. The cast throws if that
        // value is not an array.
        return (ArrayNode) getAttachmentsDefsJO().get(NFXTemplate.JSON_DEFINITIONS);
    }

    public ArrayNode getSupplementalJA() {
        return (ArrayNode) getAttachmentsDefsJO().get(NFXTemplate.JSON_SUPPLEMENTALS);
    }
    //endregion

    //region Public Methods
    //-----------------------------------
    public void fromJson(ObjectNode templateJO) {
        try {
            ArrayNode arrayNode;
            String languageID = NaturalFormsApplication.GetInstance().getResources().getConfiguration().locale.toString();
            ObjectNode modelJO = (ObjectNode) templateJO.get(NFXTemplate.JSON_MODEL);
            boolean deleteAfterSubmit = false;
            boolean isPersonalized = false;
            // Flags are matched case-insensitively, and a missing flags array leaves both values
            // false.
            if (modelJO.hasNonNull(NFXTemplate.JSON_FLAGS)) {
                arrayNode = (ArrayNode) modelJO.get(NFXTemplate.JSON_FLAGS);
                for (int x = 0; x < arrayNode.size(); x++) {
                    if (arrayNode.get(x).textValue().equalsIgnoreCase(NFXTemplate.JSON_DELETE_UPON_SUBMITTAL)) {
                        deleteAfterSubmit = true;
                    }
                    if (arrayNode.get(x).textValue().equalsIgnoreCase(NFXTemplate.JSON_APPLY_PERSONALIZATION)) {
                        isPersonalized = true;
                    }
                }
            }
            ObjectNode summary = NaturalFormsApplication.objectMapper.createObjectNode();
            summary.put(NFXTemplate.JSON_DELETE_AFTER_SUBMIT, deleteAfterSubmit);
            summary.put(NFXTemplate.JSON_LANGUAGE_ID, languageID);
            // The summary is always written with isLocationAware false.
            summary.put(NFXTemplate.JSON_IS_LOCATION_AWARE, false);
            summary.put(NFXTemplate.JSON_IS_PERSONALIZED, isPersonalized);
            this.setSummary(summary);
            this.setVersion(templateJO.get(NFXTemplate.JSON_TEMPLATE_HASH).textValue());
            // Must come before the page loop, which copies this id into each page row.
            this.setTemplateId(modelJO.get(NFXTemplate.JSON_TEMPLATE_ID).longValue());
            this.setModifiedDate(DateUtil.getDateFromString(modelJO.get(NFXTemplate.JSON_MODIFIED_DATE).textValue()));
            this.setName(modelJO.get(NFXTemplate.JSON_NAME).textValue());
            // Must run before the pages array is removed from the view below, because it reads
            // that array.
            this.setTableOfContents((ArrayNode) templateJO.get(NFXTemplate.JSON_VIEW).get(NFXTemplate.JSON_PAGES));
            // Old page rows are deleted before the new ones are created, so a re-import replaces
            // the pages instead of adding to them.
            if (this.getTemplatePages() != null) {
                for (NFXTemplatePage page : this.getTemplatePages()) {
                    NFXTemplatePage.delete(page);
                }
            }
            arrayNode = (ArrayNode) templateJO.get(NFXTemplate.JSON_VIEW).get(NFXTemplate.JSON_PAGES);
            for (int x = 0; x < arrayNode.size(); x++) {
                NFXTemplatePage page = new NFXTemplatePage();
                page.fromJson(arrayNode.get(x));
                page.setTemplateId(this.getTemplateId());
                page.setTemplate(this);
                NFXTemplatePage.create(page);
            }
            ((ObjectNode) templateJO.get(NFXTemplate.JSON_VIEW)).remove(NFXTemplate.JSON_PAGES);

            // Attachments go to their own column, as in loadCachedAttachments, so the stored
            // definition never contains them.
            if (modelJO.hasNonNull(JSON_ATTACHMENTS)) {
                this.setAttachments(modelJO.get(JSON_ATTACHMENTS).toString());
                modelJO.remove(JSON_ATTACHMENTS);
            }
            // Stored last so the text reflects both removals above.
            this.setDefinition(templateJO);
        } catch (Exception ex) {
            Log.e(this.getClass().getName() + ".fromJson", "Error = " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    // Replaces every behavior row of this template with a single row built from templateJO. Errors
    // are logged and leave whatever deletions have already been made.
    public void fromJsonBehavior(ObjectNode templateJO) {
        try {
            if (this.getTemplateBehaviors() != null) {
                for (NFXTemplateBehavior behavior : this.getTemplateBehaviors()) {
                    NFXTemplateBehavior.delete(behavior);
                }
            }
            NFXTemplateBehavior behavior = new NFXTemplateBehavior();
            behavior.fromJson(templateJO);
            behavior.setTemplate(this);
            NFXTemplateBehavior.create(behavior);
        } catch (Exception ex) {
            Log.e(this.getClass().getName() + ".fromJson", "Error = " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    // Returns a compact JSON with templateId and, when present in the sync parameters,
    // templateHash and configurationHash. Each getSyncParameters call parses the column again.
    public ObjectNode toJson() {
        ObjectNode model = NaturalFormsApplication.objectMapper.createObjectNode();
        model.put(DB_TEMPLATE_ID, getTemplateId());
        if (this.getSyncParameters() != null) {
            if (this.getSyncParameters().hasNonNull(JSON_TEMPLATE_HASH)) {
                model.put(JSON_TEMPLATE_HASH, this.getSyncParameters().get(JSON_TEMPLATE_HASH).textValue());
            }
            if (this.getSyncParameters().hasNonNull(JSON_CONFIGURATION_HASH)) {
                model.put(JSON_CONFIGURATION_HASH, this.getSyncParameters().get(JSON_CONFIGURATION_HASH).textValue());
            }
        }
        return  model;
    }

    // Deletes the child rows first, then the PDF file named after the template id, then the image
    // folder named after it, then the template row. Any exception skips the remaining steps.
    // getTemplateCounters may create a counter just before it is deleted.
    public void delete() {
        try {
            NaturalFormsApplication.getHelper().getTemplatePageDao().delete(this.getTemplatePages());
            NaturalFormsApplication.getHelper().getTemplateBehaviorDao().delete(this.getTemplateBehaviors());
            NaturalFormsApplication.getHelper().getTemplateCounterDao().delete(this.getTemplateCounters());
            String formFilePath = FileUtil.getFormPdfPath() + this.getTemplateId() + ".pdf";
            FileUtil.deleteAllFiles(new File(formFilePath));
            String formImagePath = FileUtil.getFormImageFolderPath() + this.getTemplateId();
            FileUtil.deleteAllFiles(new File(formImagePath));
            NaturalFormsApplication.getHelper().getTemplateDao().deleteById(this.getTemplateId());
            // The shared cache is cleared even when another template is the one cached.
            // loadedTemplateId and any running build are left alone.
            loadedTemplate = null;
            loadedPageList = new ArrayList<>();
        } catch (Exception ex) {
            Log.e(this.getClass().getName() + ".fromJson", "Error = " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    // False when there are no attachment definitions, or when loading them failed with a thrown
    // exception.
    public boolean hasAttachments() {
        try {
            if (this.getAttachmentsJA().size() > 0) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // Null when there are no sync parameters, no modelHash key, or the parse fails.
    public String getModelHash() {
        try {
            if (this.getSyncParameters() != null && this.getSyncParameters().hasNonNull(NFXTemplate.JSON_MODEL_HASH)) {
                return this.getSyncParameters().get(NFXTemplate.JSON_MODEL_HASH).textValue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // Searches model.fields linearly and returns the first field whose name matches, ignoring
    // case. The node comes from a newly parsed tree, so edits to it are not saved. Returns null
    // when nothing matches or the structure is missing.
    public ObjectNode getFieldJO(String fieldName) {
        try {
            ArrayNode fields = (ArrayNode)this.getDefinition().get(NFXTemplate.JSON_MODEL).get(NFXTemplate.JSON_FIELDS);
            for (int x = 0; x < fields.size(); x++) {
                ObjectNode field = (ObjectNode)fields.get(x);
                if (field.get(NFXTemplate.JSON_NAME).textValue().equalsIgnoreCase(fieldName)) {
                    return field;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // Maps each model field's HTML-escaped name to a map of string attributes. If two fields
    // escape to the same name, the later one replaces the earlier. A field that throws is skipped,
    // and the others are kept.
    public HashMap<String, HashMap<String, String>> getModelFields() {
        HashMap<String, HashMap<String, String>> modelFields = new HashMap<>();
        try {
            JsonNode field;
            HashMap<String, String> fieldList;
            ArrayNode fields = (ArrayNode)this.getDefinition().get(NFXTemplate.JSON_MODEL).get(NFXTemplate.JSON_FIELDS);
            for (int x = 0; x < fields.size(); x++) {
                try {
                    field = fields.get(x);
                    fieldList = new HashMap<>();
                    String name = EscapeChars.forHTML(field.get(NFXTemplate.JSON_NAME).textValue());
                    fieldList.put(JSON_NAME, name);
                    Boolean isMandatory = false;
                    if (field.hasNonNull(NFXTemplate.JSON_IS_MANDATORY)) {
                        isMandatory = field.get(NFXTemplate.JSON_IS_MANDATORY).booleanValue();
                    }
                    fieldList.put(JSON_IS_MANDATORY, isMandatory.toString());
                    Boolean isLocationAware = false;
                    if (field.hasNonNull(NFXTemplate.JSON_IS_LOCATION_AWARE)) {
                        isLocationAware = field.get(NFXTemplate.JSON_IS_LOCATION_AWARE).booleanValue();
                    }
                    fieldList.put(JSON_IS_LOCATION_AWARE, isLocationAware.toString());
                    // Underscores become spaces, so "First_Name" yields "First Name". A missing or
                    // empty displayName falls back to the escaped name.
                    String displayName = "";
                    if (field.hasNonNull(NFXTemplate.JSON_DISPLAY_NAME)) {
                        displayName = field.get(NFXTemplate.JSON_DISPLAY_NAME).textValue().replace("_", " ");
                    }
                    if (displayName.length() == 0) displayName = name;
                    fieldList.put(JSON_DISPLAY_NAME, displayName);
                    String defaultValue = "";
                    if (field.hasNonNull(NFXTemplate.JSON_DEFAULT_VALUE)) {
                        // asText turns numbers into text, so a default of 10 is stored as "10".
                        defaultValue = field.get(NFXTemplate.JSON_DEFAULT_VALUE).asText();
                    }
                    fieldList.put(JSON_DEFAULT_VALUE, defaultValue);
                    Boolean allowTime = false;
                    Boolean allowDate = false;
                    if (field.hasNonNull(NFXTemplate.JSON_ALLOW_DATE)) {
                        allowDate = field.get(NFXTemplate.JSON_ALLOW_DATE).booleanValue();
                    }
                    // allowTime is read only when allowDate is false, and allowDate itself is not
                    // stored. A field with allowDate true therefore gets allowTime "false".
                    if (!allowDate && field.hasNonNull(NFXTemplate.JSON_ALLOW_TIME)) {
                        allowTime = field.get(NFXTemplate.JSON_ALLOW_TIME).booleanValue();
                    }
                    fieldList.put(JSON_ALLOW_TIME, allowTime.toString());
                    String valueType = "";
                    if (field.hasNonNull(NFXTemplate.JSON_VALUE_TYPE)) {
                        valueType = field.get(NFXTemplate.JSON_VALUE_TYPE).textValue();
                    }
                    fieldList.put(JSON_VALUE_TYPE, valueType);
                    String maxLength = "";
                    if (field.hasNonNull(NFXTemplate.JSON_MAX_LENGTH)) {
                        maxLength = field.get(NFXTemplate.JSON_MAX_LENGTH).asText();
                    }
                    fieldList.put(JSON_MAX_LENGTH, maxLength);
                    String minLength = "";
                    if (field.hasNonNull(NFXTemplate.JSON_MIN_LENGTH)) {
                        minLength = field.get(NFXTemplate.JSON_MIN_LENGTH).asText();
                    }
                    fieldList.put(JSON_MIN_LENGTH, minLength);
                    modelFields.put(name, fieldList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return modelFields;
    }

    // Any failure leaves the loop. Names collected before the failing field are returned, and
    // later ones are lost.
    public List<String> getFieldNames() {
        List<String> fieldNames = new ArrayList<>();
        try {
            JsonNode field;
            ArrayNode fields = (ArrayNode)this.getDefinition().get(NFXTemplate.JSON_MODEL).get(NFXTemplate.JSON_FIELDS);
            for (int x = 0; x < fields.size(); x++) {
                field = fields.get(x);
                fieldNames.add(field.get(NFXTemplate.JSON_NAME).textValue());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return fieldNames;
    }

    // Maps field name to default value text. A field with no valueType counts as "label", and
    // "label" fields get no entry. The comparison is case-sensitive. Example: {name:"Qty",
    // valueType:"number", defaultValue:1} gives "Qty" to "1".
    public HashMap<String, String> getDefaultValues() {
        HashMap<String, String> defaults = new HashMap<>();
        try {
            JsonNode field;
            ArrayNode fields = (ArrayNode)this.getDefinition().get(NFXTemplate.JSON_MODEL).get(NFXTemplate.JSON_FIELDS);
            for (int x = 0; x < fields.size(); x++) {
                field = fields.get(x);
                String valueType = "label";

                if (field.hasNonNull(JSON_VALUE_TYPE)) {
                    valueType = field.get(JSON_VALUE_TYPE).textValue();
                }
                if (field.hasNonNull(NFXTemplate.JSON_DEFAULT_VALUE) && !valueType.equals("label")) {
                    defaults.put(field.get(NFXTemplate.JSON_NAME).textValue(), field.get(JSON_DEFAULT_VALUE).asText());
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return defaults;
    }

    // Searches the shared layout of the cached template, not this instance's definition, so it may
    // block in getPage until each page is built. It returns the type of the first non-linked
    // control whose field name matches ignoring case, and null if none does.
    public String getTypeName(String fieldName) {
        Control ctrl;
        for (int x = 0; x < loadedTemplate.getTemplatePages().size(); x++) {
            for (int y = 0; y < getPage(x).getControls().size(); y++) {
                ctrl = getPage(x).getControls().get(y);
                if (fieldName.equalsIgnoreCase(ctrl.getPageControlLayout().getFieldName())) {
                    if (!ctrl.getPageControlLayout().getIsLinked()) return ctrl.getPageControlLayout().getType();
                }
            }
        }
        return null;
    }

    // Builds a lower-cased copy of model.flags on the first call, and later calls reuse it. Both
    // sides are lower-cased, so the match ignores case. A template without flags yields false.
    public boolean getFlag(String flag) {
        if (this.cachedFlags == null) {
            this.cachedFlags = new ArrayList<>();
            ArrayNode flagsAN = (ArrayNode)this.getDefinition().get(NFXTemplate.JSON_MODEL).get(NFXTemplate.JSON_FLAGS);
            for (int x = 0; flagsAN != null && x < flagsAN.size(); x++) {
                String flagName = flagsAN.get(x).textValue().toLowerCase();
                this.cachedFlags.add(flagName);
            }
        }
        flag = flag.toLowerCase();
        return this.cachedFlags.contains(flag);
    }

    // With version 1 of the getTemplate command, the answer comes from a model flag. For example,
    // "Photo" checks ALLOW_SUPPLEMENTAL_PHOTO, and the switch matches case-sensitively. With other
    // versions, the first supplemental whose type matches ignoring case decides, and a missing
    // isAllowed means false. Unknown names, a null name, or any exception give false.
    public boolean getSupplementalFlag(String supplementalName) {
        try {
            if (NFRequest.getCommandVersion(NFRequest.CommandType.getTemplate) == 1) {
                switch (supplementalName) {
                    case SUPPLEMENTAL_LOCATION:
                        return this.getFlag(JSON_ALLOW_SUPPLEMENTAL_LOCATION);
                    case SUPPLEMENTAL_PHOTO:
                        return this.getFlag(JSON_ALLOW_SUPPLEMENTAL_PHOTO);
                }
            } else {
                ArrayNode supplementals = this.getSupplementalJA();
                if (supplementals != null) {
                    for (int x=0; x < supplementals.size(); x++) {
                        JsonNode supplementalJN = supplementals.get(x);
                        if (supplementalJN.get(JSON_TYPE).textValue().equalsIgnoreCase(supplementalName)) {
                            if (supplementalJN.hasNonNull(JSON_IS_ALLOWED)) {
                                return supplementalJN.get(JSON_IS_ALLOWED).booleanValue();
                            } else {
                                return false;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }
    //endregion

    //region Classes
    //-----------------------------------
    //-- Page Classes
    //-----------------------------------

    public static class Control {
        /**
         * One control built from a control JSON and the page's default style. It carries a
         * build-wide field id and a value type, and both are also written into the control JSON.
         */
        private NFXTemplatePage.PageControlLayout pageControlLayout = null;
        private Integer                           fieldId           = 0;
        private String                            valueType         = "";
        private ObjectNode                        pageControlJO     = null;

        public Control(ObjectNode defaultControlStyleJO, ObjectNode controlJO) {
            try {
                // The id is taken before the layout is parsed, so a control whose layout fails
                // still uses up a number. The counter is shared static state and changes without a
                // lock, and PageLayout resets it for each build.
                loadedFieldId++;
                fieldId = loadedFieldId;
                pageControlLayout = new NFXTemplatePage.PageControlLayout(defaultControlStyleJO, controlJO);
                pageControlJO = pageControlLayout.getPageControlJO();

                ArrayList<String> iMethods = pageControlLayout.getInputMethods();
                // The value type becomes DateTime if any input method is one of the three date or
                // time pickers. Otherwise it stays "".
                for(String method : iMethods) {
                    switch (method) {
                        case "Standard.DatePicker": valueType = DB_DATE_TIME; break;
                        case "Standard.TimePicker": valueType = DB_DATE_TIME; break;
                        case "Standard.DateKeypad": valueType = DB_DATE_TIME; break;
                    }
                }
                // Written into the layout's JSON so the page layout JSON carries the id and type
                // of each control.
                pageControlJO.put(NFXTemplate.JSON_FIELD_ID, fieldId);
                pageControlJO.put(NFXTemplate.JSON_VALUE_TYPE, valueType);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        public NFXTemplatePage.PageControlLayout getPageControlLayout() {
            return pageControlLayout;
        }
        public Integer getFieldId() {
            return fieldId;
        }
        public String getValueType() {
            return valueType;
        }
        public ObjectNode getPageControlJO() {
            return pageControlJO;
        }
    }

    // One built page: its Control objects, number and size, plus a JSON summary of the page
    // layout.
    public static class Page {
        private ArrayList<Control>     controls       = new ArrayList<>();
        private Integer                pageNum        = 0;
        private Float                  width          = 0f;
        private Float                  height         = 0f;
        private ObjectNode             loadedPageLayoutJO = null;

        /**
         * Builds a Control for each entry and skips one that throws. Example: pageIndex 0 with
         * pageNum 1 gives {"0":[control JSONs], "pageNum":1, "width":w, "height":h}. pageIndex is
         * the position in the build order, while pageNum comes from the page JSON. If size is
         * missing, the controls remain but pageNum stays 0 and the layout JSON lacks those keys.
         */
        public Page(ArrayNode controlArrayAN, ObjectNode defaultControlStyle, ObjectNode pageJO, Integer pageIndex) {
            JsonNode sizeJO;
            loadedPageLayoutJO = NaturalFormsApplication.objectMapper.createObjectNode();
            try {
                ArrayNode loadedPageJA = NaturalFormsApplication.objectMapper.createArrayNode();
                for(int y=0; y < controlArrayAN.size(); y++) {
                    try {
                        ObjectNode controlJO = (ObjectNode) controlArrayAN.get(y);
                        Control aControl = new Control(defaultControlStyle, controlJO);
                        controls.add(aControl);
                        loadedPageJA.add(aControl.getPageControlJO());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Checked after each control so an interrupted build stops quickly. The
                    // partial page is then not added, because PageLayout makes the same check. It
                    // runs only on the worker, where loadingPageThread is set.
                    if (NFXTemplate.loadingPageThread.isInterrupted()) {
                        return;
                    }
                }
                pageNum = pageJO.get(NFXTemplate.JSON_PAGE_NUM).intValue();
                sizeJO = pageJO.get("size");
                width = sizeJO.get(NFXTemplate.JSON_WIDTH).floatValue();
                height = sizeJO.get(NFXTemplate.JSON_HEIGHT).floatValue();
                loadedPageLayoutJO.set(pageIndex.toString(), loadedPageJA);
                loadedPageLayoutJO.put(NFXTemplate.JSON_PAGE_NUM, pageNum);
                loadedPageLayoutJO.put(NFXTemplate.JSON_WIDTH, width);
                loadedPageLayoutJO.put(NFXTemplate.JSON_HEIGHT, height);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public ArrayList<Control> getControls() {
            return controls;
        }

        public Integer getPageNum() {
            return pageNum;
        }

        public Float getWidth() {
            return width;
        }

        public Float getHeight() {
            return height;
        }

        public JsonNode getLoadedPageLayoutJO() {
            return this.loadedPageLayoutJO;
        }
    }

    @SuppressWarnings("unused")
    public static class PageLayout {
        /**
         * Runs on the worker thread and builds one Page per page row, in the order the collection
         * yields them. Each page is added under the class lock only if the thread is not
         * interrupted, so readers never see a page that was still being built.
         */
        public PageLayout(NFXTemplate template) {
            // Set before any page is built, so loadPageLayout for the same id does not start a
            // second build while this one runs.
            loadedTemplateId = template.getTemplateId();
            loadedFieldId = 0;
            ObjectNode pageJO;
            // The view's default control style is shared by every control on every page.
            ObjectNode defaultControlStyle = (ObjectNode)template.getDefinition().get(NFXTemplate.JSON_VIEW).get(NFXTemplate.JSON_DEFAULT_CONTROL_STYLE);
            Integer index = 0;

            for(NFXTemplatePage page : template.getTemplatePages()) {
                pageJO = page.getDefinition();
                ArrayNode loadedControlArray = (ArrayNode)pageJO.get(NFXTemplate.JSON_CONTROLS);
                Page aPage = new Page(loadedControlArray, defaultControlStyle, pageJO, index);
                synchronized (NFXTemplate.class) {
                    if (NFXTemplate.loadingPageThread.isInterrupted()) {
                        return;
                    }
                    loadedPageList.add(aPage);
                }
                // Advanced only after a page is added, so the indices match the positions in
                // loadedPageList.
                index++;
            }
        }
    }

    //endregion
}
