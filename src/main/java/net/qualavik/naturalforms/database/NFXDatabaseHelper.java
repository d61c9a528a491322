/*
 * OrmLite open-helper for the forms database, named by the caller. It creates the entity tables
 * when the file is new and patches older schemas when the version rises, probing each column
 * before altering. It hands out one DAO per entity, created lazily and cached in fields. The
 * constructor opens the database, so creation or upgrade has already run before any DAO getter is
 * called; close() drops the cached DAOs so later getters build new ones.
 */
package net.qualavik.naturalforms.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.qualavik.naturalforms.R;

public class NFXDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
	 * onUpgrade run once on each existing database.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Holds the name the constructor received; each distinct name opens its own database file.
	 */
	private String DATABASE_NAME;

    /**
     * DAO cache: each field stays null until its getter first runs and is reset to null by
     * close().
     */
    private Dao<NFXApi, String> ApiDao;
    private Dao<NFXTemplate, Long> TemplateDao;
    private Dao<NFXTemplatePage, Integer> TemplatePageDao;
    private Dao<NFXTemplateCounter, Long> TemplateCounterDao;
    private Dao<NFXTemplateBehavior, Long> TemplateBehaviorDao;
    private Dao<NFXDataSource, String> DataSourceDao;
    private Dao<NFXUser, String> UserDao;
    private Dao<NFXUserAssignedTemplate, Long> UserAssignedTemplateDao;
    private Dao<NFXPersonalization, Integer> PersonalizationDao;
    private Dao<NFXDocument, Integer> DocumentDao;
    private Dao<NFXDocumentAttachment, Integer> DocumentAttachmentDao;
    private Dao<NFXLog, Integer> LogDao;
    private Dao<NFXAnnotationStroke, Integer> AnnotationStrokeDao;
    private Dao<NFXAnnotationStrokePoint, Integer> AnnotationStrokePointDao;
    private Dao<NFXValue, Integer> ValueDao;
    private Dao<NFXValueStroke, Integer> ValueStrokeDao;
    private Dao<NFXValueStrokePoint, Integer> ValueStrokePointDao;

	public NFXDatabaseHelper(Context context, String name) {
	    // The raw resource id makes OrmLite read table configurations from that file; the null
	    // argument selects the default cursor factory.
	    super(context, name, null, DATABASE_VERSION, R.raw.ormlite_config);

	    DATABASE_NAME = name;
        
        // Opening here forces onCreate or onUpgrade to run inside the constructor rather than on
        // first DAO use, so a failure to open surfaces as an exception from the constructor.
        getReadableDatabase();
        getWritableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		// CREATE TABLE without IF NOT EXISTS is used because onCreate runs only for a brand-new
		// file. If one call throws, the tables after it are not created and the error is only
		// logged.
		try {
			TableUtils.createTable(connectionSource, NFXApi.class);
			TableUtils.createTable(connectionSource, NFXDataSource.class);
			TableUtils.createTable(connectionSource, NFXTemplate.class);
            TableUtils.createTable(connectionSource, NFXTemplatePage.class);
            TableUtils.createTable(connectionSource, NFXTemplateBehavior.class);
            TableUtils.createTable(connectionSource, NFXTemplateCounter.class);
			TableUtils.createTable(connectionSource, NFXUser.class);
			TableUtils.createTable(connectionSource, NFXUserAssignedTemplate.class);
			TableUtils.createTable(connectionSource, NFXPersonalization.class);
			TableUtils.createTable(connectionSource, NFXDocument.class);
			TableUtils.createTable(connectionSource, NFXDocumentAttachment.class);
			TableUtils.createTable(connectionSource, NFXLog.class);
			TableUtils.createTable(connectionSource, NFXAnnotationStroke.class);
			TableUtils.createTable(connectionSource, NFXAnnotationStrokePoint.class);
			TableUtils.createTable(connectionSource, NFXValue.class);
			TableUtils.createTable(connectionSource, NFXValueStroke.class);
			TableUtils.createTable(connectionSource, NFXValueStrokePoint.class);
		} 
		catch (SQLException e) {
			Log.e(NFXDatabaseHelper.class.getName(), "Error when creating Database", e);
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int previousVersion, int newVersion) {
		// The steps are not tied to particular versions: each one checks whether its change is
		// already present, so a database at any older version receives just the missing pieces.
		// For example, a file that lacks only NFXTemplate.attachments gets that single ALTER.
		if (newVersion > previousVersion) {
			// A single catch covers every step, so the first SQLException skips all later steps in
			// this upgrade.
			try {
				// LIMIT 0,1 means offset 0 and at most one row. The query only has to compile, so
				// an empty table still counts as having the column.
				boolean fieldExists = field_exists(sqLiteDatabase, "SELECT instanceId FROM NFXDocument LIMIT 0,1");
				if (!fieldExists) {
					// ADD COLUMN leaves existing rows with NULL in the new column.
					sqLiteDatabase.execSQL("ALTER TABLE NFXDocument ADD COLUMN instanceId TEXT(40)");
				}

				fieldExists = field_exists(sqLiteDatabase, "SELECT instanceData FROM NFXDocument LIMIT 0,1");
				if (!fieldExists) {
					sqLiteDatabase.execSQL("ALTER TABLE NFXDocument ADD COLUMN instanceData TEXT");
				}

				fieldExists = field_exists(sqLiteDatabase, "SELECT definitionId FROM NFXDocumentAttachment LIMIT 0,1");
				if (!fieldExists) {
					sqLiteDatabase.execSQL("ALTER TABLE NFXDocumentAttachment ADD COLUMN definitionId TEXT(40)");
				}

				fieldExists = field_exists(sqLiteDatabase, "SELECT instanceId FROM NFXDocumentAttachment LIMIT 0,1");
				if (!fieldExists) {
					sqLiteDatabase.execSQL("ALTER TABLE NFXDocumentAttachment ADD COLUMN instanceId TEXT(40)");
				}

				fieldExists = field_exists(sqLiteDatabase, "SELECT instanceData FROM NFXDocumentAttachment LIMIT 0,1");
				if (!fieldExists) {
					sqLiteDatabase.execSQL("ALTER TABLE NFXDocumentAttachment ADD COLUMN instanceData TEXT");
				}

                fieldExists = field_exists(sqLiteDatabase, "SELECT attachments FROM NFXTemplate LIMIT 0,1");
                if (!fieldExists) {
                    sqLiteDatabase.execSQL("ALTER TABLE NFXTemplate ADD COLUMN attachments TEXT");
                }

				// The probe also fails when the NFXLog table itself is missing; createTable then
				// builds it with the current entity definition.
				fieldExists = field_exists(sqLiteDatabase, "SELECT documentId FROM NFXLog LIMIT 0,1");
				if (!fieldExists) {
					TableUtils.createTable(connectionSource, NFXLog.class);
				}

				// the template id was the key, so a template could be assigned to one user only; sign-in assigns them again
				fieldExists = field_exists(sqLiteDatabase, "SELECT id FROM NFXUserAssignedTemplate LIMIT 0,1");
				if (!fieldExists) {
					// Passing true makes dropTable ignore errors, so a missing table does not
					// throw. Every existing assignment row is deleted before the table is
					// recreated.
					TableUtils.dropTable(connectionSource, NFXUserAssignedTemplate.class, true);
					TableUtils.createTable(connectionSource, NFXUserAssignedTemplate.class);
				}
            }
			catch (SQLException e) {
				Log.e(NFXDatabaseHelper.class.getName(), "Error when creating Database", e);
				e.printStackTrace();
			}
        }
    }
	
	// Runs the probe query; a failing query means the column (or table) is missing.
	private boolean field_exists(SQLiteDatabase db, String field_statement) {
		try {
			// rawQuery compiles the statement, so an unknown column or table raises
			// SQLiteException, which this method catches and turns into false. The cursor is
			// closed at once because only its existence matters.
			Cursor mCur = db.rawQuery(field_statement, null);
			if (mCur != null) {
				mCur.close();
				return true;
			}
		}
		catch (SQLiteException e) {
			// The message is read and discarded; nothing is logged.
			e.getMessage();
		}
		
		// Also reached when rawQuery returns null, which counts as the field being absent.
		return false;
    }
	
    @Override
    public void close() {
        // The database connection is closed first. Clearing the fields afterwards makes each
        // getter call DaoManager.createDao again instead of returning a DAO from before the close.
        super.close();
        ApiDao = null;
        DataSourceDao = null;
        TemplateDao = null;
        TemplatePageDao = null;
        TemplateBehaviorDao = null;
        TemplateCounterDao = null;
        UserDao = null;
        UserAssignedTemplateDao = null;
        PersonalizationDao = null;
        DocumentDao = null;
        DocumentAttachmentDao = null;
        LogDao = null;
        AnnotationStrokeDao = null;
        AnnotationStrokePointDao = null;
        ValueDao = null;
        ValueStrokeDao = null;
        ValueStrokePointDao = null;
    }

    /**
     * Returns the name the constructor received.
     */
    public String getCurrentDatabaseName() {
    	return DATABASE_NAME;
    }

    /**
     * Every getter follows the same pattern: check the cached field, create on null, return it.
     * There is no synchronization, so concurrent first calls may each call createDao. An
     * SQLException from createDao propagates to the caller and leaves the field null.
     */
    public Dao<NFXApi, String> getApiDao() throws SQLException {
        if (ApiDao == null) {
            ApiDao = DaoManager.createDao(connectionSource, NFXApi.class);
        }
        return ApiDao;
    }

    public Dao<NFXDataSource, String> getDataSourceDao() throws SQLException {
        if (DataSourceDao == null) {
            DataSourceDao = DaoManager.createDao(connectionSource, NFXDataSource.class);
        }
        return DataSourceDao;
    }

    /**
     * The second type argument is the id type this helper declares for the entity: Long here,
     * String for NFXApi, Integer for pages.
     */
    public Dao<NFXTemplate, Long> getTemplateDao() throws SQLException {
        if (TemplateDao == null) {
            TemplateDao = DaoManager.createDao(connectionSource, NFXTemplate.class);
        }
        return TemplateDao;
    }

    public Dao<NFXTemplatePage, Integer> getTemplatePageDao() throws SQLException {
        if (TemplatePageDao == null) {
            TemplatePageDao = DaoManager.createDao(connectionSource, NFXTemplatePage.class);
        }
        return TemplatePageDao;
    }

    public Dao<NFXTemplateBehavior, Long> getTemplateBehaviorDao() throws SQLException {
        if (TemplateBehaviorDao == null) {
            TemplateBehaviorDao = DaoManager.createDao(connectionSource, NFXTemplateBehavior.class);
        }
        return TemplateBehaviorDao;
    }

    public Dao<NFXTemplateCounter, Long> getTemplateCounterDao() throws SQLException {
        if (TemplateCounterDao == null) {
            TemplateCounterDao = DaoManager.createDao(connectionSource, NFXTemplateCounter.class);
        }
        return TemplateCounterDao;
    }

    public Dao<NFXUser, String> getUserDao() throws SQLException {
        if (UserDao == null) {
            UserDao = DaoManager.createDao(connectionSource, NFXUser.class);
        }
        return UserDao;
    }

    /**
     * Uses the table that onUpgrade may drop and recreate to add its id column.
     */
    public Dao<NFXUserAssignedTemplate, Long> getUserAssignedTemplateDao() throws SQLException {
        if (UserAssignedTemplateDao == null) {
        	UserAssignedTemplateDao = DaoManager.createDao(connectionSource, NFXUserAssignedTemplate.class);
        }
        return UserAssignedTemplateDao;
    }

    public Dao<NFXPersonalization, Integer> getPersonalizationDao() throws SQLException {
        if (PersonalizationDao == null) {
            PersonalizationDao = DaoManager.createDao(connectionSource, NFXPersonalization.class);
        }
        return PersonalizationDao;
    }

    /**
     * Returns the DAO for the table that onUpgrade extends with instanceId and instanceData.
     */
    public Dao<NFXDocument, Integer> getDocumentDao() throws SQLException {
        if (DocumentDao == null) {
            DocumentDao = DaoManager.createDao(connectionSource, NFXDocument.class);
        }
        return DocumentDao;
    }

    /**
     * Returns the DAO for the table that onUpgrade extends with definitionId, instanceId and
     * instanceData.
     */
    public Dao<NFXDocumentAttachment, Integer> getDocumentAttachmentDao() throws SQLException {
        if (DocumentAttachmentDao == null) {
        	DocumentAttachmentDao = DaoManager.createDao(connectionSource, NFXDocumentAttachment.class);
        }
        return DocumentAttachmentDao;
    }

    /**
     * Returns the DAO for the table that onUpgrade creates when the documentId probe fails.
     */
    public Dao<NFXLog, Integer> getLogDao() throws SQLException {
        if (LogDao == null) {
            LogDao = DaoManager.createDao(connectionSource, NFXLog.class);
        }
        return LogDao;
    }

    public Dao<NFXAnnotationStroke, Integer> getAnnotationStrokeDao() throws SQLException {
        if (AnnotationStrokeDao == null) {
            AnnotationStrokeDao = DaoManager.createDao(connectionSource, NFXAnnotationStroke.class);
        }
        return AnnotationStrokeDao;
    }

    public Dao<NFXAnnotationStrokePoint, Integer> getAnnotationStrokePointDao() throws SQLException {
        if (AnnotationStrokePointDao == null) {
            AnnotationStrokePointDao = DaoManager.createDao(connectionSource, NFXAnnotationStrokePoint.class);
        }
        return AnnotationStrokePointDao;
    }

    public Dao<NFXValue, Integer> getValueDao() throws SQLException {
        if (ValueDao == null) {
            ValueDao = DaoManager.createDao(connectionSource, NFXValue.class);
        }
        return ValueDao;
    }

    public Dao<NFXValueStroke, Integer> getValueStrokeDao() throws SQLException {
        if (ValueStrokeDao == null) {
            ValueStrokeDao = DaoManager.createDao(connectionSource, NFXValueStroke.class);
        }
        return ValueStrokeDao;
    }

    /**
     * Last of the cached getters; close() clears this field together with the others.
     */
    public Dao<NFXValueStrokePoint, Integer> getValueStrokePointDao() throws SQLException {
        if (ValueStrokePointDao == null) {
        	ValueStrokePointDao = DaoManager.createDao(connectionSource, NFXValueStrokePoint.class);
        }
        return ValueStrokePointDao;
    }
}
