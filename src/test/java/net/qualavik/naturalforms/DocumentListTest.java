/*
 * Checks DocumentActivity's SwipeListView, whose items are Maps holding "documentName": the
 * empty-list image, name order and opening a row in FormActivity. It also creates a document
 * through the template chooser and name prompt, and renames and deletes from a row's back view.
 * laidOut is applied to the list so that row views exist and their buttons can be clicked.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fortysevendeg.swipelistview.SwipeListView;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.FormActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Document list, new document, open, rename, delete. */
public class DocumentListTest extends AppTest {

    /**
     * The list is laid out so that getChildAt returns row views; without layout it has no children
     * to click.
     */
    private static SwipeListView list(DocumentActivity activity) {
        return laidOut((SwipeListView) activity.findViewById(R.id.listview));
    }

    /**
     * String.valueOf turns a missing "documentName" into the text "null" rather than throwing.
     */
    private static String nameAt(ListView list, int position) {
        return String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get("documentName"));
    }

    @Test
    public void emptyListShowsTheNoDocumentsImage() {
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDocsDisplayLayout).getVisibility());
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void listsTheDocumentsAndOpensOneOnTap() throws Exception {
        NFXTemplate template = template("Inspection");
        document(template, "Beta");
        NFXDocument alpha = document(template, "Alpha");
        // The sort preference is set before the activity is built, so Alpha comes first although
        // it was created after Beta.
        SharedPreferenceManager.setPreference(R.string.preference_sort_by_name, true);

        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        SwipeListView list = list(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.noDocsDisplayLayout).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha", nameAt(list, 0));
        assertEquals("5", NFXDocument.queryForId(alpha.getDocumentId()).getValues().iterator().next().getValue());

        // Tapping row 0 opens that document in FormActivity, with its id as an int extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((int) alpha.getDocumentId(), open.getIntExtra("documentId", 0));
    }

    @Test
    public void newDocumentFromATemplate() throws Exception {
        NFXTemplate template = template("Survey");
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The new_form item shows a dialog listing the templates, one here.
        activity.optionsItemSelected(R.id.new_form);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView templates = chooser.findViewById(R.id.formlistview);
        assertEquals(1, templates.getAdapter().getCount());
        templates.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog namePrompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = namePrompt.findViewById(R.id.formname_edit);
        // For the first document from the Survey template the prompt proposes "Survey-1";
        // accepting it stores the document and opens FormActivity.
        assertEquals("Survey-1", name.getText().toString());
        namePrompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, NFXDocument.getDocumentList().size());
        assertEquals("Survey-1", NFXDocument.getDocumentName(NFXDocument.getDocumentList().get(0).getDocumentId()));
        assertEquals(FormActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void renameAndDeleteFromTheRowsBackView() throws Exception {
        NFXTemplate template = template("Audit");
        NFXDocument first = document(template, "First");
        document(template, "Second");
        SharedPreferenceManager.setPreference(R.string.preference_sort_by_name, true);
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        SwipeListView list = list(activity);

        // With name sort, "First" is row 0; its back view's rename button opens the name prompt.
        list.getChildAt(0).findViewById(R.id.back_rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.formname_edit)).setText("Renamed");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Renamed", NFXDocument.getDocumentName(first.getDocumentId()));

        // The list is fetched and laid out again after the rename reloads it. The renamed row's
        // position is looked up rather than assumed, so the delete hits that document whatever
        // order the reload gives.
        list = list(activity);
        int position = nameAt(list, 0).equals("Renamed") ? 0 : 1;
        // The back view's delete removes the document at once; no confirmation is clicked.
        list.getChildAt(position).findViewById(R.id.back_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NFXDocument.queryForId(first.getDocumentId()));
        assertEquals(1, NFXDocument.getDocumentList().size());
    }
}
