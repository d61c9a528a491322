/*
 * Stores one log row per document and log type for background submit and sync runs, and keeps the
 * level and raw JSON response beside each row. update is the entry point: it looks up any existing
 * row with queryForLog, then either fills in and saves that row through createOrUpdate or deletes
 * it, depending on whether there is anything to report. setLevel derives the row's level from the
 * saved JSON. The query and clear methods return or remove rows for display, and every database
 * call prints and swallows its exceptions instead of throwing.
 */
package net.qualavik.naturalforms.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

@DatabaseTable(tableName = "NFXLog")
public class NFXLog {

    public static final String LOG_TYPE_SUBMIT_PROCESS = "submitProcess";
    public static final String LOG_TYPE_SUBMIT_DOCUMENT = "submitDocument";
    public static final String LOG_TYPE_SYNC_PROCESS = "syncDocuments";
    public static final String LOG_TYPE_SYNC_DOCUMENT = "syncDocument";
    public static final String LOG_TYPE_SYNC_TEMPLATES = "syncTemplates";
    public static final String LOG_LEVEL_NO_ERROR = "NoError";
    public static final String LOG_LEVEL_ERROR = "Error";
    public static final String LOG_LEVEL_WARNING = "Warning";
    public static final String JSON_LEVEL = "level";
    public static final String JSON_MESSAGES = "messages";

    /**
     * DB_LOG_ID and DB_DOCUMENT_ID both name the documentId column, so a filter built with
     * DB_LOG_ID matches on the document, not on the generated logId.
     */
    public static final String DB_LOG_ID = "documentId";
    public static final String DB_DOCUMENT_ID = "documentId";
    public static final String DB_TYPE = "type";
    public static final String DB_LOG_DATE = "logDate";
    public static final String DB_LEVEL = "level";

    /**
     * Assigned by the database on insert and null before that, which is how ORMLite's
     * createOrUpdate chooses between insert and update.
     */
    @DatabaseField(generatedId = true, columnName = "logId")
    private Integer logId;

    @DatabaseField(columnName = "logMessage")
    private String logMessage;

    @DatabaseField(columnName = "documentId")
    private Integer documentId;

    @DatabaseField(columnName = "type")
    private String type;

    /**
     * Holds one of the LOG_LEVEL_* values, always written through setLevel rather than directly.
     */
    @DatabaseField(columnName = "level")
    private String level;

    @DatabaseField(columnName = "logDate")
    private Date logDate;

    /**
     * Raw JSON response text for the run; setLevel parses the same text to pick the level.
     */
    @DatabaseField(columnName = "definition")
    private String definition;

    /**
     * Does nothing unless the background-submit preference is on. When it is on, it either writes
     * the latest result for the (documentId, logType) pair into a single row or removes that row.
     */
    public static void update(String logType, Integer documentId, String jsonMessage)
    {
        if (SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on)) {
            NFXLog log = null;
            log = NFXLog.queryForLog(documentId, logType);

            // Submit-process and template-sync entries are kept only while they carry a non-empty
            // message. For example, a later submitProcess call with an empty message falls to the
            // else branch and deletes the earlier row. Every other type is always written.
            if ((!logType.equalsIgnoreCase(LOG_TYPE_SUBMIT_PROCESS) && !logType.equalsIgnoreCase(LOG_TYPE_SYNC_TEMPLATES))
                    || (jsonMessage != null && jsonMessage.length() != 0)) {

                // Reusing the row found above keeps one row per document and type, which is
                // overwritten rather than duplicated.
                if (log == null) log = new NFXLog();
                // Sync types leave the message empty; only the two submit types get text from
                // resources.
                String message = "";

                if (logType.equalsIgnoreCase(LOG_TYPE_SUBMIT_PROCESS)) {
                    message = NaturalFormsApplication.GetInstance().getResources().getString(R.string.log_submit_process);
                } else if (logType.equalsIgnoreCase(LOG_TYPE_SUBMIT_DOCUMENT)) {

                    // The document is loaded only to append its name, e.g. the submit label
                    // followed by a space and the document name.
                    NFXDocument document = NFXDocument.queryForId(documentId);
                    message = NaturalFormsApplication.GetInstance().getResources().getString(R.string.action_submitdoc) + " " + document.getName();
                }

                log.setDocumentId(documentId);
                log.setLogMessage(message);
                log.setType(logType);
                log.setLogDate(new Date());
                log.setDefinition(jsonMessage);
                // The level is computed from the same JSON just stored as the definition.
                log.setLevel(logType, jsonMessage);
                NFXLog.createOrUpdate(log);
            } else {
                // The row is deleted only if one exists; with nothing to report and no earlier
                // row, nothing happens.
                if (log != null) {
                    NFXLog.delete(log);
                }
            }
        }
    }

    /**
     * Returns the first row matching the type and, when given, the document, or null when none
     * match or the query fails.
     */
    public static NFXLog queryForLog(Integer documentId, String type) {
        try {
            Dao<NFXLog, Integer> dao = NaturalFormsApplication.getHelper().getLogDao();
            QueryBuilder<NFXLog, Integer> queryBuilder = dao.queryBuilder();

           // A null documentId matches on type alone, which fits process-wide entries such as
           // template sync.
           if (documentId != null) {
                queryBuilder.where().eq(DB_LOG_ID, documentId).and().eq(DB_TYPE, type);
            } else {
                queryBuilder.where().eq(DB_TYPE, type);
            }

            queryBuilder.selectColumns(DB_DOCUMENT_ID);
            List<NFXLog> logs = dao.query(queryBuilder.prepare());
            if (logs.size() >= 1) {
                // The partial row from the column-limited query is used only for its id, and the
                // full row is reloaded by id.
                return NFXLog.queryForId(logs.get(0).getLogId());
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Either filter may be null; a null filter is left out, and with both null every row is
     * returned.
     */
    public static List<NFXLog> queryForPopup(String  logType, String logLevel) {
        try {
            Dao<NFXLog, Integer> dao = NaturalFormsApplication.getHelper().getLogDao();
            QueryBuilder<NFXLog, Integer> queryBuilder = dao.queryBuilder();

            if (logType != null && logLevel != null) {
                queryBuilder.where().eq(DB_TYPE, logType).and().eq(DB_LEVEL, logLevel);
            } else if (logType != null){
                queryBuilder.where().eq(DB_TYPE, logType);
            } else if (logLevel != null) {
                queryBuilder.where().eq(DB_LEVEL, logLevel);
            }

            // Newest first by log date.
            queryBuilder.orderBy(DB_LOG_DATE, false);

            queryBuilder.selectColumns(DB_DOCUMENT_ID);
            List<NFXLog> logs = dao.query(queryBuilder.prepare());

            return logs;
        } catch (Exception e) {
            e.printStackTrace();
            // Null on failure, as distinct from an empty list when no rows match.
            return null;
        }
    }

    public static List<NFXLog> queryForAll() {
        try {
            Dao<NFXLog, Integer> dao = NaturalFormsApplication.getHelper().getLogDao();
            QueryBuilder<NFXLog, Integer> queryBuilder = dao.queryBuilder();

            queryBuilder.selectColumns(DB_DOCUMENT_ID);
            List<NFXLog> logs = dao.query(queryBuilder.prepare());

            return logs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static NFXLog queryForId(Integer logId) {
        try {
            Dao<NFXLog, Integer> dao = NaturalFormsApplication.getHelper().getLogDao();
             return dao.queryForId(logId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inserts when logId is null and updates the matching row otherwise. It returns null in every
     * case, so callers should keep the object they passed in.
     */
    public static NFXLog createOrUpdate(NFXLog log) {
        try {
            NaturalFormsApplication.getHelper().getLogDao().createOrUpdate(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void delete(NFXLog log) {
        try {
            NaturalFormsApplication.getHelper().getLogDao().delete(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes rows one at a time through delete, so each failure is printed and the loop goes on.
     */
    public static void clearLog() {
        List<NFXLog> logs = NFXLog.queryForAll();
        for (NFXLog nfxLog : logs) {
            NFXLog.delete(nfxLog);
        }
    }

    /**
     * Each entry is reloaded by its logId before deletion, so column-limited rows such as those
     * from queryForPopup can be passed in.
     */
    public static void clearList(List<NFXLog> logs) {
        for (NFXLog log : logs) {
            NFXLog testLog = queryForId((log.getLogId()));
            NFXLog.delete(testLog);
        }
    }

    public Integer getLogId() {
        return logId;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public Integer getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Integer documentId) {
        this.documentId = documentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String typeId) {
        this.type = typeId;
    }

    public Date getLogDate() {
        return logDate;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Starts from NoError and only ever raises the level. logType is compared case-sensitively
     * here, unlike in update.
     */
    public void setLevel(String logType, String jsonMessages) {
        this.level = LOG_LEVEL_NO_ERROR;

        if (logType.equals(LOG_TYPE_SUBMIT_DOCUMENT)) {
            try {
                JsonNode apiResponse = NaturalFormsApplication.objectMapper.readTree(jsonMessages);
                // A response with no messages array keeps NoError.
                if (apiResponse.hasNonNull(JSON_MESSAGES)) {
                    String logLevel = "";
                    ArrayNode messages = (ArrayNode) apiResponse.get(JSON_MESSAGES);
                    for (int i = 0; i < messages.size(); i++) {
                        JsonNode msg = messages.get(i);
                        if (msg.hasNonNull("level")) {
                            // Error always overrides, while Warning is taken only if nothing has
                            // been set yet. For example, levels [Warning, Error, Warning] end as
                            // Error, and [Warning] alone ends as Warning.
                            if (logLevel.length() == 0 && msg.get("level").textValue().equalsIgnoreCase("Warning")) {
                                logLevel = "Warning";
                            }
                            if (msg.get("level").textValue().equalsIgnoreCase("Error")) {
                                logLevel = "Error";
                            }
                        }
                    }
                    if (logLevel.length() > 0) {
                        this.level = logLevel;
                    }
                }
            } catch (Exception ex) {

            }
        } else if (jsonMessages != null && jsonMessages.length() > 0) {
            this.level = LOG_LEVEL_ERROR;
        }
    }
}
