/*
 * Moves data from an older SQLite database, read through OrmLite DAOs, into the NFX entities. Each
 * live form instance becomes a document with its attachments, annotation strokes, field values and
 * value strokes, and personalization rows are copied after that. convertDataBase drives the run
 * and sets the static databaseHelper, which every private convert helper reads, so it must be set
 * before any of them is called. While converting, the username and user id preferences and
 * FileUtil are switched to each form's owner, then restored to the values read on entry. Old files
 * and the old database are removed only when the run reaches its end with no form instance
 * failing.
 */
package net.qualavik.naturalforms.oldDatabase.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXAnnotationStroke;
import net.qualavik.naturalforms.database.NFXAnnotationStrokePoint;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXPersonalization;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.database.NFXValueStroke;
import net.qualavik.naturalforms.database.NFXValueStrokePoint;
import net.qualavik.naturalforms.oldDatabase.domain.EDWAnnotationStroke;
import net.qualavik.naturalforms.oldDatabase.domain.EDWAnnotationStrokePoint;
import net.qualavik.naturalforms.oldDatabase.domain.EDWFieldInstance;
import net.qualavik.naturalforms.oldDatabase.domain.EDWFieldStroke;
import net.qualavik.naturalforms.oldDatabase.domain.EDWFieldStrokePoint;
import net.qualavik.naturalforms.oldDatabase.domain.EDWFormAttachmentInstance;
import net.qualavik.naturalforms.oldDatabase.domain.EDWFormField;
import net.qualavik.naturalforms.oldDatabase.domain.EDWFormInstance;
import net.qualavik.naturalforms.oldDatabase.domain.EDWPersonalization;
import net.qualavik.naturalforms.oldDatabase.domain.EDWPurchases;
import net.qualavik.naturalforms.oldDatabase.domain.EDWUser;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.StringUtil;

/**
 * Used only to read a database file that already exists: onCreate and onUpgrade are empty, so no
 * table is created or altered, whatever version the file holds.
 */
public class EDWDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * One DAO per old entity type, each null until its getter first runs and then cached for the
	 * helper's lifetime.
	 */
	private Dao<EDWFormField, Long> FormFieldDao ;
	private Dao<EDWFieldInstance, Long> FormFieldsInstanceDao ;
	private Dao<EDWFormInstance, Long> FormInstanceDao ;
	private Dao<EDWUser, Integer> UserDao ;
	private Dao<EDWFieldStroke, Long> FieldStrokeDao ;
	private Dao<EDWFieldStrokePoint, Integer> FieldStrokePointDao ;
	private Dao<EDWAnnotationStroke, Long> AnnotationStrokeDao ;
	private Dao<EDWAnnotationStrokePoint, Integer> AnnotationStrokePointDao ;
	private Dao<EDWFormAttachmentInstance, Long> FormAttachmentInstanceDao ;
	private Dao<EDWPersonalization, Integer> personalizationDao;
	private Dao<EDWPurchases, String> purchasesDao;
	/**
	 * Assigned only in convertDataBase and read by the static convert helpers through their DAO
	 * getters.
	 */
	private static EDWDatabaseHelper databaseHelper = null;
	
	/**
	 * The same name is used to detect the old data under the app's database path and, in
	 * cleanOldFiles, to delete it along with its journal.
	 */
	private static final String DATABASE_NAME = "EdwNaturalForms.db";
	/**
	 * Passed to SQLiteOpenHelper; if the stored version differs, onUpgrade runs and leaves the
	 * schema as it is.
	 */
	private static final int DATABASE_VERSION = 13; 
	
	
	public EDWDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {		
	}
	
	public static void convertDataBase(){
		
		// Read before the loop overwrites these preferences per form owner, so the final lines can
		// restore them.
		String username = SharedPreferenceManager.getPreference(R.string.preference_username);
		String userId = SharedPreferenceManager.getPreference(R.string.preference_userId);
		

		//Perform conversion if old DB exist
		try {
			// The existence of this file is the only trigger; without it the method goes straight
			// to restoring the preferences.
			File dbFile = new File(NaturalFormsApplication.GetInstance().getApplicationContext().getDatabasePath(DATABASE_NAME).getPath());
			if(dbFile.exists()){
				 databaseHelper = new EDWDatabaseHelper(NaturalFormsApplication.GetInstance());

				// Starting at 0 means forms whose userId is 0 never trigger a user lookup and keep
				// docUserId "0" while that value holds.
				int lastUserId = 0;
				EDWUser userEnt = null;
				String docUserId = "0";
				// false when a form instance could not be carried over: the old database and files are then kept for the next run
				boolean converted = true;

				QueryBuilder<EDWFormInstance, Long> qb = databaseHelper.getFormInstanceDao().queryBuilder();
				// Ascending userId groups forms by owner, so the user lookup and FileUtil
				// re-initialization run once per owner; userIds 3, 3, 5 give two lookups.
				qb.orderBy("userId", true);
				List<EDWFormInstance> edwFormInstances = databaseHelper.getFormInstanceDao().query(qb.prepare());			
				for (EDWFormInstance formInstance : edwFormInstances) {
					try{
						//---------------Form Instance
						if(formInstance.getDeleteDate() != null)
							continue;

						// Entered only when the owner differs from the previous form's owner.
						if(lastUserId != formInstance.getUserId()) {
							lastUserId = formInstance.getUserId();
							userEnt = databaseHelper.getUserDao().queryForId(lastUserId);

							// An unknown user gets document owner "0" and an empty username
							// preference.
							if(userEnt == null) {
								docUserId = "0";
								SharedPreferenceManager.setPreference(R.string.preference_username,"");
								SharedPreferenceManager.setPreference(R.string.preference_userId,"0");
							} else {
								String email = userEnt.getEmail();
								if(email != null) email = email.toLowerCase();
								docUserId = email != null ? StringUtil.MD5((userEnt.getEmail().toUpperCase())) : "0";
								SharedPreferenceManager.setPreference(R.string.preference_username,email);
								SharedPreferenceManager.setPreference(R.string.preference_userId,docUserId);
							}
							// Re-initialized right after the preferences change, before this
							// owner's attachments are copied under FileUtil.getSecureImagesPath.
							FileUtil.initialize(NaturalFormsApplication.GetInstance().getApplicationContext());
							 
						}

						// The old instance's dates, name, runtime id and form id carry over; the
						// form id becomes the template id.
						NFXDocument document = new NFXDocument();
						document.setCreatedDate(formInstance.getCreatedDate());
						document.setModifiedDate(formInstance.getModifiedDate());
						document.setName(formInstance.getName());
						document.setRuntimeId(formInstance.getRuntimeId());	
						// Submission wins: a form both submitted and completed gets a submitted
						// date and is not marked closed.
						if(formInstance.isSubmitted())
							document.setSubmittedDate(formInstance.getSubmittedDate());
						else if(formInstance.isCompleted())
							document.setClosed(true);
						
						document.setTemplateId(formInstance.getFormId());
						document.setUserId(docUserId);

						// A null result is turned into an exception so the catch below marks the
						// run as not converted and skips this instance's attachments and values.
						if (NFXDocument.create(document) == null)
							throw new SQLException("Form instance " + formInstance.getFormInstanceId() + " was not converted");

						//----------------Convert attachments
						convertAttachments(document, formInstance);			

						//----------------Convert values
						convertValues(document, formInstance);			

						// a later run skips it, as it skips a deleted one
						formInstance.deleteDate = new Date();
						// Reached even if some attachments or values failed, because those helpers
						// catch their own exceptions; only exceptions from this block stop the
						// instance from being marked.
						databaseHelper.getFormInstanceDao().update(formInstance);
					}catch(Exception ex){
						// One failing instance doesn't stop the others, but it keeps cleanOldFiles
						// from running.
						converted = false;
						ex.printStackTrace();
					}
				}			

				
				//Convert personalization 
				List<EDWPersonalization> personalizations = databaseHelper.getPersonalizationDao().queryForAll();			
				// No per-row catch here: an exception ends the loop through the outer catch, which
				// also skips close and cleanOldFiles.
				for (EDWPersonalization personalization : personalizations) {
					NFXPersonalization personalizationNFX = new NFXPersonalization();
					personalizationNFX.setAddress1(personalization.getAddress1());
					personalizationNFX.setAddress2(personalization.getAddress2());
					personalizationNFX.setCity(personalization.getCity());
					personalizationNFX.setCompanyName(personalization.getCompanyName());
					personalizationNFX.setEmail(personalization.getEmail());					
					personalizationNFX.setFax(personalization.getFax());
					personalizationNFX.setLogo(personalization.getLogo());
					personalizationNFX.setLogoHeight(personalization.getLogoHeight());
					personalizationNFX.setLogoWidth(personalization.getLogoWidth());
					personalizationNFX.setPhone(personalization.getPhone());
					personalizationNFX.setState(personalization.getState());
					personalizationNFX.setWebsite(personalization.getWebsite());
					personalizationNFX.setZipcode(personalization.getZipcode());
					
					NFXPersonalization.create(personalizationNFX);
				}
				// Closed before cleanOldFiles deletes the database file it has open.
				databaseHelper.close();
				if (converted)
					cleanOldFiles();
			}
		} catch (Exception e) {
			e.printStackTrace();			
		} 	
		
		// Restores the values from entry; the username is lower-cased, a null one is stored as
		// null.
		SharedPreferenceManager.setPreference(R.string.preference_username, username != null ? username.toLowerCase() : username);
		SharedPreferenceManager.setPreference(R.string.preference_userId, userId);
		// Re-initialized once more so FileUtil follows the restored preferences rather than the
		// last converted owner's.
		FileUtil.initialize(NaturalFormsApplication.GetInstance().getApplicationContext());
		
	}

	/**
	 * Loads every attachment row of the instance by its formInstanceId column, skipping rows
	 * flagged deleted, and creates one NFX attachment for each with the document's submitted date.
	 */
	private static void convertAttachments(NFXDocument document, EDWFormInstance formInstance) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("formInstanceId", formInstance.getFormInstanceId());
		try {
			List<EDWFormAttachmentInstance> edwFormAttachmentInstances = databaseHelper.getFormAttachmentInstanceDao().queryForFieldValues(fields);
			for (EDWFormAttachmentInstance attachmentEnt : edwFormAttachmentInstances) {
				if(!attachmentEnt.isDeleted()) {
					NFXDocumentAttachment nfxDocumentAttachment = new NFXDocumentAttachment();
					nfxDocumentAttachment.setDocument(document);
					nfxDocumentAttachment.setDocumentId(document.getDocumentId());
					nfxDocumentAttachment.setFileHash(attachmentEnt.getHash());
					nfxDocumentAttachment.setMetadata(attachmentEnt.getMetaData());
					nfxDocumentAttachment.setMimeType(attachmentEnt.getMimeType());
					nfxDocumentAttachment.setModifiedDate(attachmentEnt.getModifiedDate());
					nfxDocumentAttachment.setName(attachmentEnt.getDescr());
					nfxDocumentAttachment.setSubmittedDate(document.getSubmittedDate());

					// Only image MIME types get a file copy and a reference URL; other attachments
					// are created with no reference URL.
					if(attachmentEnt.getReferenceURL() != null && attachmentEnt.getReferenceURL().length() > 0) 
					{
						File imgDirPath = null;
						try {
							// The target is images path / templateId / documentId, e.g. ".../7/42"
							// for template 7 and document 42; a null MIME type throws here and the
							// attachment is still created, without a URL.
							if(attachmentEnt.getMimeType().startsWith("image")){
								imgDirPath = new File(FileUtil.getSecureImagesPath() + "/" 
										+ document.getTemplateId() + "/"
										+ document.getDocumentId());
							}
							if(imgDirPath != null){
								if(!imgDirPath.exists()){
									imgDirPath.mkdirs();
								}
								File srcImgFile = new File(attachmentEnt.getReferenceURL());
								File distImgFile = new File(imgDirPath, srcImgFile.getName());						

								// The copy is skipped when the source is missing or already at the
								// target, yet the URL below is set to the target path either way.
								if(srcImgFile.exists() && srcImgFile.toString().equals(distImgFile.toString()) == false)
								{
									// An older file at the target is removed before copying.
									if(distImgFile.exists()){
										distImgFile.delete();
									}
									copyStream(NaturalFormsApplication.GetInstance().getContentResolver().openInputStream(Uri.fromFile(srcImgFile)),
											NaturalFormsApplication.GetInstance().getContentResolver().openOutputStream(Uri.fromFile(distImgFile)));
								}

								nfxDocumentAttachment.setReferenceURL(distImgFile.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}				
					// Created before its strokes, which refer to it.
					NFXDocumentAttachment.create(nfxDocumentAttachment);

					// Strokes are converted only for image attachments that got a reference URL.
					if(nfxDocumentAttachment.getReferenceURL() != null 
							&& nfxDocumentAttachment.getReferenceURL().length() > 0
							&& nfxDocumentAttachment.getMimeType().startsWith("image")) {
						convertAttachmentStrokes(nfxDocumentAttachment, attachmentEnt);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; the nested finally closes the output even
	 * when closing the input throws.
	 */
	private static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int length = -1;
		try {
			while ((length = is.read(buffer)) != -1)
				os.write(buffer, 0, length);
		} finally {
			try {
				is.close();
			} finally {
				os.close();
			}
		}
	}

	
	/**
	 * Copies each annotation stroke of the old attachment, matched on the "attachementInstanceId"
	 * column as spelled, then its points; any exception ends the remaining strokes silently.
	 */
	private static void convertAttachmentStrokes(
			NFXDocumentAttachment nfxDocumentAttachment,
			EDWFormAttachmentInstance attachmentEnt) {

		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("attachementInstanceId", attachmentEnt.getAttachmentInstanceId());

		try {
			List<EDWAnnotationStroke> annotationStrokes = databaseHelper.getAnnotationStrokeDao().queryForFieldValues(fields);			
			for (EDWAnnotationStroke annotationStroke : annotationStrokes) {
				NFXAnnotationStroke nfxAnnotationStroke = new NFXAnnotationStroke();
				nfxAnnotationStroke.setDocumentAttachment(nfxDocumentAttachment);
				nfxAnnotationStroke.setColor(annotationStroke.getColor());
				nfxAnnotationStroke.setStartTime(annotationStroke.getStartTime());
				nfxAnnotationStroke.setStopTime(annotationStroke.getStopTime());
				nfxAnnotationStroke.setStrokeSequence(annotationStroke.getStrokeSequenceNum());
				nfxAnnotationStroke.setWidth(annotationStroke.getWidth());
				// Created before its points, which refer to it.
				NFXAnnotationStroke.create(nfxAnnotationStroke);
				
				convertAttachmentStrokePoints(nfxAnnotationStroke, annotationStroke);				
			}		

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Copies each point of the old stroke with its sequence number and x, y; a failure stops the
	 * remaining points of this stroke only.
	 */
	private static void convertAttachmentStrokePoints(
			NFXAnnotationStroke nfxAnnotationStroke,
			EDWAnnotationStroke annotationStroke) {

		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("annotationStrokeId", annotationStroke.getAnnotationStrokeId());

		try {
			List<EDWAnnotationStrokePoint> annotationStrokePoints = databaseHelper.getAnnotationStrokePointDao().queryForFieldValues(fields);
			for (EDWAnnotationStrokePoint edwAnnotationStrokePoint : annotationStrokePoints) {
				NFXAnnotationStrokePoint nfxAnnotationStrokePoint = new NFXAnnotationStrokePoint();
				nfxAnnotationStrokePoint.setAnnotationStroke(nfxAnnotationStroke);
				nfxAnnotationStrokePoint.setPointSequenceNum( edwAnnotationStrokePoint.getPointSequenceNum());
				nfxAnnotationStrokePoint.setX(edwAnnotationStrokePoint.getX());
				nfxAnnotationStrokePoint.setY(edwAnnotationStrokePoint.getY());
				NFXAnnotationStrokePoint.create(nfxAnnotationStrokePoint);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}		

	}

	/**
	 * Each field instance is matched to its form field by fieldId for the field name; instances
	 * with no matching form field are dropped without a value.
	 */
	private static void convertValues(NFXDocument document,EDWFormInstance ent) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("formInstanceId", ent.getFormInstanceId());

		try {
			List<EDWFieldInstance> edwFieldInstances = databaseHelper.getFormFieldsInstanceDao().queryForFieldValues(fields);
			for (EDWFieldInstance fieldEnt : edwFieldInstances) {
				EDWFormField formField = databaseHelper.getFormFieldDao().queryForId(fieldEnt.getFieldId());

				if(formField != null) {
					//convert value
					NFXValue nfxValue = new NFXValue();
					nfxValue.setDocument(document);
					nfxValue.setDocumentId(document.getDocumentId());

					nfxValue.setFieldName(formField.getName());
					// The old GPS metadata becomes the value's metadata, and the submitted date
					// comes from the document.
					nfxValue.setMetadata(fieldEnt.getGpsMetaData());
					nfxValue.setModifiedDate(fieldEnt.getModifiedDate());
					nfxValue.setSubmittedDate(document.getSubmittedDate());
					nfxValue.setValue(fieldEnt.getFieldValue());
					// Created before its strokes so they can refer to it.
					NFXValue.create(nfxValue);

					//convert value strokes
					convertValueStrokes(nfxValue, fieldEnt);
					
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}

	/**
	 * Copies each stroke of the field instance, matched on fieldInstanceId, then that stroke's
	 * points through convertValueStrokePoints.
	 */
	private static void convertValueStrokes(
			NFXValue nfxValue,
			EDWFieldInstance ent) {
		
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("fieldInstanceId", ent.getFieldInstanceId());

		try {
			List<EDWFieldStroke> edwFieldStrokes = databaseHelper.getFieldStrokeDao().queryForFieldValues(fields);
			for (EDWFieldStroke fieldStroke : edwFieldStrokes) {
				NFXValueStroke valueStroke = new NFXValueStroke();
				
				valueStroke.setValue(nfxValue);	
				valueStroke.setColor(fieldStroke.getColor());
				valueStroke.setStartTime(fieldStroke.getStartTime());
				valueStroke.setStopTime(fieldStroke.getStopTime());
				valueStroke.setStrokeSequence(fieldStroke.getStrokeSequenceNum());
				valueStroke.setWidth(fieldStroke.getWidth());				
				NFXValueStroke.create(valueStroke);
				
				convertValueStrokePoints(valueStroke, fieldStroke);				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Points are matched on the old stroke id under the "strokeId" column; a failure stops the
	 * remaining points of this stroke only.
	 */
	private static void convertValueStrokePoints( 	
			NFXValueStroke valueStroke,
			EDWFieldStroke edwFieldStrokeEnt) {
		
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("strokeId", edwFieldStrokeEnt.getFieldStrokeId());
		
		try {
			List<EDWFieldStrokePoint> edwFieldStrokePoints = databaseHelper.getFieldStrokePointDao().queryForFieldValues(fields);
			for (EDWFieldStrokePoint fieldStrokePoint : edwFieldStrokePoints) {
				NFXValueStrokePoint valueStrokePoint = new NFXValueStrokePoint();
				valueStrokePoint.setValueStroke(valueStroke);
				valueStrokePoint.setPointSequenceNum(fieldStrokePoint.getPointSequenceNum());
				valueStrokePoint.setX(fieldStrokePoint.getX());	
				valueStrokePoint.setY(fieldStrokePoint.getY());
				NFXValueStrokePoint.create(valueStrokePoint);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Each deletion sits in its own try, so a failure in one location doesn't stop the rest.
	 */
	private static void cleanOldFiles() {
		// delete files
		//Delete file from SDcard
		try {
			// Every child of the external "naturalForms" folder is deleted except "Images" and
			// "private"; a missing folder yields no children.
			File folder = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/naturalForms");
			// Images holds the photos just migrated (FileUtil.getSecureImagesPath), private the templates just synced: keep them
			for (File child : folder.exists() ? folder.listFiles() : new File[0])
				if (!child.getName().equals("Images") && !child.getName().equals("private")) FileUtil.deleteAllFiles(child);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Delete file from phone
		try {
			// Context.getDir creates the folder if it is absent before deleteAllFiles removes its
			// contents.
			FileUtil.deleteAllFiles(new File(getAppDir(NaturalFormsApplication.GetInstance().getApplicationContext(), "datatypes_cache", 0)) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			FileUtil.deleteAllFiles(new File(getAppDir(NaturalFormsApplication.GetInstance().getApplicationContext(), "DB", 0)) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			FileUtil.deleteAllFiles(new File(getAppDir(NaturalFormsApplication.GetInstance().getApplicationContext(), "FORM_JS", 0)) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			FileUtil.deleteAllFiles(new File(getAppDir(NaturalFormsApplication.GetInstance().getApplicationContext(), "formfields_cache", 0)) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			FileUtil.deleteAllFiles(new File(getAppDir(NaturalFormsApplication.GetInstance().getApplicationContext(), "IMAGES", 0)) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			FileUtil.deleteAllFiles(new File(getAppDir(NaturalFormsApplication.GetInstance().getApplicationContext(), "SCRIPTS", 0)) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		//Delete Databases
		try {
			// The database and its "-journal" file are removed last, after the helper was closed
			// in convertDataBase.
			File dbFile = new File(NaturalFormsApplication.GetInstance().getApplicationContext().getDatabasePath(DATABASE_NAME).getPath());
			if(dbFile.exists())
				dbFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			File dbFile = new File(NaturalFormsApplication.GetInstance().getApplicationContext().getDatabasePath(DATABASE_NAME + "-journal").getPath());
			if(dbFile.exists())
				dbFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the app-private folder's path with a trailing slash, e.g. ".../app_DB" becomes
	 * ".../app_DB/".
	 */
	private static String getAppDir(Context context, String folder, int mode) {
		String dir = context.getDir(folder, mode).getPath();
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		return dir;
	}



	/**
	 * Does nothing with its arguments and never throws.
	 */
	public void createTable(String tableName, Class<?> tableClass, ConnectionSource connectionSource) throws SQLException {
		
	}

	/**
	 * Each getter creates its DAO through getDao on first call and returns the cached instance
	 * afterward.
	 */
	public Dao<EDWFieldInstance, Long> getFormFieldsInstanceDao() throws SQLException {
		return FormFieldsInstanceDao == null ? 
				FormFieldsInstanceDao = getDao(EDWFieldInstance.class) : FormFieldsInstanceDao;
	}


	public Dao<EDWFormField,Long> getFormFieldDao()throws SQLException{		
		return FormFieldDao == null ?
				FormFieldDao=	 getDao(EDWFormField.class): FormFieldDao;
	}

	public Dao<EDWUser, Integer> getUserDao() throws SQLException{
		return UserDao == null ? 
				UserDao = getDao(EDWUser.class) : UserDao;
	}


	public Dao<EDWFormInstance, Long> getFormInstanceDao()throws SQLException{
		return FormInstanceDao == null ? 
				FormInstanceDao = getDao(EDWFormInstance.class) : FormInstanceDao;
	}
	
	public Dao<EDWFieldStroke, Long> getFieldStrokeDao()throws SQLException{
		return FieldStrokeDao == null ? 
				FieldStrokeDao = getDao(EDWFieldStroke.class) : FieldStrokeDao;
	}

	public Dao<EDWFieldStrokePoint, Integer> getFieldStrokePointDao()throws SQLException{
		return FieldStrokePointDao == null ? 
				FieldStrokePointDao = getDao(EDWFieldStrokePoint.class) : FieldStrokePointDao;
	}
	
	public Dao<EDWAnnotationStroke, Long> getAnnotationStrokeDao()throws SQLException{
		return AnnotationStrokeDao == null ? 
				AnnotationStrokeDao = getDao(EDWAnnotationStroke.class) : AnnotationStrokeDao;
	}

	public Dao<EDWAnnotationStrokePoint, Integer> getAnnotationStrokePointDao()throws SQLException{
		return AnnotationStrokePointDao == null ? 
				AnnotationStrokePointDao = getDao(EDWAnnotationStrokePoint.class) : AnnotationStrokePointDao;
	}
	
	public Dao<EDWFormAttachmentInstance, Long> getFormAttachmentInstanceDao() throws SQLException{
		return FormAttachmentInstanceDao == null ? 
				   FormAttachmentInstanceDao = getDao(EDWFormAttachmentInstance.class) : FormAttachmentInstanceDao;			
	}

	public Dao<EDWPersonalization, Integer> getPersonalizationDao() throws SQLException{
		return personalizationDao == null ? 
				personalizationDao = getDao(EDWPersonalization.class) : personalizationDao;			
	}

	/**
	 * Not read anywhere in the conversion; purchases are not carried over.
	 */
	public Dao<EDWPurchases, String> getPurchasesDao() throws SQLException{
		return purchasesDao == null ? 
				purchasesDao = getDao(EDWPurchases.class) : purchasesDao;			
	}

	

}
