/*
 * Tests sign-in against the local forms server using helpers inherited from ServerJobTest:
 * firstSignIn, signIn and typed fill in and submit the login screen, alert reads the latest
 * dialog's text, await polls until a condition holds, and started checks which activity came next.
 * After each sign-in the tests read what was stored: the sign-in flag, the preferences, and the
 * templates, form PDFs, scripts, data-source options and API scripts in the local database and
 * files. Error cases compare the dialog text with the server's message or an app string resource.
 * The offline case removes the active network through Robolectric's connectivity shadow and then
 * signs in again.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import net.qualavik.naturalforms.database.NFXApi;
import net.qualavik.naturalforms.database.NFXDataSource;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXTemplateBehavior;
import net.qualavik.naturalforms.database.NFXUser;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.AttachmentsActivity;
import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.FormActivity;
import net.qualavik.naturalforms.ui.MainActivity;
import net.qualavik.naturalforms.ui.StartupMainActivity;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in with the first sync from the login screen, its error messages, offline sign-in, upgrade from the demo. */
public class SignInTest extends ServerJobTest {
    @Test
    public void firstSignInStoresWhatTheServerHasAndListsTheTemplates() throws Exception {
        // firstSignIn returns the document list that a successful first sync leads to. Every check
        // below reads what that sync stored on the device.
        DocumentActivity documents = firstSignIn();
        assertTrue(NaturalFormsApplication.getIsUserLoggedIn());
        List<Long> ids = new ArrayList<>();
        // The list comparison is order-sensitive, so the stored templates must come back as 101
        // and then 102.
        for (NFXTemplate t : NFXTemplate.queryForAll()) ids.add(t.getTemplateId());
        assertEquals(List.of(101L, 102L), ids);
        // The downloaded form PDF is compared by byte length only, the server's
        // templates/101/form.pdf against 101.pdf in the app's form PDF folder.
        assertEquals(Files.size(server.resolve("templates/101/form.pdf")), new File(FileUtil.getFormPdfPath(), "101.pdf").length());
        // Only the first behavior of template 101 is read, and its script must equal the server's
        // script.js text exactly.
        NFXTemplateBehavior behavior = NFXTemplate.queryForId(101L).getTemplateBehaviors().iterator().next();
        assertEquals(Files.readString(server.resolve("templates/101/script.js")), behavior.getScript());
        // The expected options are in alphabetical order, and the list comparison requires the
        // lookup to return them in that order.
        assertEquals(List.of("City Office", "East Yard", "Harbour Warehouse", "North Depot"), NFXDataSource.getOptions(101L, "site"));
        // The API entry is found by its id "sampleUtil", and only the start of its script is
        // checked.
        assertTrue(NFXApi.queryForId("sampleUtil").getScript().startsWith("var sampleUtil"));

        // The new-form menu item opens the template chooser dialog, whose list must hold both
        // synced templates.
        documents.optionsItemSelected(R.id.new_form);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView templates = chooser.findViewById(R.id.formlistview);
        assertEquals(2, templates.getAdapter().getCount());
    }

    @Test
    public void aPhotoThenANewStartKeepTheSyncedTemplates() throws Exception {
        // The launch activity runs both before the sign-in and after the photo is taken, so the
        // test shows that a new start does not drop the synced templates.
        Robolectric.setupActivity(StartupMainActivity.class); // the launch
        firstSignIn();
        // The document is created directly in the database from template 101, without going
        // through the UI.
        NFXDocument document = NFXDocument.createDocument(NFXTemplate.queryForId(101L, false), "Inspection A", true);
        Intent open = new Intent().putExtra("templateId", 101L).putExtra("documentId", document.getDocumentId());
        AttachmentsActivity attachments = Robolectric.buildActivity(AttachmentsActivity.class, open).setup().get();
        ((ListView) attachments.findViewById(R.id.attachment_list)).performItemClick(null, 1, 1); // SitePhoto, under the Photos header
        // The chosen item starts a picker activity for a result, which is answered by hand below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Choose existing
        File photo = new File(attachments.getFilesDir(), "site.jpg");
        // A real 40x20 JPEG is written so the attachment code has an image it can read.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The result is delivered for the exact intent the activity started and carries the
        // photo's file URI, just as a picker would return it.
        shadowOf(attachments).receiveResult(shadowOf(attachments).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Robolectric.setupActivity(StartupMainActivity.class); // the next start, same device data
        // The same intent gets the document name before it opens the form screen.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, open.putExtra("documentName", "Inspection A")).setup().get();
        shadowOf(form).clickMenuItem(R.id.share);
        Intent[] chooser = new Intent[1];
        // Each poll takes the next started activity and stops once one is an ACTION_CHOOSER, so
        // other activities started before it are skipped.
        await("the share", () -> (chooser[0] = shadowOf(form).getNextStartedActivity()) != null // the picker's first
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_STREAM holds
        // the URI of the generated PDF.
        Uri pdf = chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = form.getContentResolver().openInputStream(pdf)) {
            // The first four bytes must be the PDF header, so an empty or non-PDF stream fails the
            // test.
            assertEquals("%PDF", new String(in.readNBytes(4)));
        }
    }

    @Test
    public void upgradeFromTheDemoSignsInAndSyncs() throws Exception {
        for (int pref : new int[] {R.string.preference_in_pro_mode, R.string.preference_demo, R.string.preference_is_demo_mode_active}) {
            SharedPreferenceManager.setPreference(pref, "true"); // the demo, as MainActivity.setDemoMode leaves it
        }
        // Enterprise mode off and user id "0" complete the demo state. The upgrade must switch
        // enterprise mode on.
        SharedPreferenceManager.setPreference(R.string.preference_in_enterprise_mode, "false");
        SharedPreferenceManager.setPreference(R.string.preference_userId, "0");
        DocumentActivity demo = Robolectric.setupActivity(DocumentActivity.class);
        // The upgrade icon opens the sign-in popup that collects the user name, password and
        // server.
        demo.findViewById(R.id.upgradeAdIcon).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle(); // the popup's show listener sets up its Done button
        ((EditText) popup.findViewById(R.id.username)).setText(LocalFormsServer.USER);
        ((EditText) popup.findViewById(R.id.password)).setText(LocalFormsServer.PASSWORD);
        ((EditText) popup.findViewById(R.id.server_nf_txt)).setText(LocalFormsServer.URL);
        // The positive button sends the typed credentials. A successful upgrade starts a new
        // DocumentActivity.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(demo, DocumentActivity.class);
        // After the upgrade, enterprise mode is on, the demo flag is off, and both server
        // templates are stored.
        assertEquals("true", SharedPreferenceManager.getPreference(R.string.preference_in_enterprise_mode));
        assertEquals("false", SharedPreferenceManager.getPreference(R.string.preference_demo));
        assertEquals(2, NFXTemplate.queryForAll().size());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        MainActivity main = signIn(LocalFormsServer.USER, "wrong");
        // The wait only needs "not correct" to appear. The next line then requires the full server
        // message exactly.
        await("the error", () -> alert().contains("not correct"));
        assertEquals("The user name or password is not correct", alert());
        // A failed sign-in empties the password field and stores neither the logged-in flag nor
        // any template.
        assertEquals("", ((EditText) main.findViewById(R.id.password)).getText().toString());
        assertFalse(NaturalFormsApplication.getIsUserLoggedIn());
        assertTrue(NFXTemplate.queryForAll().isEmpty());
    }

    @Test
    public void anotherUserOnTheDeviceDoesNotGetTheFirstUsersTemplates() throws Exception {
        // After the first user's sync, switching the user preferences to another user must make
        // queryForAll return nothing. This shows that template queries are scoped to the current
        // user id.
        firstSignIn();
        // the next user as the login check stores them (LoginDialog.checkLoginInputs)
        SharedPreferenceManager.setPreference(R.string.preference_username, "other@example.com");
        // The user id is the MD5 of the upper-cased email.
        SharedPreferenceManager.setPreference(R.string.preference_userId, StringUtil.MD5("OTHER@EXAMPLE.COM"));
        assertTrue(NFXTemplate.queryForAll().isEmpty());
    }

    @Test
    public void aTemplateAssignedToTwoUsersIsStoredForBoth() throws Exception {
        firstSignIn(); // the server's user gets templates 101 and 102
        // Each pass builds a user from a JSON sign-in reply that lists template 101, then stores
        // it.
        for (String email : new String[] {"ann@example.com", "bob@example.com"}) { // as the sign-in command stores each user
            NFXUser user = new NFXUser();
            user.fromJson(NaturalFormsApplication.objectMapper.readTree("{\"token\": \"t\", \"user\": {\"email\": \"" + email
                    + "\", \"firstName\": \"A\", \"lastName\": \"B\", \"customerName\": \"C\", \"templateIds\": [101]}}"));
            NFXUser.create(user);
        }
        // The expected three rows are one for the first sign-in's user plus one for each of the
        // two created users. A shared template is therefore assigned once per user, not once in
        // total.
        assertEquals(3, NaturalFormsApplication.getHelper().getUserAssignedTemplateDao().queryForEq("templateId", 101L).size());
    }

    @Test
    public void anUnreachableServerGivesTheNetworkMessage() throws Exception {
        typed(LocalFormsServer.USER, LocalFormsServer.PASSWORD, "https://127.0.0.2").findViewById(R.id.login).performClick(); // nothing listens there
        // The connection failure itself, not an answer from a server, must produce the exact
        // no-network message.
        await("the error", () -> alert().equals(string(R.string.server_nonetwork_msg)));
        assertFalse(NaturalFormsApplication.getIsUserLoggedIn());
    }

    @Test
    public void emptyFieldsKeepTheLoginButtonOffAndABareSchemeIsRefused() {
        // With the password empty, the login button stays disabled even though the user and server
        // fields are filled.
        assertFalse(typed(LocalFormsServer.USER, "", LocalFormsServer.URL).findViewById(R.id.login).isEnabled());
        // the server field gets "https://" when it takes the focus empty
        typed(LocalFormsServer.USER, LocalFormsServer.PASSWORD, "https://").findViewById(R.id.login).performClick();
        // The message is checked without await, so the refusal must already be showing when the
        // click returns.
        assertEquals(string(R.string.server_verifysyncserverfailed_msg), alert());
    }

    @Test
    public void offlineSignInAfterAFirstSync() throws Exception {
        firstSignIn();
        // After the first sync, the logged-in flag is cleared and the active network set to null,
        // so the next sign-ins cannot reach the server.
        NaturalFormsApplication.setIsUserLoggedIn(false);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity main = signIn(LocalFormsServer.USER, "wrong");
        // Offline, the wrong password is refused with the offline-failed message, which is already
        // present without waiting.
        assertEquals(string(R.string.server_offlinefailed_msg), alert());
        // The right password signs in offline and reaches the document list with both synced
        // templates still stored.
        main = signIn(LocalFormsServer.USER, LocalFormsServer.PASSWORD);
        started(main, DocumentActivity.class);
        assertEquals(2, NFXTemplate.queryForAll().size());
    }
}
