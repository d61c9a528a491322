/*
 * Builds documents through the AppTest helpers and drives the shared screens: the name-sort button
 * and the search query on DocumentActivity, and multi-delete in DocumentsDeleteActivity after
 * confirmation. It also checks that submit lists only closed documents for review and that change
 * password reports mismatched new entries. Sign-out is checked to clear the login state, and
 * turning Work offline on in settings makes FormActivity's share show the forced-offline alert.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Map;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.DocumentReviewListActivity;
import net.qualavik.naturalforms.ui.DocumentsDeleteActivity;
import net.qualavik.naturalforms.ui.FormActivity;
import net.qualavik.naturalforms.ui.MainActivity;
import net.qualavik.naturalforms.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Search and sort, delete several, review list, settings, and the menu items every screen shares. */
public class DocumentScreensTest extends AppTest {

    /**
     * Joins each row's "documentName" with a space and trims the last one, so rows Alpha, Bravo,
     * Charlie give "Alpha Bravo Charlie" and an empty list gives "".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("documentName")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void sortAndSearch() throws Exception {
        NFXTemplate template = template("Audit");
        document(template, "Bravo");
        document(template, "Charlie");
        document(template, "Alpha");
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        ListView list = activity.findViewById(R.id.listview);

        // The name button switches to name order, stores the preference as true and shows a toast.
        activity.findViewById(R.id.name_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alpha Bravo Charlie", names(list));
        assertTrue(SharedPreferenceManager.getBooleanPreference(R.string.preference_sort_by_name));
        assertEquals(activity.getString(R.string.doclist_sortbyname_msg), ShadowToast.getTextOfLatestToast());

        // Called directly, as the search view would call it: "ar" occurs only in "Charlie", not in
        // "Alpha" or "Bravo".
        activity.onQueryTextChange("ar");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Charlie", names(list));
        // An empty query lists all three documents again.
        activity.onQueryTextChange("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void deleteSeveral() throws Exception {
        NFXTemplate template = template("Audit");
        document(template, "One");
        document(template, "Two");
        NFXDocument keep = document(template, "Keep");
        SharedPreferenceManager.setPreference(R.string.preference_sort_by_name, true);
        DocumentActivity documents = Robolectric.setupActivity(DocumentActivity.class);
        documents.findViewById(R.id.edit_button).performClick();
        Intent edit = shadowOf(documents).getNextStartedActivity();
        assertEquals(DocumentsDeleteActivity.class.getName(), edit.getComponent().getClassName());

        // The delete screen is built from the intent the edit button started.
        DocumentsDeleteActivity delete = Robolectric.buildActivity(DocumentsDeleteActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = laidOut((ListView) delete.findViewById(R.id.listview));
        // In name order the rows are Keep, One, Two, so clicking positions 1 and 2 selects One and
        // Two.
        assertEquals("Keep One Two", names(list));
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(2), 2, 2);
        delete.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        java.util.List<NFXDocument> left = NFXDocument.getDocumentList();
        assertEquals(1, left.size());
        assertEquals(keep.getDocumentId(), left.get(0).getDocumentId());
        assertTrue(delete.isFinishing());
    }

    @Test
    public void submitOpensTheReviewListOfClosedDocuments() throws Exception {
        NFXTemplate template = template("Audit");
        NFXDocument closed = document(template, "Closed one");
        // Only documents marked closed appear in the review list, so "Still open" must be left
        // out.
        NFXDocument.updateClosed(NFXDocument.queryForId(closed.getDocumentId()));
        document(template, "Still open");
        DocumentActivity documents = Robolectric.setupActivity(DocumentActivity.class);

        documents.optionsItemSelected(R.id.submit);
        Intent review = shadowOf(documents).getNextStartedActivity();
        assertEquals(DocumentReviewListActivity.class.getName(), review.getComponent().getClassName());
        DocumentReviewListActivity reviewList = Robolectric.buildActivity(DocumentReviewListActivity.class, review).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = reviewList.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Closed one", ((Map<?, ?>) list.getAdapter().getItem(0)).get("documentName"));
    }

    @Test
    public void changePasswordChecksTheRepeatAndSignOutLeaves() {
        // The stored password matches the first entry typed below, so the alert comes from the two
        // differing new entries.
        NaturalFormsApplication.setPassword("secret");
        DocumentActivity documents = Robolectric.setupActivity(DocumentActivity.class);

        documents.optionsItemSelected(R.id.change_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout inputs = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) inputs.getChildAt(0)).setText("secret");
        ((EditText) inputs.getChildAt(1)).setText("new-one");
        ((EditText) inputs.getChildAt(2)).setText("new-two");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(documents.getString(R.string.change_password_mismatch_msg), shadowOf(message).getMessage().toString());

        // Sign-out clears the logged-in flag and the stored password, starts MainActivity and
        // finishes the document list.
        documents.optionsItemSelected(R.id.sign_out);
        assertFalse(NaturalFormsApplication.getIsUserLoggedIn());
        assertNull(NaturalFormsApplication.getPassword());
        assertEquals(MainActivity.class.getName(), shadowOf(documents).getNextStartedActivity().getComponent().getClassName());
        assertTrue(documents.isFinishing());
    }

    @Test
    public void settingsTurnOfflineOnAndTheFormRefusesToShare() throws Exception {
        NFXDocument document = document(template("Audit"), "Visit");
        DocumentActivity documents = Robolectric.setupActivity(DocumentActivity.class);
        // The settings item is clicked through the activity's shadow menu, which opens
        // SettingsActivity.
        shadowOf(documents).clickMenuItem(R.id.settings);
        Intent opened = shadowOf(documents).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // The preference list is laid out so getChildAt(0) returns a row to click.
        ListView list = laidOut(settings.getListView());
        list.performItemClick(list.getChildAt(0), 0, 0); // Work offline
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the choice dialog turns Work offline on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // On
        shadowOf(Looper.getMainLooper()).idle();

        // FormActivity reads the template id as a long, the document id as an int and the document
        // name.
        Intent open = new Intent().putExtra(FormActivity.TEMPLATE_ID, (long) document.getTemplateId())
                .putExtra(FormActivity.DOCUMENT_ID, (int) document.getDocumentId()).putExtra(FormActivity.DOCUMENT_NAME, "Visit");
        FormActivity form = Robolectric.buildActivity(FormActivity.class, open).setup().get();
        // With Work offline on, share shows the forced-offline alert instead of sending the
        // document.
        shadowOf(form).clickMenuItem(R.id.share);
        assertEquals(form.getString(R.string.server_forcedoffline_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
