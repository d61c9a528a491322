/*
 * Submits documents to the local forms server and checks both the app's answer and what the server
 * stored. filled creates a document from template 101 or 102 with one value, open and
 * submitFromTheMenu use the form screen as a user would, and resultPage waits for the results
 * dialog and returns its HTML. Success is read from the page's runtimeIdSuccess cell, from the
 * runtime id stored on the document, and from the JSON and attachment files under the server's
 * store folder. The cases cover resending a changed document, a mix of accepted and rejected
 * documents, background submits switched on in the settings, and attachments the server already
 * holds.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.DocumentReviewListActivity;
import net.qualavik.naturalforms.ui.FormActivity;
import net.qualavik.naturalforms.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Submitting documents to the server. */
public class SubmitTest extends ServerJobTest {
    private static NFXDocument filled(long templateId, String name, String value) {
        NFXDocument document = NFXDocument.createDocument(NFXTemplate.queryForId(templateId, false), name, true);
        // The field name follows the template: 101 uses "inspector", and any other id uses
        // "receivedBy".
        NFXValue.createValue(document.getDocumentId(), templateId == 101 ? "inspector" : "receivedBy", value);
        return document;
    }

    private static String runtimeId(NFXDocument document) {
        // The document is read again from the database so the check sees the runtime id the submit
        // stored.
        return NFXDocument.queryForId(document.getDocumentId()).getRuntimeId();
    }

    /** Waits for the submit's result dialog and answers the page it shows. */
    private static String resultPage() throws Exception {
        // Resetting first means an earlier results dialog cannot end the wait; only a dialog shown
        // after this call counts.
        ShadowAlertDialog.reset();
        // A dialog counts only when its title equals the results title, so progress and error
        // alerts are skipped.
        await("the result page", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && string(R.string.reviewresultsview_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        WebView web = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.responseWebView);
        // The page is the HTML the dialog's WebView received through loadDataWithBaseURL.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void submitOneFromTheFormScreen() throws Exception {
        firstSignIn();
        NFXDocument document = filled(101, "Inspection A", "Ann");
        FormActivity form = open(document);
        // The first submit of this document, which the server answers with runtime id 1.
        submitFromTheMenu(form);
        assertTrue(resultPage().contains("runtimeIdSuccess\">1<"));
        // Dismissing the results dialog closes the form screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Dismiss
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        // The server keeps the document as store/documents/1.json, including the entered value.
        assertTrue(Files.readString(server.resolve("store/documents/1.json")).contains("\"Ann\""));
        assertEquals("1", runtimeId(document));

        form = open(document);
        submitFromTheMenu(form); // nothing changed since
        // With nothing changed since the last submit, the app sends nothing and shows the no-data
        // message.
        assertEquals(string(R.string.server_submitdocnodatasubmit_msg), alert());
        NFXValue.createValue(document.getDocumentId(), "notes", "Gate fixed");
        // The resend keeps runtime id 1 and overwrites 1.json, and no 2.json appears, so a changed
        // document updates its record instead of creating another.
        submitFromTheMenu(form); // the changed value goes with the document's number
        assertTrue(resultPage().contains("runtimeIdSuccess\">1<"));
        assertTrue(Files.readString(server.resolve("store/documents/1.json")).contains("Gate fixed"));
        assertFalse(Files.exists(server.resolve("store/documents/2.json")));
    }

    /** The form screen as the document list opens it. */
    private static FormActivity open(NFXDocument document) {
        // Template id, document id and name are the three extras the form screen is opened with.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class).putExtra("templateId", document.getTemplateId())
                .putExtra("documentId", document.getDocumentId()).putExtra("documentName", document.getName());
        return Robolectric.buildActivity(FormActivity.class, open).setup().get();
    }

    private static void submitFromTheMenu(FormActivity form) {
        // The review-and-submit item shows a menu whose last item is Submit.
        form.optionsItemSelected(R.id.review_and_submit);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(shadowOf(menu).getItems().length - 1); // Submit
    }

    @Test
    public void severalFromTheReviewListAndARejectedOneShowsItsError() throws Exception {
        DocumentActivity documents = firstSignIn();
        NFXDocument inspection = filled(101, "Inspection B", "Bo");
        NFXDocument receipt = filled(102, "Receipt C", "Cy");
        // Both documents are closed so the review list shows them.
        NFXDocument.updateClosed(inspection);
        NFXDocument.updateClosed(receipt);
        // The two files are deleted first and then the empty folder itself, named by "".
        // Files.delete only removes an empty directory, so this order is required. Afterwards the
        // server no longer knows template 102.
        for (String file : new String[] {"form.pdf", "template.json", ""}) Files.delete(server.resolve("templates/102/" + file));

        documents.optionsItemSelected(R.id.submit);
        DocumentReviewListActivity review = Robolectric.buildActivity(DocumentReviewListActivity.class,
                started(documents, DocumentReviewListActivity.class)).setup().get();
        await("the closed documents", () -> ((ListView) review.findViewById(R.id.listview)).getAdapter().getCount() == 2);
        review.optionsItemSelected(R.id.submit_checked);
        String page = resultPage();
        // One page reports both documents: the inspection accepted with runtime id 1 and the
        // receipt rejected as an unknown template.
        assertTrue(page, page.contains("runtimeIdSuccess\">1<") && page.contains("Unknown template 102"));
        assertEquals("1", runtimeId(inspection));
        // The rejected receipt gets no runtime id.
        assertNull(runtimeId(receipt));
    }

    @Test
    public void backgroundSubmitTurnedOnInTheSettingsAndTheSubmitLog() throws Exception {
        DocumentActivity documents = firstSignIn(); // the setting off: no background sender yet
        documents.optionsItemSelected(R.id.settings);
        // Pausing the document list, and resuming it later, mirrors leaving it for the settings
        // screen and coming back.
        documentList.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started(documents, SettingsActivity.class)).setup().get();
        // laidOut lays the list out so that the child at index 3, the background submit row,
        // exists to be clicked.
        ListView items = AppTest.laidOut(settings.getListView());
        items.performItemClick(items.getChildAt(3), 3, 3); // Submit in the background
        documentList.resume(); // back at the list: its menu shows the submit log's icon
        Menu menu = new RoboMenu(documents);
        // The menu is built again after the setting changes, so its visibility reflects the new
        // state.
        documents.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.submit_results).isVisible());

        NFXDocument document = filled(102, "Receipt D", "Dee");
        documentList.pause();
        FormActivity form = open(document);
        submitFromTheMenu(form);
        // With background submit on, the form closes at once and the resumed list sends the
        // document.
        assertTrue(form.isFinishing()); // closed at once, sent from the list
        documentList.resume();
        // The runtime id appears once the background sender has finished.
        await("the background submit", () -> runtimeId(document) != null);

        documents.optionsItemSelected(R.id.submit_results);
        ListView log = ShadowDialog.getLatestDialog().findViewById(R.id.logListView);
        assertEquals(1, log.getAdapter().getCount()); // the document's result (a submit process entry is kept only for an error)
        // Tapping the only log entry opens its result page. That page is loaded with loadData,
        // unlike the base-URL call that resultPage reads.
        log.performItemClick(null, 0, 0);
        WebView web = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.responseWebView);
        String page = shadowOf(web).getLastLoadData().data;
        assertTrue(page, page.contains("Receipt D") && page.contains("runtimeIdSuccess\">1<"));
    }

    @Test
    public void aBackgroundSenderStartedByTheFormAsksForThePasswordOnTheList() throws Exception {
        DocumentActivity documents = firstSignIn();
        // Background submit is switched on directly, without the settings screen.
        SharedPreferenceManager.setPreference(R.string.preference_background_submit_on, true);
        SharedPreferenceManager.setPreference(R.string.preference_radio_checked, "always"); // ask for the password each time
        NFXDocument document = filled(102, "Receipt G", "Gus");
        NFXDocument.updateClosed(document);
        documentList.pause();
        // The form is opened without a document name and destroyed at once.
        Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("templateId", 102L).putExtra("documentId", document.getDocumentId()))
                .setup().destroy(); // its close starts the sender
        documentList.resume();
        // The wait ends when a dialog that is showing has a password field.
        await("the password dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.password) != null);
        // Nothing is sent while the password request is unanswered.
        assertNull(runtimeId(document));
    }

    @Test
    public void anAttachmentTheServerHoldsIsNotSentAgain() throws Exception {
        DocumentActivity documents = firstSignIn();
        // Both documents get the same photo bytes, so the server already holds the second
        // document's photo.
        byte[] photo = "JPEG bytes of a site photo".getBytes();
        List<Integer> ids = new ArrayList<>();
        for (String name : new String[] {"Inspection E", "Inspection F"}) {
            NFXDocument document = filled(101, name, "Eve");
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), document.getDocumentId() + ".jpg");
            Files.write(file.toPath(), photo);
            NFXDocumentAttachment.createDocumentAttachment("SitePhoto", null, file.getPath(), 0, document.getDocumentId(), "image/jpeg");
            ids.add(document.getDocumentId());
        }
        // Each pass submits one document on its own in foreground mode. The expected runtime ids
        // are i + 1, so 1 and then 2.
        for (int i = 0; i < 2; i++) {
            NFRequestBackground.getNfRequestBackground(documents, NFRequestBackground.MODE_FOREGROUND)
                    .submit(documents, new ArrayList<>(ids.subList(i, i + 1)));
            assertTrue(resultPage().contains("runtimeIdSuccess\">" + (i + 1) + "<"));
            // The count is still 1 after the second pass, so the second document's identical photo
            // was not uploaded again.
            assertEquals(1, sent("submitattachment"));
        }
        // Each submit first asked the server which attachments it lacks.
        assertEquals(2, sent("checkmissingattachments"));
        try (var stored = Files.list(server.resolve("store/attachments"))) {
            // The store holds exactly one file, of the photo's byte length.
            assertEquals(List.of(photo.length), stored.map(f -> (int) f.toFile().length()).toList());
        }
    }
}
