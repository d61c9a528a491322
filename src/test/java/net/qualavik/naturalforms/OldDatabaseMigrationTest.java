/*
 * Builds an old-schema database through EDWDatabaseHelper, runs EDWDatabaseHelper.convertDataBase,
 * and checks what arrives in the new NFX tables and on disk. save() creates each table if needed
 * and inserts the row. The ids ORMLite generates on insert are then read from the saved objects to
 * link users, instances, values, strokes and points. The first test follows one completed form
 * through to sharing its PDF. The second shows that the old database is kept while any form's
 * template is absent, and removed once a later run moves every form.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zensatro.msat.common.VOStroke;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXPersonalization;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.oldDatabase.dao.EDWDatabaseHelper;
import net.qualavik.naturalforms.oldDatabase.domain.*;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.FormActivity;
import net.qualavik.naturalforms.ui.StartupMainActivity;
import net.qualavik.naturalforms.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** An old EdwNaturalForms.db is carried over into the new database, then removed. */
public class OldDatabaseMigrationTest extends AppTest {

    /**
     * The DAO and table come from the row's runtime class. A second row of the same class finds
     * its table already there.
     */
    @SuppressWarnings("unchecked")
    private static <T> T save(ConnectionSource source, T row) throws Exception {
        Dao<T, ?> dao = (Dao<T, ?>) DaoManager.createDao(source, row.getClass());
        TableUtils.createTableIfNotExists(source, (Class<T>) row.getClass());
        // ORMLite fills a generated id into the row on create. Callers rely on that when they read
        // user.userId or instance.formInstanceId right after save().
        dao.create(row);
        return row;
    }

    @Test
    public void oldDocumentsValuesStrokesPhotosAndPersonalizationMove() throws Exception {
        // The old photo and the old private folder are made before StartupMainActivity starts, so
        // the launch finds them.
        File oldPhoto = new File(Environment.getExternalStorageDirectory(), "naturalForms/photos/p1.jpg");
        oldPhoto.getParentFile().mkdirs();
        assertTrue(oldPhoto.createNewFile());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "naturalForms/private").mkdir()); // the old app's PDFs
        Robolectric.setupActivity(StartupMainActivity.class); // the launch finds the old app's folders

        // Template 77 matches the old instance's formId. Its PDF is copied in as 77.pdf so the
        // share at the end has a file to send.
        template("Inspection", 77);
        Files.copy(Path.of("stubs/formsserver-data/templates/101/form.pdf"), Path.of(FileUtil.getFormPdfPath(), "77.pdf")); // as the sync stores it
        EDWDatabaseHelper old = new EDWDatabaseHelper(RuntimeEnvironment.getApplication());
        ConnectionSource source = old.getConnectionSource();
        // These tables are created even when no row is added to them, so every table the
        // conversion reads exists.
        for (Class<?> table : new Class<?>[]{EDWFormAttachmentInstance.class, EDWAnnotationStroke.class,
                EDWAnnotationStrokePoint.class, EDWFieldStrokePoint.class, EDWPurchases.class}) {
            TableUtils.createTableIfNotExists(source, table);
        }
        EDWUser user = new EDWUser();
        // The email is stored in upper case, while the end of the test expects the username
        // preference to equal USER exactly.
        user.email = USER.toUpperCase();
        save(source, user);
        EDWFormInstance instance = new EDWFormInstance();
        instance.name = "Old inspection";
        instance.formId = 77;
        instance.userId = user.userId;
        instance.createdDate = instance.modifiedDate = new Date();
        instance.isCompleted = true;
        save(source, instance);
        EDWFormField field = new EDWFormField();
        field.fieldId = 5;
        field.name = "Name";
        save(source, field);
        EDWFieldInstance value = new EDWFieldInstance();
        value.fieldId = 5;
        value.fieldValue = "Old value";
        value.formInstanceId = instance.formInstanceId;
        save(source, value);
        EDWFieldStroke stroke = new EDWFieldStroke();
        stroke.fieldInstanceId = value.fieldInstanceId;
        // The colour is kept as the decimal text of the int 0xFF000000.
        stroke.color = String.valueOf(0xFF000000);
        stroke.width = 2f;
        save(source, stroke);
        // Three points with x = 0, 10, 20 at y = 5, in sequence 0 to 2. The migrated stroke must
        // have all three.
        for (int i = 0; i < 3; i++) {
            EDWFieldStrokePoint point = new EDWFieldStrokePoint();
            point.strokeId = stroke.fieldStrokeId;
            point.x = 10 * i;
            point.y = 5;
            point.pointSequenceNum = i;
            save(source, point);
        }
        EDWFormAttachmentInstance photo = new EDWFormAttachmentInstance();
        photo.formInstanceId = instance.formInstanceId;
        photo.mimeType = "image/jpeg";
        photo.descr = "Front door";
        photo.referenceURL = oldPhoto.getPath();
        save(source, photo);
        EDWPersonalization company = new EDWPersonalization();
        company.companyName = "Old Company";
        company.logoWidth = 30;
        save(source, company);
        old.close();

        // as the end of a sync runs it
        SharedPreferenceManager.setPreference(R.string.preference_on_upgrade, true);
        // preference_on_upgrade is true only while the conversion runs.
        EDWDatabaseHelper.convertDataBase();
        SharedPreferenceManager.setPreference(R.string.preference_on_upgrade, false);

        List<NFXDocument> documents = NFXDocument.getDocumentList();
        assertEquals(1, documents.size());
        NFXDocument document = NFXDocument.queryForId(documents.get(0).getDocumentId());
        NFXDocument.refresh(document);
        assertEquals("Old inspection", document.getName());
        assertEquals(77L, (long) document.getTemplateId());
        // An old instance marked isCompleted becomes a closed document.
        assertTrue(document.isClosed());
        NFXValue migrated = document.getValues().iterator().next();
        assertEquals("Name", migrated.getFieldName());
        assertEquals("Old value", migrated.getValue());
        List<VOStroke> strokes = migrated.getValueStrokesList();
        assertEquals(1, strokes.size());
        assertEquals(3, strokes.get(0).getPoints().size());
        NFXDocumentAttachment attachment = document.getDocumentAttachments().iterator().next();
        assertEquals("Front door", attachment.getName());
        // The attachment must point at a copy, because the original photo is removed.
        assertTrue("the photo copy survives the clean-up", new File(attachment.getReferenceURL()).exists());
        assertFalse("the old photo folder is cleaned up", oldPhoto.exists());
        assertEquals("Old Company", NFXPersonalization.getPersonalizationValues().getCompanyName());
        // After a complete move, the old database file is deleted.
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("EdwNaturalForms.db").exists());
        assertEquals(USER, SharedPreferenceManager.getPreference(R.string.preference_username));

        // The template id is passed as a long here. Share starts a chooser whose EXTRA_INTENT
        // holds the send intent, and the streamed file must begin with %PDF.
        Intent open = new Intent().putExtra(FormActivity.TEMPLATE_ID, 77L).putExtra(FormActivity.DOCUMENT_ID, document.getDocumentId())
                .putExtra(FormActivity.DOCUMENT_NAME, "Old inspection");
        FormActivity form = Robolectric.buildActivity(FormActivity.class, open).setup().get();
        shadowOf(form).clickMenuItem(R.id.share);
        Intent send = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = form.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("%PDF", new String(in.readNBytes(4)));
        }
    }

    @Test
    public void aFormWhoseTemplateIsNotSyncedYetKeepsTheOldDatabaseForTheNextRun() throws Exception {
        // Only template 77 exists at first, so form 78 cannot be moved on this run.
        template("Inspection", 77);
        EDWDatabaseHelper old = new EDWDatabaseHelper(RuntimeEnvironment.getApplication());
        ConnectionSource source = old.getConnectionSource();
        for (Class<?> table : new Class<?>[]{EDWFormAttachmentInstance.class, EDWFieldInstance.class, EDWFormField.class, EDWPersonalization.class}) {
            TableUtils.createTableIfNotExists(source, table);
        }
        EDWUser user = new EDWUser();
        user.email = USER;
        save(source, user);
        for (long formId : new long[]{77, 78}) {
            EDWFormInstance instance = new EDWFormInstance();
            instance.name = "Form " + formId;
            instance.formId = formId;
            instance.userId = user.userId;
            instance.createdDate = instance.modifiedDate = new Date();
            save(source, instance);
        }
        old.close();

        EDWDatabaseHelper.convertDataBase(); // 78 is not in the new database
        // Form 77 is moved, but the old file stays because form 78 is still in it.
        assertEquals(1, NFXDocument.getDocumentList().size());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("EdwNaturalForms.db").exists());

        template("Survey", 78); // a later sync brings it
        // The second run must add only form 78. Comparing a set of the two names shows form 77 was
        // not copied again.
        EDWDatabaseHelper.convertDataBase();
        List<NFXDocument> documents = NFXDocument.getDocumentList();
        assertEquals(2, documents.size());
        assertEquals("each form once", Set.of("Form 77", "Form 78"), Set.of(NFXDocument.queryForId(documents.get(0).getDocumentId()).getName(),
                NFXDocument.queryForId(documents.get(1).getDocumentId()).getName()));
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("EdwNaturalForms.db").exists());
    }
}
