/*
 * Shows the user's closed documents as a checkable swipe list, reviews them, and submits the
 * checked ones to the server. A background DocumentListTask reads the documents from the database
 * and turns each into a map of strings. It then publishes them into documentList, the list the
 * adapter reads. Tapping a row flips its "checked" flag and refreshes the options menu, which
 * rebuilds documentIds and shows Submit only when something is checked. Submit goes through a
 * login dialog and then submitChecked, which hands the document IDs to the foreground
 * NFRequestBackground. The lifecycle callbacks cancel the load task and restart it.
 */
package net.qualavik.naturalforms.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.NetworkUtil;

public class DocumentReviewListActivity extends NaturalFormsActivity{

	private SwipeListView documentListView = null;
	private SubmitReviewedListViewAdapter documentListAdapter = null;
	
	/**
	 * Holds this activity so that NFRequestBackground can be looked up for it in onDestroy and
	 * submitChecked.
	 */
	private Activity webViewActivity = null;
	
	private Button  sortByDate;
	private Button  sortByName;
	private Button  editButton;
	private RelativeLayout  buttonsBar;	
	
    /**
     * IDs of the checked documents, as strings; onCreateOptionsMenu rebuilds it from the rows'
     * "checked" flags.
     */
    private ArrayList<String> documentIds = new ArrayList<String>();

    /**
     * Only the load started in onCreate or onResume is kept here, so the lifecycle cancellation
     * reaches that task and not the ones started by the sort buttons.
     */
    private AsyncTask mListTask;

    /**
     * The adapter reads this list directly, so changing it and then calling notifyDataSetChanged
     * redraws the rows. Each map's "checked" value is a drawable resource ID written as a string.
     */
    private ArrayList<HashMap<String, String>> documentList = new ArrayList<HashMap<String, String>>();

	public void onCreate(final Bundle savedInstanceState)
	{
		try 
		{
			super.onCreate(savedInstanceState);
			
			webViewActivity = this;
			
			// Only a fresh start clears the paused flag; a recreated activity keeps the stored
			// value.
			if (savedInstanceState == null) {
				SharedPreferenceManager.setPreference(R.string.preference_is_paused, false);
			}
			
			setTitle(getResources().getString(R.string.doclist_backbutton_title) + " [" + 
					SharedPreferenceManager.getPreference(R.string.preference_username) + "]");
			
			setContentView(R.layout.documents);		
	
		    sortByDate = (Button) findViewById(R.id.date_button);
		    sortByName = (Button) findViewById(R.id.name_button);		    
			editButton = (Button) findViewById(R.id.edit_button);
			editButton.setVisibility(View.GONE);

		    buttonsBar = (RelativeLayout) findViewById(R.id.buttons);
		    buttonsBar.setVisibility(View.VISIBLE);
			
			RelativeLayout upgradeAdIconLayout = (RelativeLayout) findViewById(R.id.upgradeAdIconLayout);
			upgradeAdIconLayout.setVisibility(View.INVISIBLE);
			
			// Status of the sortby buttons
	        if (SharedPreferenceManager.getBooleanPreference(R.string.preference_sort_by_name)) {
	        	sortByName.setEnabled(false);
	        	sortByDate.setEnabled(true);
	        }else{
	        	sortByName.setEnabled(true);
	            sortByDate.setEnabled(false);
	        }
	        
	        sortByDate.setOnClickListener(new View.OnClickListener() { 
	        	public void onClick(View v) {		        		
	        		// The choice is stored before the reload starts, so the new task runs with the
	        		// new preference.
	        		SharedPreferenceManager.setPreference(R.string.preference_sort_by_name, false);
	        		 
	        		new DocumentListTask().execute();

	        		if ((getDocumentList().size() > 0) && (getDocumentList() != null))
	        		{
	        			uncheckCheckboxes(getDocumentList());
	        		}
	        		
	        		sortByDate.setEnabled(false);
	        		sortByName.setEnabled(true);
	        		// Earlier selections are dropped because every reloaded row comes back checked
	        		// by default.
	        		documentIds.clear();
				    
	        		buildSortOrderToast(getResources().getString(R.string.doclist_sortbydate_msg));
	        	}
			});
			
			sortByName.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {		        		
					SharedPreferenceManager.setPreference(R.string.preference_sort_by_name, true);
					 
					new DocumentListTask().execute();

	        		if ((getDocumentList().size() > 0) && (getDocumentList() != null))
	        		{
	        			uncheckCheckboxes(getDocumentList());
	        		}
				    
	        		sortByName.setEnabled(false);
				    sortByDate.setEnabled(true);
				    documentIds.clear();
				    
				    buildSortOrderToast(getResources().getString(R.string.doclist_sortbyname_msg));
					}
			});	
			documentListView = (SwipeListView) findViewById(R.id.listview);

			
			// The adapter gets documentList itself, not a copy, and that is why later clear/addAll
			// calls show up on screen.
			documentListAdapter = new SubmitReviewedListViewAdapter(this, documentList, getApplicationContext());
		    
	        documentListView.setAdapter(documentListAdapter);
	        documentListView.setSwipeListViewListener(new ReviewSwipeListViewListener());
 
	        // Load the list
			mListTask = new DocumentListTask().execute();

		} 
		catch (Exception e) 
		{	
			e.printStackTrace();
		} 
	}
	
	protected void buildSortOrderToast(String pMessage) {
		Toast sortbytoast = Toast.makeText(DocumentReviewListActivity.this, pMessage, Toast.LENGTH_LONG);  
		sortbytoast.setGravity(Gravity.CENTER, 50, 100);
		sortbytoast.show();  
	}
    
	/**
	 * Empties the given list and the activity's list, then redraws so the list view shows no rows.
	 */
	public void uncheckCheckboxes(ArrayList<HashMap<String, String>> documentList) {
		try
		{
			for (int ii = 0; ii < documentList.size(); ii++)
			{
				HashMap<String, String> uncheckedDocumentList = new HashMap<String, String>();
				uncheckedDocumentList.clear();
				
				documentList.clear();
				getDocumentList().clear();
			}
		}catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		documentListAdapter.notifyDataSetChanged();

	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		    
	    // The flag is cleared before the popup is built, so a remembered alert is shown once and
	    // not again on the next restore.
	    if (SharedPreferenceManager.getBooleanPreference(R.string.preference_showing_dialog)) {
	    	SharedPreferenceManager.setPreference(R.string.preference_showing_dialog, false);		// dialog has been restored, not looking to restore any other dialog
	    	buildAlertMessagePopup(SharedPreferenceManager.getPreference(R.string.preference_alert_msg));	// display remembered dialog		
	    }
	}

	/**
	 * Returns the same list the adapter uses; access through it is synchronized on the activity.
	 */
	private synchronized ArrayList<HashMap<String, String>> getDocumentList() {
		return documentList;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// A cancelled AsyncTask skips onPostExecute, so the list stays empty until onResume starts
		// a new load.
		if (mListTask != null) {
			if (mListTask.getStatus() == AsyncTask.Status.RUNNING) {
				mListTask.cancel(true);
			}
		}	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// A load is started again only when the stored task was cancelled; a task that finished is
		// not rerun.
		if (mListTask != null && mListTask.isCancelled()) {
			mListTask = new DocumentListTask().execute();
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		if (mListTask != null) {
			if (mListTask.getStatus() == AsyncTask.Status.RUNNING) {
				mListTask.cancel(true);
			}
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mListTask != null) {
			if (mListTask.getStatus() == AsyncTask.Status.RUNNING) {
				mListTask.cancel(true);
			}
		}
		
		// Restarts the "background" request handler for this activity, if one exists, as the
		// screen goes away.
		NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity, "background");
		if (nfRequestBackground != null) {
			nfRequestBackground.restartBackground();
		}			
	}	
	
	/**
	 * Maps a tap on a row's front view to a toggle of that row's check state.
	 */
	public class ReviewSwipeListViewListener extends BaseSwipeListViewListener {
		@Override
		public void onClickFrontView(int position) {
			onClick(position);
		}
		
		@Override
		public int onChangeSwipeMode(int position) {
			// Returns 0 for every row, whatever the position.
			return 0;
		}
		
		/**
		 * If the row's "checked" value equals the disabled-checkbox drawable ID, the ID is added
		 * and the flag set to active. Otherwise the ID is removed and the flag set back to
		 * disabled. For example, tapping an unchecked row with documentId "7" adds "7" to
		 * documentIds.
		 */
		public void onClick(int position) {
    		
    		HashMap<String, String> documents = new HashMap<String, String>();
    		documents.put("documentId", documentList.get(position).get("documentId"));
    		String documentIsChecked = documentList.get(position).get("checked");
    		if (documentList.get(position).get("checked").equals(Integer.toString(R.drawable.ic_checkbox_disabled)))
    		{
    			documentIds.add(documentList.get(position).get("documentId"));
    			documentList.get(position).put("checked", Integer.toString(R.drawable.ic_checkbox_active));
    		}else{
    			
    			documentIds.remove(documentList.get(position).get("documentId"));
    			documentList.get(position).put("checked", Integer.toString(R.drawable.ic_checkbox_disabled));
    		}

    		
    		documentListAdapter.notifyDataSetChanged();

	 		// Enable/disable submit button
	 		invalidateOptionsMenu();
    	}
	}
	

	protected void submitChecked(String userName, String password) {
		
		// Adds the ID of every row whose flag is the active-checkbox drawable to documentIds
		// before submitting.
		for(HashMap<String, String> h : documentList)
		{
			if (h.get("checked").equals(Integer.toString(R.drawable.ic_checkbox_active))) {
				documentIds.add(h.get("documentId"));
			}
		}		

		if (!NetworkUtil.isOnline(getApplicationContext())) {
			showNetworkError();
		}else{
			try{
				// Loads the document records for those IDs, then collects their integer IDs in the
				// order returned, for the submit call.
				List<NFXDocument> documents = NFXDocument.getSortedDocumentList(documentIds);
				 ArrayList<Integer> documentIdList = new ArrayList<Integer>();
				 for (NFXDocument document : documents)
				 {
					 documentIdList.add(document.getDocumentId());
				 }

				NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity, "foreground");
				nfRequestBackground.submit(thisActivity, documentIdList);
				
				progressDialogMessage = getResources().getString(R.string.server_submittingdocs_msg);

				// The progress dialog opens only after submit has been called; a database failure
				// shows a toast instead.
				showProgressDialog(progressDialogMessage);
			}catch (SQLException e) {
				e.printStackTrace();
				Toast.makeText(DocumentReviewListActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.review_list_menu, menu);
	    
	 	// documentIds is rebuilt from scratch on each menu build, so it follows the current check
	 	// flags and not earlier taps.
	 	documentIds.clear();
	 	
	 	for(HashMap<String, String> h : documentList)
	 	{
	 		if (h.get("checked").equals(Integer.toString(R.drawable.ic_checkbox_active))) {
	 			
	 			documentIds.add(h.get("documentId"));
	 		}
	 	}
	 		
	 	// Submit checked documents
	 	MenuItem submitFormsMenuItem = menu.findItem(R.id.submit_checked);
	 	// With zero checked rows the Submit item is hidden; with one or more it is shown.
	 	if ((documentIds.size() == 0))
	 	{
	 		submitFormsMenuItem.setVisible(false);
	 	}else{
	 		submitFormsMenuItem.setVisible(true);
	 	}

	    return true;
	}
	
	@Override
	public void optionsItemSelected(int pMenuOptionId) {
		switch (pMenuOptionId) {
		case R.id.submit_checked:		
			// Checks for a network connection before asking for credentials, so the login popup
			// never opens while offline.
			if (!NetworkUtil.isOnline(getApplicationContext())) {
				showNetworkError();
			}else{
				new LoginDialog(thisActivity).buildLoginPopup(LoginDialog.SUBMIT_MULTI_MODE);
			}
			break;
		case R.id.cancel:		
			// Stores a flag saying no security timeout is needed, then closes the screen.
			SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
			finish();
			break;
		default:
			super.optionsItemSelected(pMenuOptionId);
	    }
	}		

			
    /**
     * Runs in three phases. onPreExecute empties the visible list on the UI thread. doInBackground
     * fills a private temporary list off the UI thread without touching documentList.
     * onPostExecute puts the result into the shared list.
     */
    private class DocumentListTask extends AsyncTask<Void, Void, Void>
    {
    	private ArrayList<HashMap<String, String>> documentTempList = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			documentList.clear();
			documentListAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				
		        documentTempList.clear();
		        
				for (NFXDocument nfDocument : NFXDocument.getClosedDocumentList()) 
				{
			        // Each closed document is fetched again by its ID, and the full record is used
			        // for its fields and its template lookup.
			        NFXDocument documentLazy = NFXDocument.queryForId(nfDocument.getDocumentId());
					HashMap<String, String> document = new HashMap<String, String>();

			        NFXTemplate template = NFXTemplate.queryForId(documentLazy.getTemplateId());
			        // Template name and ID are set only when the template still exists; otherwise
			        // those keys are left out of the map.
			        if (template != null)
			        {
			        	document.put("templateName", template.getName());
						document.put("templateId", Long.toString(documentLazy.getTemplateId()));		        	

			        }
			        document.put("documentName", documentLazy.getName());
			        document.put("documentId", Integer.toString(documentLazy.getDocumentId()));
			        document.put("documentName", documentLazy.getName());
			        document.put("documentModifiedDate", documentLazy.getModifiedDate().toString());
			 		document.put("review", Integer.toString(R.drawable.ic_review_en));
			 		// Shows the enabled sync icon only when the runtime ID is non-null, non-empty
			 		// and a submitted date exists. For example, a runtime ID with no submitted
			 		// date gets the disabled icon.
			 		if (documentLazy.getRuntimeId() != null && documentLazy.getRuntimeId().length() != 0 && documentLazy.getSubmittedDate() != null)
			 		{
						document.put("submitted", Integer.toString(R.drawable.ic_sync_en));
			 		}else{
						document.put("submitted", Integer.toString(R.drawable.ic_sync_dis));
			 		}
					document.put("documentRunTimeId", documentLazy.getRuntimeId());
			 		
			 		// Set checked box for all true as all documents will be selected by default (only closed)
			 		document.put("checked", Integer.toString(R.drawable.ic_checkbox_active));

			        documentTempList.add(document);
				}

				// invalidateOptionsMenu must run on the UI thread, which is why it is posted from
				// the background thread.
				runOnUiThread(new Runnable() {
		   		     public void run() {
				 		// Enable/disable submit button
				 		invalidateOptionsMenu();
		   		     }
		   		});				
				
			} catch (SQLException e) {
				e.printStackTrace();				
				// The message is copied into a final local so the UI-thread Runnable can show it.
				// Rows built before the failure are still published in onPostExecute.
				final String errorMessage = e.getLocalizedMessage();
				runOnUiThread(new Runnable() {
		   		     public void run() {
		   		    	 Toast.makeText(DocumentReviewListActivity.this, errorMessage, Toast.LENGTH_LONG).show();
		   		     }
		   		});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			 
			getDocumentList().addAll(documentTempList);
			
	        // Makes sure the sort buttons bar is visible once a load has finished.
	        buttonsBar.setVisibility(View.VISIBLE);

			 // Clearing and refilling leaves documentList holding exactly the rows built in the
			 // background before the adapter redraws.
			 documentList.clear();
			 documentList.addAll(documentTempList);
			 documentListAdapter.notifyDataSetChanged();
		}
    }
 }
