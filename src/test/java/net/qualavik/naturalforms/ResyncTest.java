/*
 * Tests resynchronisation against the local forms server's sample data, using the sign-in and
 * polling helpers of ServerJobTest. The first test changes template 101 and deletes template 102
 * on the server side. It then starts a manual resync and checks both the local templates and the
 * number of PDF downloads. The second test imitates an app update: it lowers the stored version,
 * clears the application singleton and runs onCreate again. It then checks that the next sign-in
 * forces a full resync, downloads the PDF again, and records the current version.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.util.FileUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Manual resync and the full resync after a version change. */
public class ResyncTest extends ServerJobTest {
    /**
     * The local form PDF of a template is named after its id.
     */
    private static File pdf(long templateId) {
        return new File(FileUtil.getFormPdfPath(), templateId + ".pdf");
    }

    @Test
    public void resyncBringsAChangedTemplateAndRemovesADeletedOne() throws Exception {
        DocumentActivity documents = firstSignIn();
        String template = Files.readString(server.resolve("templates/101/template.json"));
        // Only the template's name changes, so the template is changed while its PDF stays the
        // same.
        LocalFormsServer.write("templates/101/template.json", template.replace("\"Site Inspection\"", "\"Site Inspection 2\""));
        // The empty name resolves to the template folder itself. It is deleted last because
        // Files.delete refuses a folder that is not empty.
        for (String file : new String[] {"form.pdf", "template.json", ""}) Files.delete(server.resolve("templates/102/" + file));

        documents.optionsItemSelected(R.id.resync); // the password is in memory: no prompt
        // The resync is finished when its in-progress preference reads "false".
        await("the resync", () -> "false".equals(SharedPreferenceManager.getPreference(R.string.preference_resync_in_progress)));
        assertEquals(1, NFXTemplate.queryForAll().size());
        assertEquals("Site Inspection 2", NFXTemplate.queryForId(101L, false).getName());
        assertNull(NFXTemplate.queryForId(102L, false));
        assertFalse(pdf(102).exists());
        // The count includes the first sign-in, so the resync must add no getpdf request for
        // template 101, whose PDF did not change.
        assertEquals("the PDF did not change", 2, sent("getpdf"));
    }

    @Test
    public void aNewAppVersionResyncsEverythingAtTheNextSignIn() throws Exception {
        firstSignIn();
        assertTrue(pdf(101).delete()); // a normal resync would not fetch an unchanged template again
        NaturalFormsApplication.setIsUserLoggedIn(false);
        // A stored version one below the running one is what makes the restarted app take this as
        // an update.
        SharedPreferenceManager.setPreference(R.string.preference_app_version, NaturalFormsApplication.versionCode - 1);
        Field instance = NaturalFormsApplication.class.getDeclaredField("_Instance");
        instance.setAccessible(true);
        // The singleton is cleared so that the onCreate below runs as a fresh start instead of
        // finding the earlier instance.
        instance.set(null, null);
        ((NaturalFormsApplication) RuntimeEnvironment.getApplication()).onCreate(); // the app starts again after the update
        assertTrue(SharedPreferenceManager.getBooleanPreference(R.string.preference_force_full_resync));

        // Signs in again and waits until the document list is started, which happens once the sync
        // is done.
        started(signIn(LocalFormsServer.USER, LocalFormsServer.PASSWORD), DocumentActivity.class);
        // The deleted PDF is back at the server's size, so the full resync fetched it even though
        // it was unchanged.
        assertEquals(Files.size(server.resolve("templates/101/form.pdf")), pdf(101).length());
        // The flag is reset, and the current version is stored so that the next start does not
        // force another full resync.
        assertFalse(SharedPreferenceManager.getBooleanPreference(R.string.preference_force_full_resync));
        assertEquals(NaturalFormsApplication.versionCode, SharedPreferenceManager.getIntPreference(R.string.preference_app_version));
    }
}
