/*
 * Shows the stored documents in a swipe list, lets the user pick some, and deletes the picked ones
 * after a confirmation dialog. onCreate looks up the views, resets the selection state and starts
 * DocumentListTask, which reads the documents in the background and publishes one string map per
 * document into documentArrayList, the list the adapter draws from. Taps, the select controls and
 * checkCheckboxes mark rows through their "checked" value and collect ids in the static
 * documentDeleteIds, whose size decides whether the delete button looks and acts active.
 * deleteChecked deletes those ids from the database and from the list, skipping documents the
 * background request reports as in use.
 */
package net.qualavik.naturalforms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

public class DocumentsDeleteActivity extends NaturalFormsActivity {

    /**
     * Shared row list handed to the adapter; it is changed in place and never replaced. Each row
     * maps documentId, documentName, documentModifiedDate, review, submitted, documentRunTimeId
     * and checked, plus templateName and templateId when the template exists. Icon values are
     * drawable ids written as decimal strings, and "checked" switches between the
     * ic_checkbox_active and ic_checkbox_disabled ids.
     */
    private ArrayList<HashMap<String, String>> documentArrayList = new ArrayList<HashMap<String, String>>();
    private ArrayList<String> documentNames = new ArrayList<String>();

    /**
     * Ids picked for deletion. Being static, it is shared by every instance and outlives the
     * activity, so onCreate clears it. Its size drives the delete button state, and deleteChecked
     * removes each id it deletes.
     */
    private static ArrayList<String> documentDeleteIds = new ArrayList<String>();

    /**
     * Static like documentDeleteIds and filled alongside it; the sort handlers and the pro
     * select-all clear it.
     */
    private static ArrayList<String> documentIds = new ArrayList<String>();

    private SwipeListView documentListView = null;
    private SubmitReviewedListViewAdapter formInstanceListAdapter;

    /**
     * Set by deleteChecked when a picked document is reported as in use; the confirm handler then
     * keeps the screen open instead of finishing.
     */
    private boolean documentBeingSubmitted = false;

    private Button sortByDate;
    private Button sortByName;
    private Button deleteButton;
    private Button selectButton;
    private Button allButton;

    private Button selectAllButton;
    private RelativeLayout buttonsBar;

    private Button submittedButton;

    private Button cancelButton;

    /**
     * Read once in onCreate and compared case-insensitively with "true". onCreate and
     * deleteDocumentsSorting test them in the same order, so the button that gets a listener is
     * always the one that was looked up.
     */
    private String strInEnterprise;
    private String strInProMode;

    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getIntent();

            // Demo mode shows the plain title; otherwise the user name is appended in brackets, as
            // in "Title [name]".
            if (SharedPreferenceManager.getPreference(R.string.preference_demo)
                    .equals("true")) {

                setTitle(getResources().getString(
                        R.string.doclist_backbutton_title));
            } else {

                setTitle(getResources().getString(
                        R.string.doclist_backbutton_title)
                        + " ["
                        + SharedPreferenceManager
                                .getPreference(R.string.preference_username)
                        + "]");
            }

            // The layout must be set before any findViewById call below, or those lookups return
            // null.
            setContentView(R.layout.documents);
            LayoutInflater layoutInflater = LayoutInflater
                    .from(DocumentsDeleteActivity.this);
            layoutInflater.inflate(R.layout.select_buttons, null);

            // flags
            SharedPreferenceManager.setPreference(
                    R.string.preference_submitted_to_delete, false);
            SharedPreferenceManager.setPreference(
                    R.string.preference_all_to_delete, false);

            strInEnterprise = SharedPreferenceManager
                    .getPreference(R.string.preference_in_enterprise_mode);

            strInProMode = SharedPreferenceManager
                    .getPreference(R.string.preference_in_pro_mode);
            documentListView = (SwipeListView) findViewById(R.id.listview);
            sortByDate = (Button) findViewById(R.id.date_button);
            sortByName = (Button) findViewById(R.id.name_button);
            deleteButton = (Button) findViewById(R.id.delete_button);
            deleteButton.setVisibility(View.VISIBLE);
            cancelButton = (Button) findViewById(R.id.cancel_button);
            cancelButton.setVisibility(View.VISIBLE);
            buttonsBar = (RelativeLayout) findViewById(R.id.buttons);

            // menu
            if (strInEnterprise.equalsIgnoreCase("true")) {
                selectButton = (Button) findViewById(R.id.select_button);
                selectButton.setVisibility(View.VISIBLE);
            } else if (strInProMode.equalsIgnoreCase("true")) {
                selectAllButton = (Button) findViewById(R.id.select_all_button);

                selectAllButton.setVisibility(View.VISIBLE);
            }

            RelativeLayout advertisementIcon = ((RelativeLayout) this
                    .findViewById(R.id.upgradeAdIconLayout));

            advertisementIcon.setVisibility(View.GONE);
            // clear ArrayLists
            documentDeleteIds.clear();
            documentIds.clear();
            SharedPreferenceManager.setPreference(
                    R.string.preference_is_paused, false);
            // The adapter keeps this list reference, which is why every later change is made in
            // place and followed by notifyDataSetChanged.
            formInstanceListAdapter = new SubmitReviewedListViewAdapter(this,
                    documentArrayList, getApplicationContext());
            documentListView.setAdapter(formInstanceListAdapter);
            documentListView
                    .setSwipeListViewListener(new DeleteSwipeListViewListener());

            // Loading runs as an AsyncTask, so the list stays empty until onPostExecute publishes
            // the rows.
            DocumentsDeleteActivity.DocumentListTask docListTask = new DocumentsDeleteActivity.DocumentListTask();
            docListTask.execute();

            // The button starts in its inactive look; this filter pair marks "nothing picked"
            // everywhere in the class.
            deleteButton.getBackground().setColorFilter(
                    new LightingColorFilter(13458524, 11010048));
            deleteButton.setClickable(false);

            deleteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // In a bulk mode the ids are rebuilt from the rows whose "checked" equals the
                    // active id, so only rows still marked get deleted; in manual mode the ids
                    // gathered by the swipe listener are used as they are. The confirm dialog
                    // opens in both cases.
                    if (SharedPreferenceManager
                            .getBooleanPreference(R.string.preference_submitted_to_delete)
                            || SharedPreferenceManager
                                    .getBooleanPreference(R.string.preference_all_to_delete)) {
                        documentDeleteIds.clear();
                        Iterator documentIterator = documentArrayList
                                .iterator();
                        while (documentIterator.hasNext()) {

                            HashMap<String, String> documentRow = (HashMap<String, String>) documentIterator
                                    .next();
                            if (documentRow
                                    .get("checked")
                                    .equals(Integer
                                            .toString(R.drawable.ic_checkbox_active))) {
                                documentDeleteIds.add(documentRow
                                        .get("documentId"));
                            }
                        }
                    }
                    buildMultipleFormsDeletePopup();
                }
            });

            // Needs the sort, select and delete buttons looked up above, since it wires all of
            // them.
            deleteDocumentsSorting();

            cancelButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    finish();
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Tapping the front of a row toggles whether that row is picked for deletion.
     */
    public class DeleteSwipeListViewListener extends BaseSwipeListViewListener {

        @Override
        public void onClickFrontView(int position) {
            onClick(position);
        }

        /**
         * Toggles by the row's "checked" value. For a row with id "7" that is unchecked, "7" is
         * added to both id lists and the row turns active; a second tap removes one "7" from each
         * list and turns it back. The button state then follows the size of documentDeleteIds and
         * the adapter redraws.
         */
        public void onClick(int position) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("documentId",
                    documentArrayList.get(position).get("documentId"));

            if (documentArrayList
                    .get(position)
                    .get("checked")
                    .equals(Integer.toString(R.drawable.ic_checkbox_disabled))) {
                // get the document name
                documentNames.add(documentArrayList.get(position).get(
                        "documentName"));
                documentDeleteIds.add(documentArrayList.get(position).get(
                        "documentId"));
                documentIds.add(documentArrayList.get(position)
                        .get("documentId"));
                documentArrayList.get(position).put("checked",
                        Integer.toString(R.drawable.ic_checkbox_active));
            } else {
                documentDeleteIds.remove(documentArrayList.get(position).get(
                        "documentId"));
                documentIds.remove(documentArrayList.get(position).get(
                        "documentId"));
                documentArrayList.get(position).put("checked",
                        Integer.toString(R.drawable.ic_checkbox_disabled));
            }

            if (documentDeleteIds.size() > 0) {
                // set the color of the delete button to red
                deleteButton.getBackground().setColorFilter(
                        new LightingColorFilter(0xff0000, 11010048));
                deleteButton.setClickable(true);
            } else { // if no documents were checked
                deleteButton.getBackground().setColorFilter(
                        new LightingColorFilter(13458524, 11010048));
                deleteButton.setClickable(false);
            }
            formInstanceListAdapter.notifyDataSetChanged();
        }

        @Override
        public int onChangeSwipeMode(int position) {

            return 0;
        }
    }

    /**
     * Shows the message for the long duration, centred and shifted by 50 px horizontally and 100
     * px vertically.
     */
    protected void buildSortOrderToast(String textToDisplay) {
        Toast toast = Toast.makeText(this, textToDisplay, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 50, 100);

        toast.show();

    }

    /**
     * If the showing-dialog flag is set after the activity is recreated, the flag is cleared first
     * and the alert is rebuilt from the message saved under preference_alert_msg.
     */
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        if (SharedPreferenceManager
                .getBooleanPreference(R.string.preference_showing_dialog)) {
            SharedPreferenceManager.setPreference(
                    R.string.preference_showing_dialog, false);

            buildAlertMessagePopup(SharedPreferenceManager
                    .getPreference(R.string.preference_alert_msg));
        }
    }

    /**
     * Asks for confirmation before deleting the picked documents.
     */
    protected void buildMultipleFormsDeletePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        // Back and outside touches do not close it, so the user must pick Cancel or Delete.
        builder.setCancelable(false);

        builder.setMessage(getResources().getString(
                R.string.doclist_confirmdeletedocs_msg));

        // With no listener, Cancel just closes the dialog and keeps the current selection.
        builder.setNegativeButton(getResources().getString(
                R.string.action_cancel), null);

        builder.setPositiveButton(getResources().getString(
                R.string.action_delete), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // delete the checked documents
                deleteChecked();
                SharedPreferenceManager.setPreference(
                        R.string.preference_security_time_out_not_required,
                        true);
                // If every picked document was deleted the screen closes; if any was in use it
                // stays, and the redraw shows the list without the deleted rows.
                if (!documentBeingSubmitted) {
                    finish();
                } else {
                    formInstanceListAdapter.notifyDataSetChanged();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the live shared list, not a copy, so callers change the rows the adapter shows.
     */
    private synchronized ArrayList<HashMap<String, String>> getDocumentList() {
        return documentArrayList;
    }

    public void deleteDocumentsSorting() {

        // The button for the current order is disabled, so only the other order can be picked;
        // date order applies unless sort-by-name is set.
        if (SharedPreferenceManager
                .getBooleanPreference(R.string.preference_sort_by_name)) {

            sortByName.setEnabled(false);
            sortByDate.setEnabled(true);
        } else {

            sortByName.setEnabled(true);
            sortByDate.setEnabled(false);

        }

        sortByDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The order preferences are written before the task starts so the reload uses
                // them, and both bulk flags are cleared so deletion returns to manual picking.
                SharedPreferenceManager.setPreference(
                        R.string.preference_sort_by_date, true);
                SharedPreferenceManager.setPreference(
                        R.string.preference_sort_by_name, false);
                SharedPreferenceManager.setPreference(
                        R.string.preference_submitted_to_delete, false);

                SharedPreferenceManager.setPreference(
                        R.string.preference_all_to_delete, false);

                // do the sort
                DocumentsDeleteActivity.DocumentListTask docListTask = new DocumentsDeleteActivity.DocumentListTask();
                // execute() calls onPreExecute on this thread before returning, so the list is
                // already cleared here, and reloaded rows all come back unchecked.
                docListTask.execute();
                // uncheck the checkboxes
                if (getDocumentList().size() > 0
                        && getDocumentList() != null) {
                    uncheckCheckboxes(getDocumentList());
                }

                sortByDate.setEnabled(false);
                sortByName.setEnabled(true);
                // The selection is dropped along with the old rows, so the button goes back to
                // inactive and both id lists are emptied.
                deleteButton.getBackground().setColorFilter(
                        new LightingColorFilter(13458524, 11010048));
                deleteButton.setClickable(false);
                // clear lists
                documentDeleteIds.clear();
                documentIds.clear();

                buildSortOrderToast(getResources().getString(
                        R.string.doclist_sortbydate_msg));
            }
        });

        sortByName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SharedPreferenceManager.setPreference(
                        R.string.preference_sort_by_name, true);
                SharedPreferenceManager.setPreference(
                        R.string.preference_sort_by_date, false);
                SharedPreferenceManager.setPreference(
                        R.string.preference_submitted_to_delete, false);
                SharedPreferenceManager.setPreference(
                        R.string.preference_all_to_delete, false);

                // do the sort
                DocumentsDeleteActivity.DocumentListTask docListTask = new DocumentsDeleteActivity.DocumentListTask();
                docListTask.execute();
                // uncheck the checkboxes
                if (getDocumentList().size() > 0
                        && getDocumentList() != null) {
                    uncheckCheckboxes(getDocumentList());
                }
                formInstanceListAdapter.notifyDataSetChanged();

                sortByName.setEnabled(false);
                sortByDate.setEnabled(true);

                deleteButton.getBackground().setColorFilter(
                        new LightingColorFilter(13458524, 11010048));
                deleteButton.setClickable(false);
                // clear the lists
                documentDeleteIds.clear();
                documentIds.clear();

                buildSortOrderToast(getResources().getString(
                        R.string.doclist_sortbyname_msg));
            }
        });

        if (strInEnterprise.equalsIgnoreCase("true")) {
            // Opens a dialog offering two bulk choices: every document, or only submitted ones.
            selectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    LayoutInflater factory = LayoutInflater
                            .from(DocumentsDeleteActivity.this);
                    final View newView = factory.inflate(
                            R.layout.select_buttons,
                            (ViewGroup) findViewById(R.id.selectButtons));
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            DocumentsDeleteActivity.this, AlertDialog.THEME_HOLO_LIGHT);

                    final AlertDialog alertDialog = builder.setView(newView).create();
                    alertDialog.setTitle(getResources().getString(
                            R.string.doclist_select_contextmenu_title));
                    alertDialog.show();

                    // The buttons are looked up on the dialog after show(), once its content is in
                    // place.
                    allButton = (Button) alertDialog.findViewById(R.id.allButton);
                    submittedButton = (Button) alertDialog
                            .findViewById(R.id.submittedButton);

                    allButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // "All" mode: checkCheckboxes marks every row, then the dialog closes.
                            SharedPreferenceManager.setPreference(
                                    R.string.preference_submitted_to_delete,
                                    false);
                            SharedPreferenceManager.setPreference(
                                    R.string.preference_all_to_delete, true);
                            // clear the list
                            documentDeleteIds.clear();
                            checkCheckboxes(getDocumentList());
                            alertDialog.cancel();
                        }
                    });

                    submittedButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // "Submitted" mode: checkCheckboxes marks only rows whose submitted
                            // value is ic_sync_en and unmarks the rest.
                            SharedPreferenceManager.setPreference(
                                    R.string.preference_submitted_to_delete,
                                    true);
                            SharedPreferenceManager.setPreference(
                                    R.string.preference_all_to_delete, false);
                            // clear the list
                            documentDeleteIds.clear();
                            checkCheckboxes(getDocumentList());
                            alertDialog.cancel();
                        }
                    });
                }

            });
            // in pro
        } else if (strInProMode.equalsIgnoreCase("true")) {
            // Pro mode has one bulk choice that marks every row; the submitted flag stays false
            // here.
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    SharedPreferenceManager.setPreference(
                            R.string.preference_all_to_delete, true);
                    // clear the (documentIds) master document list
                    documentIds.clear();
                    checkCheckboxes(getDocumentList());
                }

            });
        }
    }

    /**
     * Takes the list to work on as a parameter, which in this class is always the shared list from
     * getDocumentList.
     */
    public void uncheckCheckboxes(ArrayList<HashMap<String, String>> documentArrayList) {
        HashMap<String, String> aResource = null;

        // uncheck any documents selected
        try {
            for (int i = 0; i < documentArrayList.size(); i++) {

                if (documentArrayList != null && documentArrayList.size() > 0
                        && documentArrayList.get(i) != null) {

                    aResource = new HashMap<String, String>();
                    aResource.clear();
                    documentDeleteIds.clear();
                    documentArrayList.clear();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Whatever happened above, the button ends inactive and the adapter redraws.
        deleteButton.getBackground().setColorFilter(
                new LightingColorFilter(13458524, 11010048));
        deleteButton.setClickable(false);

        formInstanceListAdapter.notifyDataSetChanged();
    }

    /**
     * Marks rows for the bulk mode stored in preferences and rebuilds documentDeleteIds from them.
     * In all mode every row is marked; otherwise a row is marked only if its submitted value is
     * ic_sync_en. For three rows with only the second submitted, submitted mode marks one row and
     * the button turns active.
     */
    public void checkCheckboxes(ArrayList<HashMap<String, String>> documentArrayList) {

        // clear the (documentDeleteIds - doc list) list
        documentDeleteIds.clear();
        for (HashMap<String, String> item : documentArrayList) {

            HashMap<String, String> map = new HashMap<String, String>();

            map.put("documentId", item.get("documentId"));

            if (SharedPreferenceManager
                    .getBooleanPreference(R.string.preference_all_to_delete)) {

                item.put("checked",
                        Integer.toString(R.drawable.ic_checkbox_active));
                documentDeleteIds.add(item.get("documentId"));
                // add to the deleteIds list
                documentIds.add(item.get("documentId"));

            } else {

                // doInBackground writes ic_sync_en only when the document has a non-empty runtime
                // id and a submitted date.
                if ((item.get("submitted")).equals(Integer
                        .toString(R.drawable.ic_sync_en))) {

                    item.put("checked",
                            Integer.toString(R.drawable.ic_checkbox_active));
                    documentDeleteIds.add(item.get("documentId"));
                    // add to the deleteIds list
                    documentIds.add(item.get("documentId"));

                } else {
                    // disable the checkbox
                    item.put("checked",
                            Integer.toString(R.drawable.ic_checkbox_disabled));
                }
            }
        }
        // The same rule as the swipe listener: at least one id means red and clickable, none means
        // inactive.
        if (documentDeleteIds.size() > 0) {
            // set the color of the delete button to red
            deleteButton.getBackground().setColorFilter(
                    new LightingColorFilter(0xff0000, 11010048));
            deleteButton.setClickable(true);
        } else { // if no documents were checked
            deleteButton.getBackground().setColorFilter(
                    new LightingColorFilter(13458524, 11010048));
            deleteButton.setClickable(false);
        }
        formInstanceListAdapter.notifyDataSetChanged();
    }

    /**
     * The static id list can still hold ids when the activity comes back, so the button state is
     * set from its size again.
     */
    public void onResume() {
        super.onResume();

        if (documentDeleteIds.size() > 0) {
            // set the color of the delete button to red
            deleteButton.getBackground().setColorFilter(
                    new LightingColorFilter(0xff0000, 11010048));
            deleteButton.setClickable(true);
        } else { // if no documents were checked
            deleteButton.getBackground().setColorFilter(
                    new LightingColorFilter(13458524, 11010048));
            deleteButton.setClickable(false);
        }
    }

    /**
     * Deletes the picked documents one by one, skipping any that the background request reports as
     * in use.
     */
    protected void deleteChecked() {

        // Reset first so the flag reflects only this run when the dialog handler reads it.
        documentBeingSubmitted = false;
        try {
            // The loop walks this fetched list, so removing ids from documentDeleteIds inside it
            // does not disturb the iteration.
            List<NFXDocument> documentList = NFXDocument
                    .getSortedDocumentList(documentDeleteIds);

            for (NFXDocument document : documentList) {

                boolean documentIsNotBeingSent = true;

                // When no background request object is returned, no check is made and the document
                // is deleted.
                NFRequestBackground nfRequestBackground = NFRequestBackground
                        .getNfRequestBackground(null, "background");

                if (nfRequestBackground != null) {
                    documentIsNotBeingSent = nfRequestBackground
                            .checkOpenDocument(document.getDocumentId());
                }

                // A false result keeps the document and its id, sets documentBeingSubmitted and
                // shows the in-use alert, once for each such document.
                if (!documentIsNotBeingSent) {

                    documentBeingSubmitted = true;
                    buildAlertMessagePopup(getResources().getString(
                            R.string.documents_being_submitted));
                    // doc is being submitted
                } else {

                    // Ids are compared as strings because the rows hold the toString form written
                    // by DocumentListTask.
                    documentDeleteIds.remove(document.getDocumentId().toString());
                    // Rows are removed through the iterator so the list can change while it is
                    // walked without a ConcurrentModificationException.
                    Iterator<HashMap<String, String>> iDocuments = documentArrayList
                            .iterator();
                    while (iDocuments.hasNext()) {
                        if (document.getDocumentId().toString()
                                .equals(iDocuments.next().get("documentId"))) {
                            iDocuments.remove();
                        }
                    }

                    NFXDocument.deleteDocument(document.getDocumentId());

                    if (nfRequestBackground != null) {
                        nfRequestBackground.checkOpenDocument(null);
                    }
                }
            }
        } catch (SQLException e) {

            e.printStackTrace();
        }
    }

    // ==================Task to query the database
    // ===========================
    private class DocumentListTask extends AsyncTask<Void, Void, Void> {

        /**
         * Rows are built in this private buffer off the UI thread, so the shared list is only
         * touched on the UI thread.
         */
        private ArrayList<HashMap<String, String>> documentTempList = new ArrayList<HashMap<String, String>>();

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread and empties the visible list at once, so no old rows are shown
            // during the load.
            documentArrayList.clear();
            formInstanceListAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                documentTempList.clear();

                List<NFXDocument> documentList = NFXDocument
                        .getDocumentList();

                for (NFXDocument aDocument : documentList) {

                    // Each listed document is read again by id, and its template is looked up for
                    // the name.
                    NFXDocument document = NFXDocument
                            .queryForId(aDocument.getDocumentId());
                    HashMap<String, String> documentRow = new HashMap<String, String>();

                    NFXTemplate template = NFXTemplate
                            .queryForId(document.getTemplateId());

                    // When the template is missing, the row has no templateName or templateId key
                    // and reads of them give null.
                    if (template != null) {
                        documentRow.put("templateName", template.getName());
                        documentRow.put("templateId", document.getTemplateId()
                                .toString());

                    }

                    documentRow.put("documentName", document.getName());
                    documentRow.put("documentId", document.getDocumentId()
                            .toString());
                    documentRow.put("documentName", document.getName());
                    documentRow.put("documentModifiedDate", document
                            .getModifiedDate().toString());

                    if (document.isClosed()) { // document is closed

                        documentRow.put("review",
                                Integer.toString(R.drawable.ic_review_en));
                    } else {

                        documentRow.put("review",
                                Integer.toString(R.drawable.ic_review_dis));
                    }

                    // A row counts as submitted only with both a non-empty runtime id and a
                    // submitted date; a document with a runtime id but no submitted date gets
                    // ic_sync_dis.
                    if (((document.getRuntimeId() != null) && (document
                            .getRuntimeId().length() != 0))
                            && (document.getSubmittedDate() != null)) { // document
                                                                        // was
                                                                        // submitted

                        documentRow.put("submitted",
                                Integer.toString(R.drawable.ic_sync_en)); // sync
                                                                          // icon
                    } else {
                        documentRow.put("submitted",
                                Integer.toString(R.drawable.ic_sync_dis)); // sync
                                                                           // icon
                    }

                    documentRow.put("documentRunTimeId",
                            document.getRuntimeId());

                    // Every row starts unchecked, so a reload drops earlier marks; this is why the
                    // sort handlers also clear the id lists.
                    documentRow.put("checked", Integer.toString(R.drawable.ic_checkbox_disabled));

                    documentTempList.add(documentRow);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread; the buttons bar is shown once the load has finished.
            getDocumentList().addAll(documentTempList);
            buttonsBar.setVisibility(View.VISIBLE);

            // Clearing before the second addAll leaves the list holding exactly the loaded rows,
            // each once.
            documentArrayList.clear();
            documentArrayList.addAll(documentTempList);
            formInstanceListAdapter.notifyDataSetChanged();

        }
    }
}
