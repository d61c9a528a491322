/*
 * Shows the user's saved documents in a swipeable list and launches FormActivity to open or create
 * one. It also hosts the side dialogs: get-started prompts, personalization, logo cropping, submit
 * logs, the enterprise upgrade login and resync reminders. DocumentListTask reads NFXDocument rows
 * off the UI thread into string maps. Its onPostExecute copies them into documentArrayList, which
 * the list adapter shows, and into documentOriginalList, which search refills from before each
 * filter. FormListTask fills the static formList that the New Form dialog lists. State passes
 * between dialogs and lifecycle callbacks through SharedPreferenceManager flags such as
 * popup_open, help_guide_display and the get_started_* keys. Every way of opening a document first
 * asks NFRequestBackground.checkOpenDocument whether the document may be opened.
 */
package net.qualavik.naturalforms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXLog;
import net.qualavik.naturalforms.database.NFXPersonalization;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXTemplateCounter;
import net.qualavik.naturalforms.database.NFXUser;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmitResponseHtml;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.ImageUtil;
import net.qualavik.naturalforms.util.NetworkUtil;

/**
 * The activity is its own SearchView query and close listener, so typing in the action-bar search
 * drives onQueryTextChange, onQueryTextSubmit and onClose below, which filter the document list
 * through the adapter.
 */
public class DocumentActivity extends NaturalFormsActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener{
	
	/**
	 * These four are static, so they keep pointing at the last instance's list views and adapters
	 * until another onCreate or buildNewFormPopup reassigns them.
	 */
	private static SwipeListView documentListView;
	private static ListViewAdapter formInstanceListAdapter;
	private static FormListAdapter formListAdapter; 
	private static ListView formListView;
	/**
	 * The rows the swipe adapter displays; search narrows it through the adapter's filter, and
	 * onQueryTextChange refills it from documentOriginalList before each new query.
	 */
	private ArrayList<HashMap<String, String>> documentArrayList = new ArrayList<HashMap<String, String>>();
	/**
	 * Unfiltered snapshot of the last loaded rows, holding the same map objects as
	 * documentArrayList right after a reload; deleteDocument removes the same position from both
	 * lists.
	 */
	private ArrayList<HashMap<String, String>> documentOriginalList = new ArrayList<HashMap<String, String>>();
	/**
	 * Template rows for the New Form dialog, each map holding templateName, templateId and
	 * templateCreationDate as strings; FormListTask replaces its contents only on the UI thread in
	 * onPostExecute.
	 */
	private static ArrayList<HashMap<String, String>> formList = new ArrayList<HashMap<String, String>>();

	/**
	 * Rows currently shown in the log dialog; each filter change re-queries it with logType and
	 * logLevel, and item clicks index into it by position.
	 */
	private List<NFXLog> logList;
	private LogAdapter logAdapter;
	private ListView logView;

	/**
	 * Extra key used both for the document id this activity may receive on launch and for the id
	 * it passes to FormActivity.
	 */
	public static final String DOCUMENT_ID = "documentId";
	/**
	 * Set when a template is tapped in the New Form dialog and read later by the name dialog's
	 * Done handler to create the document.
	 */
	private static NFXTemplate selectedTemplate;
	private static String selectedTemplateName;
	private static String selectedDocumentName;
	/**
	 * Shared by two paths: the New Form click stores the template's next counter value here, and
	 * DocumentListTask overwrites it with the number of documents loaded.
	 */
	private static int count;
	private Button sortByDate;
	private Button sortByName;
	private Button editButton;
	private RelativeLayout buttonsBar;
	private RelativeLayout noDocsDisplay;
	private ImageView nodocsdisplayImage;
	private RelativeLayout upgradeAdIconLayout;
	private ImageView upgradeAdIcon;
	private ImageView upgradeAdClose;
	/**
	 * Layout of the document-name dialog; kept in a field so the keyboard can be hidden against
	 * its window token from several listeners.
	 */
	private static View textEntryView;
	private AlertDialog newFormInputDialogue;
	/**
	 * Last query given to showResults; a non-empty value makes onPrepareOptionsMenu reload the
	 * document list.
	 */
	private static String searchQueryString;
	private static Date resyncReminder;
	/**
	 * True from the moment the name dialog is built until Cancel or Done is pressed;
	 * onSaveInstanceState copies it into a preference.
	 */
	private boolean newFormInputPopUpCalled = false;
	private View loginToEnterpriseView;
	private SearchView searchView;

	/**
	 * Outer-instance reference that anonymous listeners hand to LoginDialog.
	 */
	private DocumentActivity thisActivity;
	
	/**
	 * Request code for the gallery pick; onActivityResult copies the picked image to mFileTemp and
	 * then starts cropping.
	 */
	private static final int PICK_FROM_FILE = 364;
	private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	/**
	 * Temporary logo file under FileUtil.getSecureImagesPath(); the crop step works on this path
	 * and the cropped bitmap is decoded from it.
	 */
	private File mFileTemp;
	/**
	 * Request code for the crop activity; its result is stored as the personalization logo.
	 */
	private static final int CROP_FROM_CAMERA = 2345;
	/**
	 * Submit action item, null until onCreateOptionsMenu runs; its visibility is recomputed after
	 * every reload and after deletes.
	 */
	private MenuItem submitItem;
	/**
	 * Activity passed to NFRequestBackground.getNfRequestBackground whenever the background
	 * submitter is looked up.
	 */
	private Activity webViewActivity = null;
	/**
	 * Non-null exactly while the New Form dialog is open; buildNewFormPopup returns at once when
	 * it is set, so every path that closes that dialog also resets it to null.
	 */
	private Dialog newFormDialogue = null;
	/**
	 * Most recently started DocumentListTask; onPause and onDestroy cancel it while it runs.
	 */
	private AsyncTask mListTask;
	private AlertDialog pickFormDialogue;
	private AlertDialog getStartedDialog;
	private View personalizationView;
	private AlertDialog personalizationDialogue;
	/**
	 * Filters passed to NFXLog.queryForPopup; null in either means no filter on that field.
	 */
	private String logType;
	private String logLevel;
	private Spinner typeDropDown;
	private Spinner levelDropDown;
	private Dialog logDialogue;
	private AlertDialog formGetStartedDialog;
	private FrameLayout sort_help_guide;
	private FrameLayout edit_help_guide;
	private AlertDialog upgradeToEnterpriseDialog;
	/**
	 * Enterprise-mode preference read once in onCreate; most methods call equalsIgnoreCase on it
	 * directly, so they rely on onCreate having read a non-null value.
	 */
	private String strInEnterprise;
	
	/**Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Check for submitted documents
		webViewActivity = this;
		// When a background submitter exists, it is asked to check open documents with no
		// particular id and is handed this activity as its UI.
		NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity,
				"background");
		if (nfRequestBackground != null)
		{
			nfRequestBackground.checkOpenDocument(null);
			nfRequestBackground.setUiActivity(this);
		}
				
		thisActivity = this;
		// Starts loading templates at once; formList only changes when the task's onPostExecute
		// runs, so the New Form dialog lists whatever has arrived by then.
		new FormListTask().execute();
		SharedPreferenceManager.setPreference(R.string.preference_get_started_yes, false);

		// Cleared at start-up because onRestart skips reloading the list while this flag reads
		// "true".
		SharedPreferenceManager.setPreference(R.string.preference_resync_in_progress, "false");
		// Back was pressed last time, or the current database file is missing: control goes to
		// MainActivity and the layout is never inflated. Calling finish() inside onCreate makes
		// the platform skip onStart and onResume, so the unset buttons are never touched.
		File dbFile=new File(NaturalFormsApplication.getHelper().getCurrentDatabaseName());
		if( (SharedPreferenceManager.getPreference(R.string.preference_on_back_pressed) != null &&
			 SharedPreferenceManager.getPreference(R.string.preference_on_back_pressed).equalsIgnoreCase("true"))
			 || !dbFile.exists()) 
		{
			SharedPreferenceManager.setPreference(R.string.preference_on_back_pressed, "false");
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			finish();
		} 
		else
		{
			// Any exception while building the screen is shown to the user as an alert carrying
			// the exception message.
			try 
			{
				SharedPreferenceManager.setPreference(R.string.preference_on_restart_called,
	                    "false");

				setContentView(R.layout.documents);

				sortByDate = (Button) findViewById(R.id.date_button);
				sortByName = (Button) findViewById(R.id.name_button);
				editButton = (Button) findViewById(R.id.edit_button);
				// Opens DocumentsDeleteActivity, a separate screen for removing documents.
				editButton.setVisibility(View.VISIBLE);
				buttonsBar = (RelativeLayout) findViewById(R.id.buttons);
				noDocsDisplay = (RelativeLayout) findViewById(R.id.noDocsDisplayLayout);
				nodocsdisplayImage = (ImageView) noDocsDisplay.findViewById(R.id.nodocsdisplay);
				upgradeAdIconLayout = (RelativeLayout) findViewById(R.id.upgradeAdIconLayout);
				upgradeAdIcon = (ImageView) upgradeAdIconLayout.findViewById(R.id.upgradeAdIcon);
				upgradeAdClose = (ImageView) upgradeAdIconLayout.findViewById(R.id.upgradeAdClose);
				sort_help_guide =  (FrameLayout) findViewById(R.id.sort_helpguide);
				edit_help_guide =  (FrameLayout) findViewById(R.id.edit_helpguide);
				
				strInEnterprise = SharedPreferenceManager.getPreference(R.string.preference_in_enterprise_mode);

				SharedPreferenceManager.setPreference(R.string.preference_popup_open,
	                    "false");
				
				// Tapping the empty-list illustration opens the same New Form dialog as the menu
				// item.
				nodocsdisplayImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						buildNewFormPopup();
					}
				});
				
				upgradeAdIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						buildUpgradeToEnterprisePopup();
					}
				});
				
				// Hiding the upgrade ad is persisted, and onResume and onRestart re-check the
				// preference so the ad stays hidden.
				upgradeAdClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						upgradeAdIconLayout.setVisibility(View.GONE);
						SharedPreferenceManager.setPreference(R.string.preference_upgrade_icon_closed, "true");
					}
				});
		
				SharedPreferenceManager.setPreference(
						R.string.preference_is_paused, false);
				
				// Demo mode shows the plain title; otherwise the stored username is appended in
				// square brackets.
				if(SharedPreferenceManager.getPreference(R.string.preference_demo) != null && SharedPreferenceManager.getPreference(R.string.preference_demo).equals("true"))
					this.setTitle(getResources().getString(R.string.doclistview_title));
				else
					this.setTitle(getResources().getString(R.string.doclistview_title) + " [" + SharedPreferenceManager.getPreference(R.string.preference_username) + "]");

				//Swipe List View
				documentListView = (SwipeListView) findViewById(R.id.listview);
				// The adapter receives the same list object that getDocumentList returns, so later
				// clear/addAll calls plus notifyDataSetChanged update the view in place.
				formInstanceListAdapter = new ListViewAdapter(this,getDocumentList(),getApplicationContext(),documentListView);
				documentListView.setAdapter(formInstanceListAdapter);
				documentListView.setSwipeListViewListener(new DocumentsSwipeListViewListener());

				editButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(getApplicationContext(),
								DocumentsDeleteActivity.class);
						startActivity(intent);
					}
				});

				// Enterprise mode hides the upgrade, sort and edit help overlays and swaps the
				// sync button help text.
				if(strInEnterprise.equalsIgnoreCase("true")) {
					FrameLayout upgrade_helpguide =  (FrameLayout) findViewById(R.id.upgrade_helpguide);
					upgrade_helpguide.setVisibility( View.GONE );
					TextView syncHelpTextView =  (TextView) findViewById(R.id.browse_resync_text_helpguide);
					syncHelpTextView.setText(R.string.guidance_syncbutton_description);
					sort_help_guide.setVisibility(View.GONE);
					edit_help_guide.setVisibility(View.GONE);
				}

				final RelativeLayout rel_help_guide =  (RelativeLayout) findViewById(R.id.formlist_helpguide);

				// A tap anywhere on the help overlay hides it.
				rel_help_guide.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						if( rel_help_guide != null ) {
							if( rel_help_guide.getVisibility() == View.VISIBLE ) {
								rel_help_guide.setVisibility( View.GONE );
							}
						}
					}
				} );

				IntentFilter filter = new IntentFilter();
			    filter.addAction(Intent.ACTION_TIME_TICK);
			    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			    filter.addAction(Intent.ACTION_TIME_CHANGED);
			    
			    registerForContextMenu(documentListView);

			    // A sync request still pending from MainActivity is cleared, together with the
			    // sync preference that colours the resync icon.
			    if (MainActivity.sync) {
					MainActivity.sync = false;
					SharedPreferenceManager.setPreference(
							R.string.preference_sync, false);
				}
			    
			    reloadDocumentList();
			    
			    String popupCalled = SharedPreferenceManager.getPreference(R.string.preference_get_started_popup_called);
			    // The first-use Get Started popup appears only outside enterprise mode and only
			    // until get_started_popup_called reads "true"; buildGetStartedPopup writes that
			    // value, so the popup shows once.
			    if (!strInEnterprise.equalsIgnoreCase("true") && (popupCalled == null || (popupCalled != null && !popupCalled.equalsIgnoreCase("true")))) {
			    	buildGetStartedPopup();
			    }
			    
			    if (strInEnterprise.equalsIgnoreCase("true") ) {
			    	upgradeAdIconLayout.setVisibility(View.GONE);
			    }

			    // The security time-out check runs only when is_process_login is set but not
			    // "true" and both CSV-import flags are "true". The two CSV flags are compared
			    // without a null check, so they must be set whenever is_process_login is.
			    if(SharedPreferenceManager.getPreference(R.string.preference_is_process_login) != null)
			    {
				    if ( !SharedPreferenceManager.getPreference(R.string.preference_is_process_login).equals("true") &&
				    		SharedPreferenceManager.getPreference(R.string.preference_read_csv_file).equals("true") &&
				    		SharedPreferenceManager.getPreference(R.string.preference_in_csv_import).equals("true") )
				    {
					    // The returned dialog is kept in securityTimeOutDialog so that choosing
					    // Synchronize in the resync reminder can dismiss it.
					    securityTimeOutDialog = new LoginDialog(thisActivity).checkTimeOut();
				    }
			    }

			    // A DOCUMENT_ID extra opens that document straight away; 0, or no extra at all,
			    // means stay on the list.
			    Integer documentId = 0;
				if (getIntent().hasExtra(DOCUMENT_ID))
					documentId = getIntent().getExtras().getInt(DOCUMENT_ID, 0);
				if (documentId != 0) {
					boolean canOpen = true;
					// The background submitter can refuse, for example while that document is
					// being submitted; without a submitter, opening is always allowed.
					if (nfRequestBackground != null)
						canOpen = nfRequestBackground.checkOpenDocument(documentId);
					if (canOpen) {
						 
						NFXDocument document = NFXDocument.queryForId(documentId);
						// The page layout for the template is loaded before FormActivity starts;
						// every open path in this class repeats this order, with the same three
						// extras.
						NFXTemplate.loadPageLayout(document.getTemplateId());

						Intent intent = new Intent(getApplicationContext(), FormActivity.class);
				        intent.putExtra("templateId", document.getTemplateId());
				        intent.putExtra(DOCUMENT_ID, document.getDocumentId());
				        intent.putExtra("documentName", document.getName());
				        startActivity(intent);
					}
					else {
						String documentIncomingAlert = getResources().getString(R.string.documents_being_submitted);
						buildAlertMessagePopup (documentIncomingAlert);			
					}
				}
			}
			catch( Exception e ) {
				buildAlertMessagePopup( e.getMessage() );
			}
		}
	}
	
	/**if the user select a pic from the gallery then open that pic in crop activity
	 *if the user selects crop button then save that pic in database*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK, such as the user backing out of the picker or the crop
		// screen, changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		Environment.getExternalStorageState();
		// Rebuilt on every result, so the pick branch and the crop branch always use the same file
		// path.
		mFileTemp = new File(FileUtil.getSecureImagesPath(), TEMP_PHOTO_FILE_NAME);

		switch (requestCode) {
		// Copies the content the picker returned into the temporary file, closes both streams,
		// then starts cropping; an I/O failure is shown as an alert and no crop starts.
		case PICK_FROM_FILE:
			try {
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
				copyStream(inputStream, fileOutputStream);
	            fileOutputStream.close();
	            inputStream.close();

	            doCrop();
			}
			catch( Exception e ) {
				buildAlertMessagePopup( e.getMessage() );
			}
			break;

		case CROP_FROM_CAMERA:
			// A missing image-path extra means nothing was cropped and nothing is stored.
			String imagePath = data.getStringExtra("image-path");
			if (imagePath == null) {
				return;
			}			
			// Decodes the cropped image from the temp file, stores it as a Base64 logo with its
			// pixel size, and clears the ask-later flag.
			Bitmap b = BitmapFactory.decodeFile(mFileTemp.getPath());
			NFXPersonalization.updatePersonalizationImageData(ImageUtil.encodeImageToBase64(b), b.getWidth(), b.getHeight());
			SharedPreferenceManager.setPreference(R.string.preference_get_started_ask_later, false);
			// personalizationDialogue was built before the picker was launched from its logo view;
			// the popup is rebuilt so it reloads the saved fields and the new logo.
			if (personalizationDialogue.isShowing())
				personalizationDialogue.dismiss();
			buildPersonalizationPopup();
			break;
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; a 2500-byte image is written as 1024, 1024
	 * and 452 bytes. The caller closes both streams.
	 */
	private void copyStream(InputStream input, OutputStream output)
			  throws IOException
			{
			  byte[] buffer = new byte[1024];
			  int bytesRead;
			  while ((bytesRead = input.read(buffer)) != -1)
			  {
			    output.write(buffer, 0, bytesRead);
			  }
			}
	
	/**Crop the image captured or selected 
	 */
	private void doCrop() {		
		// Asks the crop screen to edit the temp file in place with scaling and a fixed 3:2 aspect
		// ratio; the result returns as CROP_FROM_CAMERA.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 2);		
		startActivityForResult(intent, CROP_FROM_CAMERA);
	}
	
	@Override
	protected void showGuideDisplay() {
		RelativeLayout rel_help_guide = (RelativeLayout) findViewById( R.id.formlist_helpguide );

		if( rel_help_guide != null ) {

			if( rel_help_guide.getVisibility() == View.VISIBLE ) {
				rel_help_guide.setVisibility( View.GONE );
			} else {
				rel_help_guide.setVisibility( View.VISIBLE );
			    SharedPreferenceManager.setPreference(R.string.preference_help_guide_display, "true");
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sends the whole task to the background and is consumed here, so the
		// activity stays alive.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	/**If an alert was showing before the restore, show it again*/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The flag is cleared before the alert is rebuilt, so the saved message is shown again
		// only on the first restore after it was set.
		if (SharedPreferenceManager.getBooleanPreference(R.string.preference_showing_dialog)) {
			SharedPreferenceManager.setPreference(R.string.preference_showing_dialog,
                                  false);
			String message = SharedPreferenceManager.getPreference(R.string.preference_alert_msg);
			buildAlertMessagePopup (message);
		}
	}
	
	/**Remembers whether the document name popup was open and marks the app as stopped*/
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		
		// Persists whether the name dialog was open and marks the app as having gone to the
		// background.
		SharedPreferenceManager.setPreference(R.string.preference_input, newFormInputPopUpCalled);
                boolean appWentToBg = true;
                SharedPreferenceManager.setPreference(R.string.preference_app_stopped,
                            appWentToBg+ "");

		if (newFormInputPopUpCalled) {
		EditText editText = (EditText) textEntryView.findViewById(R.id.formname_edit);
			editText.getText().toString().trim();
		}
		super.onSaveInstanceState(outState);
	}
	
	/**Difference of the two dates in units of 3.6 seconds (1000 per hour).*/
	public long dayDiff(Date date1, Date date2) {
		
		// Each timestamp in milliseconds is divided by 3600 separately before subtracting, so one
		// unit is 3.6 seconds and one hour is 1000 units: 24 hours is 86,400,000 ms / 3600 = 24000
		// units and 7 days is 168000. Integer division can shift the result by one unit.
		return (date1.getTime() / 3600) - (date2.getTime() / 3600);
	}
			
	@Override
	public void onBackPressed() {
		// After the default back handling, the help overlay is shown if it never was, the user is
		// marked logged out, demo mode is switched off and the activity finishes.
		super.onBackPressed();

		String preference = SharedPreferenceManager.getPreference(R.string.preference_help_guide_display);

		if( preference == null || ( preference != null && !preference.equals("true") ) ) {
			showGuideDisplay();
		}
		
		if (strInEnterprise.equalsIgnoreCase("true") ) {
			upgradeAdIconLayout.setVisibility(View.GONE);
		}

		NaturalFormsApplication.GetInstance();
		NaturalFormsApplication.setIsUserLoggedIn(false);
        SharedPreferenceManager.setPreference(R.string.preference_is_demo_mode_active, "false");
		finish();
	}
		
	@Override
	protected void onDestroy() {
				
		super.onDestroy();
		
		// Cancelling a running task makes AsyncTask skip its onPostExecute, so a finished load
		// cannot touch the lists or views of a destroyed or paused screen.
		if(mListTask != null && mListTask.getStatus() == AsyncTask.Status.RUNNING)
			mListTask.cancel(true);
	}
	
	@Override
	protected void onPause(){
		super.onPause();

		if(mListTask != null && mListTask.getStatus() == AsyncTask.Status.RUNNING)
			mListTask.cancel(true);
	}
	
	/**Restores the sort buttons and shows the resync reminder when it is due.*/
	@Override
	public void onResume(){

		// The background submitter re-checks open documents before the default resume handling
		// runs.
		NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity,
				"background");
		if (nfRequestBackground != null)
		{
			nfRequestBackground.checkOpenDocument(null);
		}
		super.onResume();
		
		webViewActivity = this;
				
		// The disabled sort button marks the active order; the click listeners are installed again
		// on every resume.
		if (SharedPreferenceManager.getBooleanPreference(R.string.preference_sort_by_name)) {
			sortByName.setEnabled(false);
			sortByDate.setEnabled(true);
		} else {
			sortByName.setEnabled(true);
			sortByDate.setEnabled(false);
		}
		sortByDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switching order only writes the preference and reloads the list; the rebuilt
				// list comes from the reload.
				SharedPreferenceManager.setPreference(
						R.string.preference_sort_by_name, false);
				reloadDocumentList();
				sortByDate.setEnabled(false);
				sortByName.setEnabled(true);
				buildSortOrderToast(getResources().getString(
						R.string.doclist_sortbydate_msg));
			}
		});

		sortByName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferenceManager.setPreference(
						R.string.preference_sort_by_name, true);
				reloadDocumentList();
				sortByName.setEnabled(false);
				sortByDate.setEnabled(true);
				buildSortOrderToast(getResources().getString(
						R.string.doclist_sortbyname_msg));
			}
		});
		
		// Check for Show resync notification 
		// Compare system current date with last sign in date for user
		String inEnterpriseMode = SharedPreferenceManager.getPreference(R.string.preference_in_enterprise_mode);
		
		// The resync reminder runs only when the demo preference is exactly "false" and enterprise
		// mode is on.
		if (SharedPreferenceManager.getPreference(R.string.preference_demo) != null && SharedPreferenceManager.getPreference(R.string.preference_demo).equals("false")) { // Not in demo mode
			if (inEnterpriseMode != null && inEnterpriseMode.equalsIgnoreCase("true")) { // In enterprise mode
				
				NFXUser user = NFXUser.queryForId(SharedPreferenceManager
						.getPreference(R.string.preference_userId));
				// With no stored user, the last sign-in defaults to now, so the elapsed time is 0
				// and no reminder is due from sign-in.
				Date lastSignInDate = new Date();
				if (user != null)
					lastSignInDate = user.getLastSignedInDate();
	
				// Check for use system date
				Date systemDate = new Date();
				
				long dateDifferenceInHrs = dayDiff(systemDate, lastSignInDate);
				long snoozeIntervalFromLastSignIn = 24000; // Default is online mode interval (in dayDiff units)
				long notificationIntervalFromSnoozeDate = 0;
				
				// A stored reminder date is parsed with the same pattern
				// buildResyncNotificationPopup writes; if parsing fails, the elapsed time since
				// the reminder stays 0.
				String gotReminderDate = SharedPreferenceManager.getPreference(R.string.preference_reminder_date);
		        
				if (gotReminderDate != "" && gotReminderDate != null)
				{	
					SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz");
					try {
							resyncReminder = formatter.parse(gotReminderDate);
							notificationIntervalFromSnoozeDate = dayDiff(systemDate, resyncReminder);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					
				}
				
				// Offline mode widens the sign-in threshold to 168000 units, which is seven days.
				if (SharedPreferenceManager.getPreference(R.string.preference_offline) != null && SharedPreferenceManager.getPreference(R.string.preference_offline).equals("ON")) { // In offline mode
					snoozeIntervalFromLastSignIn = 168000;
				}
				
				// Example: a sign-in 30 hours ago gives 30000 units, which is at least 24000
				// online, so the sync flag is set. The popup appears from this branch only while
				// no reminder date has been stored.
				if (dateDifferenceInHrs >= snoozeIntervalFromLastSignIn) {
					SharedPreferenceManager.setPreference(
							R.string.preference_sync, true);
					if (gotReminderDate == null || gotReminderDate == "") { // Show notification 
						buildResyncNotificationPopup();
					}
				}
				
				// Once a reminder date exists, the popup returns after 24000 units: "Ask later"
				// pressed 25 hours ago gives 25000 and shows it again.
				if (notificationIntervalFromSnoozeDate >= 24000) { // Snooze time reached then show notification
					SharedPreferenceManager.setPreference(
							R.string.preference_sync, true);
					buildResyncNotificationPopup();
				}
				// Rebuilds the options menu so onPrepareOptionsMenu picks the resync icon from the
				// updated sync flag.
				invalidateOptionsMenu();
			}
		}
		
		if (SharedPreferenceManager.getBooleanPreference(R.string.preference_sort_by_name)) {
			sortByName.setEnabled(false);
			sortByDate.setEnabled(true);
		} else {
			sortByName.setEnabled(true);
			sortByDate.setEnabled(false);
		}
		
		if (strInEnterprise != null && strInEnterprise.equalsIgnoreCase("true")) {
			upgradeAdIconLayout.setVisibility(View.GONE);
		}
		
		String upgradeAdClosed = SharedPreferenceManager.getPreference(R.string.preference_upgrade_icon_closed);
		
		if (upgradeAdClosed != null && upgradeAdClosed.equalsIgnoreCase("true")) {
			upgradeAdIconLayout.setVisibility(View.GONE);
		}

		String preference = SharedPreferenceManager.getPreference(R.string.preference_help_guide_display);
		String popupOpen = SharedPreferenceManager.getPreference(R.string.preference_popup_open);

		// The overlay opens by itself only if it was never shown and no popup has marked
		// popup_open as "true".
		if( ( preference == null || preference.equals("false") ) && popupOpen != null && popupOpen.equalsIgnoreCase("false")) {
			showGuideDisplay();
		}
	}
	
    /**
     * Sizes the New Form list from the full screen height: 80% in portrait and 60% in landscape,
     * so a 1920-pixel-tall screen gives 1536 and 1152. It does nothing before that dialog has been
     * built, and other orientation values leave the height unchanged.
     */
    protected void setFormListHeight() {
        if( formListView == null )
            return;
    	
    	int orientation = getResources().getConfiguration().orientation;
    	switch( orientation ) {
    		case Configuration.ORIENTATION_PORTRAIT:
    	        formListView.getLayoutParams().height = ( int )( Resources.getSystem().getDisplayMetrics().heightPixels * 0.8 );
    			break;
    			
    		case Configuration.ORIENTATION_LANDSCAPE:
    	        formListView.getLayoutParams().height = ( int )( Resources.getSystem().getDisplayMetrics().heightPixels * 0.6 );
    			break;
    	}
    }
    
    @Override
	public void onConfigurationChanged( Configuration newConfig ) {
    	super.onConfigurationChanged( newConfig );
    	
    	// Resizes the New Form list when the orientation changes while the activity stays alive.
    	setFormListHeight();
    }
    
	@Override
	protected void onRestart() {

		super.onRestart();

		File dbFile=new File(NaturalFormsApplication.getHelper().getCurrentDatabaseName());
		// If the database file has disappeared while the activity was stopped, control returns to
		// MainActivity.
		if(!dbFile.exists()) {

			SharedPreferenceManager.setPreference(R.string.preference_on_back_pressed, "false");
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(intent);
			finish();
		} else {
			
			// The list is not reloaded while a resync is running; onCreate stores "false" here
			// first, so the value is non-null.
			if (!SharedPreferenceManager.getPreference(R.string.preference_resync_in_progress)
					.equalsIgnoreCase("true")) {
				reloadDocumentList();
			}
			
			// A leftover search is cleared and collapsed; setQuery("", true) fires
			// onQueryTextChange with an empty string, which refills the list from
			// documentOriginalList.
			if (searchView != null) {
				if (searchView.getQuery().length() > 0) {
					searchView.setFocusable(false);
					searchView.clearFocus();
					searchView.setQuery("", true);
					searchView.setIconified(true);
					searchView.setOnCloseListener(DocumentActivity.this);
					RelativeLayout noResultLayout = (RelativeLayout) findViewById(R.id.noResultLayout);
					noResultLayout.setVisibility(View.GONE);
					formInstanceListAdapter.notifyDataSetChanged();
				}
			}
			
			// Upgrade ad icon hidden
			String upgradeAdClosed = SharedPreferenceManager.getPreference(R.string.preference_upgrade_icon_closed);
			
			if (upgradeAdClosed != null && upgradeAdClosed.equalsIgnoreCase("true")) {
				upgradeAdIconLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**Returns the list backing the document list view.
	 * @return  documentArrayList ArrayList
	 */
	private synchronized ArrayList<HashMap<String, String>> getDocumentList() 
	{
		// Returns the live list itself, the same object the adapter holds, so changes made by
		// callers show after notifyDataSetChanged.
		return documentArrayList;    
	}

	public synchronized ArrayList<HashMap<String, String>> getFormsList() 
	{
		// Returns the shared static list, which FormListAdapter also holds.
		return formList;    
	}

	/**Used to display Forms List in New Form dialog box
	 */
	protected void buildNewFormPopup() {
	
		// Keeps a second New Form dialog from stacking on top of an open one.
		if( newFormDialogue != null )
			return;

		RelativeLayout rel_help_guide = (RelativeLayout) findViewById( R.id.formlist_helpguide );
		if( rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE ) {
		   	rel_help_guide.setVisibility( View.GONE );
		}
		SharedPreferenceManager.setPreference(R.string.preference_popup_open, "true");

    	// Not cancelable, so it closes only through Cancel, the name dialog's Done, or the form
    	// Get Started "Yes"; each of these resets newFormDialogue.
    	newFormDialogue = new Dialog( this, android.R.style.Theme_Holo_Light_Dialog );
		newFormDialogue.setContentView( R.layout.form_list);
		newFormDialogue.setTitle(getResources().getString(R.string.newdocview_title));
	    newFormDialogue.setCancelable(false);

        formListView = ( ListView )newFormDialogue.findViewById( R.id.formlistview );
        formListAdapter = new FormListAdapter(this, getFormsList(), getApplicationContext());
        setFormListHeight();
        formListView.setAdapter(formListAdapter);

		Button cancel = (Button) newFormDialogue.findViewById(R.id.cancelbutton);
		
		// Any active search is cleared and collapsed before the dialog opens, and the full list is
		// redrawn.
		if (searchView != null) {
			searchView.setFocusable(false);
			searchView.clearFocus();
			searchView.setQuery("", true);
			searchView.setIconified(true);
			searchView.setOnCloseListener(DocumentActivity.this);
			RelativeLayout noResultLayout = (RelativeLayout) findViewById(R.id.noResultLayout);
			noResultLayout.setVisibility(View.GONE);
			formInstanceListAdapter.notifyDataSetChanged();
		}

		formListView.setOnItemClickListener( new OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				
				boolean getStartedAskLater = SharedPreferenceManager.getBooleanPreference(R.string.preference_get_started_ask_later);
				// The template is fetched by the templateId string of the tapped formList row; its
				// first counter's lastCount gives the proposed name. Example: template "Invoice"
				// with lastCount 4 proposes "Invoice-5". The template needs at least one counter,
				// or get(0) throws.
				selectedTemplate = NFXTemplate.queryForId(Long.valueOf(formList.get(position).get("templateId")));
				count = new ArrayList<NFXTemplateCounter>(selectedTemplate.getTemplateCounters()).get(0).getLastCount();
				selectedTemplateName = selectedTemplate.getName();
				buildNewFormInputPopup(selectedTemplateName + "-" + ++count);
				// The form-level Get Started prompt opens over the name dialog only when the user
				// chose "ask later", the template has APPLY_PERSONALIZATION set, and the app is
				// not in enterprise mode; the keyboard is hidden first.
				if (getStartedAskLater && selectedTemplate.getFlag("APPLY_PERSONALIZATION") && !strInEnterprise.equalsIgnoreCase("true")) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
					buildFormGetStartedPopup();
				}
			}
		});
		
		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Resetting the field lets the next buildNewFormPopup call build a new dialog.
				newFormDialogue.dismiss();
				newFormDialogue = null;

				String preference = SharedPreferenceManager.getPreference(R.string.preference_help_guide_display);

				if( preference == null || ( preference != null && !preference.equals("true") ) ) {
						showGuideDisplay();
				}
			}
		});

		newFormDialogue.show();
	}

	protected void buildLogPopup() {

		RelativeLayout rel_help_guide = (RelativeLayout) findViewById( R.id.formlist_helpguide );
		if( rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE ) {
			rel_help_guide.setVisibility( View.GONE );
		}

		SharedPreferenceManager.setPreference(R.string.preference_popup_open, "true");

		logDialogue = new Dialog( this, android.R.style.Theme_Holo_Light_Dialog );
		logDialogue.setContentView( R.layout.loglist);
		logDialogue.setTitle(getResources().getString(R.string.log_title));
		logDialogue.setCancelable(false);

		logView = ( ListView )logDialogue.findViewById( R.id.logListView );
		logType = null;
		logLevel = null;
		// Both filters start as null, so the dialog opens with every log entry.
		logList = NFXLog.queryForPopup(logType, logLevel);
		logAdapter = new LogAdapter(this, logList, getApplicationContext());
		logView.setEmptyView(logDialogue.findViewById(R.id.logEmpty));
		logView.setAdapter( logAdapter );
		
		Button closeButton = (Button) logDialogue.findViewById(R.id.closeButton);
		Button clearButton = (Button) logDialogue.findViewById(R.id.clearButton);
		
		typeDropDown = (Spinner) logDialogue.findViewById(R.id.logType);
		
		List<CharSequence> typeList = new ArrayList<CharSequence>();
		
		// Display strings for the type filter; the selection handler maps them back by comparing
		// the shown text, so the order here only sets their order in the spinner.
		typeList.add(getResources().getString(R.string.log_type_all));
		typeList.add(getResources().getString(R.string.log_submit_process));
		typeList.add(getResources().getString(R.string.log_submit_document));
		
		ArrayAdapter<CharSequence> typeAdapter = new ArrayAdapter<CharSequence>
			(this, R.layout.log_spinner_item, typeList);
		
		typeAdapter.setDropDownViewResource(R.layout.log_spinner_dropdown_item);
		typeDropDown.setAdapter(typeAdapter);
		
		typeDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view,
		            int pos, long id) {
		    	
		    	// Casts the selected row view to TextView, so log_spinner_item must have a
		    	// TextView as its root.
		    	TextView selected = (TextView) view;
		        
		        if (selected.getText().equals(getResources().getString(R.string.log_type_all))) {
		        	logType = null;
		        } else if (selected.getText().equals(getResources().getString(R.string.log_submit_process))) {
		        	// Stored type keys: "submitProcess" or "submitDocument"; the "all" entry maps
		        	// to null.
		        	logType = "submitProcess";
		        } else if (selected.getText().equals(getResources().getString(R.string.log_submit_document))) {
		        	logType = "submitDocument";
		        } 
		        
				logList = NFXLog.queryForPopup(logType, logLevel);
				logAdapter.updateList(logList);
				logAdapter.notifyDataSetChanged();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    	// Select ALL 
		    	logType = null;
		    	
				logList = NFXLog.queryForPopup(logType, logLevel);
				logAdapter.updateList(logList);
				logAdapter.notifyDataSetChanged();
		        
		    }
		});
		
		levelDropDown = (Spinner) logDialogue.findViewById(R.id.logLevel);
		
		List<CharSequence> levelList = new ArrayList<CharSequence>();
		
		levelList.add(getResources().getString(R.string.log_level_all));
		levelList.add(getResources().getString(R.string.log_success));
		levelList.add(getResources().getString(R.string.event_warning_msg));
		levelList.add(getResources().getString(R.string.event_error_msg));
		
		ArrayAdapter<CharSequence> levelAdapter = new ArrayAdapter<CharSequence>
		(this, R.layout.log_spinner_item, levelList);
		
		levelAdapter.setDropDownViewResource(R.layout.log_spinner_dropdown_item);
		levelDropDown.setAdapter(levelAdapter);

		levelDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view,
		            int pos, long id) {
		    	
		    	TextView selected = (TextView) view;
		        if (selected.getText().equals(getResources().getString(R.string.log_level_all))) {
		        	logLevel = null;
		        } else if (selected.getText().equals(getResources().getString(R.string.log_success))) {
		        	// Stored level keys: "NoError", "Warning" or "Error"; the "all" entry maps to
		        	// null.
		        	logLevel = "NoError";
		        } else if (selected.getText().equals(getResources().getString(R.string.event_warning_msg))) {
		        	logLevel = "Warning";
		        } else if (selected.getText().equals(getResources().getString(R.string.event_error_msg))) {
		        	logLevel = "Error";
		        } 
		        
				logList = NFXLog.queryForPopup(logType, logLevel);
				logAdapter.updateList(logList);
				logAdapter.notifyDataSetChanged();
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    	// Select ALL 
		    	logLevel = null;
		    	
				logList = NFXLog.queryForPopup(logType, logLevel);
				logAdapter.updateList(logList);
				logAdapter.notifyDataSetChanged();
		        
		    }
		});
			
		logView.setOnItemClickListener( new OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// A tap shows the details of that entry; the position indexes the logList
				// currently shown.
				buildLogMessagePopup(logList.get(position).getLogId());
			}
		});
		
		logView.setOnItemLongClickListener( new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View item,
					int position, long id) {
				// A long press opens the entry's document directly, but only when the log has a
				// document id, the document and its template still exist, and the background
				// submitter allows it; the event is consumed in every case.
				NFXLog log = NFXLog.queryForId(logList.get(position).getLogId());
				
				if(log.getDocumentId() != null) {
					NFXDocument document = NFXDocument.queryForId(log.getDocumentId());

					if (document != null) {
						NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId());

						if (template == null) { // Template not exist
							String templateNotExistsMsg = getResources().getString(R.string.doclist_missingtemplate_msg);
							buildAlertMessagePopup(templateNotExistsMsg);
						} else {
							
							boolean canOpen = true;
							NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity,
									"background");
							if (nfRequestBackground != null)
								canOpen = nfRequestBackground.checkOpenDocument(document.getDocumentId());
							if (canOpen) {
								// The log dialog is dismissed before the form opens, and the help
								// overlay is shown if it never was.
								logDialogue.dismiss();
								String preference = SharedPreferenceManager.getPreference(R.string.preference_help_guide_display);
								if( preference == null || ( preference != null && !preference.equals("true") ) ) {
										showGuideDisplay();
								}
								
								NFXTemplate.loadPageLayout(document.getTemplateId());

								Intent intent = new Intent(getApplicationContext(), FormActivity.class);
								intent.putExtra("templateId", document.getTemplateId());
								intent.putExtra(DOCUMENT_ID, document.getDocumentId());
								intent.putExtra("documentName", document.getName());
								startActivity(intent);
							}
							else {
								String documentIncomingAlert = getResources().getString(R.string.documents_being_submitted);
								buildAlertMessagePopup (documentIncomingAlert);			
							}
						}
					}
					
					
				}
				return true;
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Passes the rows currently shown, which reflect the active filters, to
				// NFXLog.clearList, then refreshes the menu so the submit-results icon is
				// recomputed.
				NFXLog.clearList(logList);
				invalidateOptionsMenu();
				
				// Both spinners return to "all" and the filters are reset to match before
				// re-querying.
				typeDropDown.setSelection(0);
				levelDropDown.setSelection(0);

				logLevel = null;
				logType = null;
				logList = NFXLog.queryForPopup(logType, logLevel);
				logAdapter.updateList(logList);
				logAdapter.notifyDataSetChanged();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				logDialogue.dismiss();
				
				String preference = SharedPreferenceManager.getPreference(R.string.preference_help_guide_display);

				if( preference == null || ( preference != null && !preference.equals("true") ) ) {
						showGuideDisplay();
				}
			}
		});

		logDialogue.show();
	}
	
	private void buildLogMessagePopup(Integer logId) {
		NFXLog log = NFXLog.queryForId(logId);
		
		// Build alert dialog for submit process
		if (log.getType().equalsIgnoreCase("submitProcess")) {
			buildAlertMessagePopup(log.getDefinition());
		} else if (log.getType().equalsIgnoreCase("submitDocument")) {
			// Build html view dialog for submit document
			try {
				
	            // The stored definition is parsed as JSON and wrapped under key "1" with this
	            // entry's single document id to build the HTML shown in the WebView; malformed
	            // JSON ends in the catch below as an alert.
	            ObjectNode objectNode = NaturalFormsApplication.objectMapper.createObjectNode();
				JsonNode replyResponseNode = NaturalFormsApplication.objectMapper.readTree(log.getDefinition());
				objectNode.set("1", replyResponseNode);
				
				List<Integer> lstDocumentIdsInContext = new ArrayList<Integer>();
				final Integer documentId = log.getDocumentId();
				lstDocumentIdsInContext.add(documentId);
		        String content = NFSubmitResponseHtml.createHtmlResponse(null, objectNode, lstDocumentIdsInContext, false);

		        LayoutInflater factory = LayoutInflater.from(getApplicationContext());
			    final View submitDialogView = factory.inflate(net.qualavik.naturalforms.R.layout.submit, null);
			    
				WebView view = (WebView)submitDialogView.findViewById(R.id.responseWebView);
				
				view.loadData(new String(content), "text/html", "UTF-8");
				
				AlertDialog d;
				// The Open button is offered only when the document still exists; the click
				// handler queries it again because it may be deleted before the click.
				if (NFXDocument.queryForId(documentId) != null) {
					d = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setCancelable(false)
					.setView(submitDialogView)
					.setNegativeButton(getResources().getString(R.string.action_cancel),
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).setPositiveButton(getResources().getString(R.string.log_open),
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									NFXDocument document = NFXDocument.queryForId(documentId);
									
									if (document != null) {
										NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId());

										if (template == null) { // Template not exist
											String templateNotExistsMsg = getResources().getString(R.string.doclist_missingtemplate_msg);
											buildAlertMessagePopup(templateNotExistsMsg);
										} else {
											
											boolean canOpen = true;
											NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity,
													"background");
											if (nfRequestBackground != null)
												canOpen = nfRequestBackground.checkOpenDocument(document.getDocumentId());
											if (canOpen) {
												// Opening from here also closes the log dialog
												// underneath, since logDialogue is the one this
												// popup was launched from.
												logDialogue.dismiss();
												String preference = SharedPreferenceManager.getPreference(R.string.preference_help_guide_display);
												if( preference == null || ( preference != null && !preference.equals("true") ) ) {
														showGuideDisplay();
												}
												
												NFXTemplate.loadPageLayout(document.getTemplateId());

												Intent intent = new Intent(getApplicationContext(), FormActivity.class);
												intent.putExtra("templateId", document.getTemplateId());
												intent.putExtra(DOCUMENT_ID, document.getDocumentId());
												intent.putExtra("documentName", document.getName());
												startActivity(intent);
											}
											else {
												String documentIncomingAlert = getResources().getString(R.string.documents_being_submitted);
												buildAlertMessagePopup (documentIncomingAlert);			
											}
										}
									}
								}
							}).create();
				}
				else {
					d = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setCancelable(false)
					.setView(submitDialogView)
					.setNegativeButton(getResources().getString(R.string.action_cancel),
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();	
				}		
				d.setCanceledOnTouchOutside(false);
				d.show();
				
			} catch (Exception e) {
				buildAlertMessagePopup(e.getMessage());
			}
			}
	}
	
	/**Display "Upgrade to Enterprise" popup dialog.
	 */
	protected void buildUpgradeToEnterprisePopup() {
			
		final RelativeLayout rel_help_guide = (RelativeLayout) findViewById( R.id.formlist_helpguide );
		if( rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE ) {
		   	rel_help_guide.setVisibility( View.GONE );
		}
		
		LayoutInflater factory = LayoutInflater.from(this);

		loginToEnterpriseView = factory.inflate(net.qualavik.naturalforms.R.layout.upgrade_to_enterprise, null);
		final EditText username = (EditText)loginToEnterpriseView.findViewById(R.id.username);
		final EditText server = (EditText)loginToEnterpriseView.findViewById(R.id.server_nf_txt);
		final EditText password = (EditText)loginToEnterpriseView.findViewById(R.id.password);
		
		// Include scheme in server url
		server.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				            if (server.hasFocus()) {
								if (server.getText().toString() == null || server.getText().toString().equals(""))
									server.setText("https://");
				                // put cursor at end
				                int pos = server.getText().length();
				                server.setSelection(pos);
				            }
				 
				
			}
		});

		// The Done button gets an empty listener here; the real handler is attached in onShow,
		// because a listener on the Button view replaces the dialog's own handler, which would
		// dismiss the dialog on every click.
		upgradeToEnterpriseDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setCancelable(false).setView(loginToEnterpriseView)
				.setTitle(getResources().getString(R.string.login_upgrade_to_enterprise_title)).setPositiveButton(getResources().getString(R.string.action_done), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}

				}).setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(loginToEnterpriseView.getWindowToken(), 0);
					}

				}).create();
		
		TextView naturalFormsAppLink = (TextView)loginToEnterpriseView.findViewById(R.id.naturalFormsAppLink);
		// Lets links inside the text respond to taps.
		naturalFormsAppLink.setMovementMethod(LinkMovementMethod.getInstance());

		// Override positive button for login dialog
		upgradeToEnterpriseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button positiveButton = upgradeToEnterpriseDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) {
					positiveButton.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(loginToEnterpriseView.getWindowToken(), 0);
						
						// The entered server becomes the application's server before validation,
						// and checkLoginInputs works on the value read back from it.
						SharedPreferenceManager.setPreference(R.string.preference_login_main, false);
						NaturalFormsApplication.setServer(server.getText().toString());
						String serverURL = NaturalFormsApplication.getServer();
						String usernameVal = username.getText().toString();
						String passwordVal = password.getText().toString();
						
						LoginDialog loginDialog = new LoginDialog(thisActivity);
						int retcode = loginDialog.checkLoginInputs(usernameVal, passwordVal, serverURL, true);
						// Accepted inputs start a SyncProcess flagged as first login and upgrade;
						// a server problem moves focus to the server field; any other return code
						// leaves the dialog open for correction.
						switch (retcode) {
						case LoginDialog.SUCCESS_RETURN: // inputs accepted
							SyncProcess syncProcess = new SyncProcess();
							syncProcess.setIsFirstLogin();
							syncProcess.setIsInUpgrade();
							syncProcess.setPasswordEditText((EditText)loginToEnterpriseView.findViewById(R.id.password));
							syncProcess.execute();
							break;
						case LoginDialog.SERVER_RETURN:
							server.requestFocusFromTouch();
							break;
						}
					}
				});
				
                }
            }
		
		});			

		upgradeToEnterpriseDialog.setCanceledOnTouchOutside(false);
		upgradeToEnterpriseDialog.show();
	}


	/**Display a popup message
	 * @param message Display the message to the user.
	 */
	protected void buildSortOrderToast(String message) {
		
		Toast outputToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		// Long toast centred on screen, shifted 50 px right and 100 px down.
		outputToast.setGravity(Gravity.CENTER, 50, 100);
		outputToast.show();
	}

	/**Delete Selected row.
	 * @param position index of selected row.
	 */
	public void deleteDocument(int position) {
		
		// The position indexes documentArrayList; its documentId string names the row deleted from
		// the database.
		Integer selectedDocumentId = Integer.valueOf(documentArrayList
				.get(position).get("documentId"));

		NFXDocument.deleteDocument(selectedDocumentId);
		
		NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(null, 
				"background");
		// Once the row is gone, the background submitter re-checks open documents with no
		// particular id.
		if (nfRequestBackground != null)
			nfRequestBackground.checkOpenDocument(null);
		
		// Removes the row from both the displayed list and the snapshot, then updates the
		// empty-state views in the same way DocumentListTask does.
		documentArrayList.remove(position);
		documentOriginalList.remove(position);
		formInstanceListAdapter.notifyDataSetChanged();

		sort_help_guide.setVisibility(View.VISIBLE);
		edit_help_guide.setVisibility(View.VISIBLE);

		if (documentArrayList.size() == 0) {
			noDocsDisplay.setVisibility(View.VISIBLE);
			if(strInEnterprise.equalsIgnoreCase("true")) {
				sort_help_guide.setVisibility(View.GONE);
				edit_help_guide.setVisibility(View.GONE);
			} else {
				buttonsBar.setVisibility(View.VISIBLE);
				editButton.setEnabled(false);
			}
			// Reads the demo preference without a null check; here the buttons bar is hidden
			// whenever it is "false", whatever the mode.
			if(SharedPreferenceManager.getPreference(R.string.preference_demo).equals("false"))
				buttonsBar.setVisibility(View.GONE);
			
			// No documents left to submit
			if (strInEnterprise.equalsIgnoreCase("true") && submitItem != null) {
				submitItem.setVisible(false);
			}

		} else {
			buttonsBar.setVisibility(View.VISIBLE);
			noDocsDisplay.setVisibility(View.GONE);
			editButton.setEnabled(true);
		}
	}

	protected void buildNewFormInputPopup(String defaultFormName) {
		// Marks the name dialog as open for onSaveInstanceState.
		newFormInputPopUpCalled = true;
		LayoutInflater factory = LayoutInflater.from(this);

		final EditText form_name;
		final Button clearFormName;

		textEntryView = factory.inflate(
				net.qualavik.naturalforms.R.layout.alert_dialog_text_entry,
				null);
		
		form_name = (EditText) textEntryView.findViewById(R.id.formname_edit);
		clearFormName = (Button) textEntryView
				.findViewById(R.id.clear_formname_txt);
		
		form_name.setHint( R.string.doclist_namerequired_msg );
		
		form_name.setText(defaultFormName);
		// Puts the cursor after the suggested name, so typing extends it rather than replacing it.
		form_name.setSelection(form_name.getText().length());
		
		// Sets the clear button's state for the prefilled text; the TextWatcher repeats this after
		// every edit.
		showDeleteButton(form_name, clearFormName);
		
		form_name.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            	showDeleteButton(form_name,clearFormName);
             }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
							
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
						
			}});
		
		clearFormName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				form_name.setText("");
			}
		});
		
		// As in the upgrade dialog, Done keeps an empty listener here and gets its real handler in
		// onShow, so an empty name leaves the dialog open.
		newFormInputDialogue = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setCancelable(false)
				.setTitle(getResources().getString(R.string.doc_nameprompt_label)).setView(textEntryView).setPositiveButton(getResources().getString(R.string.action_done), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing
					}

				}).setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
						newFormInputPopUpCalled = false;
					}

				}).create();
		
		// Override positive button
		newFormInputDialogue.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            	
                Button positiveButton = newFormInputDialogue.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                	@Override
                	public void onClick(View view) {
						
                		newFormInputPopUpCalled = false;

                		// Close keypad keyboard
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
						// The name is trimmed, so "  Invoice-5 " becomes "Invoice-5" and a name of
						// only spaces counts as empty.
						selectedDocumentName = form_name.getText().toString().trim();

						if (selectedDocumentName.length() == 0) {
							String requiredMessage = getResources().getString(R.string.doclist_namerequired_msg);
							buildAlertMessagePopup ( requiredMessage );
						} else {
							
							// Close "New Form" popup
							if (newFormDialogue != null)
							{
								// Both dialogs close before the document is created, and
								// newFormDialogue is reset so a later New Form can open.
								newFormDialogue.cancel();
								newFormDialogue = null;
							}
							// Close "Enter Form Name" popup
							newFormInputDialogue.dismiss();
							
							// Creates the document from the template chosen in the New Form
							// dialog, loads that template's page layout, then opens the form
							// editor on the new document id.
							NFXDocument document = NFXDocument.createDocument(selectedTemplate, selectedDocumentName, true);
							NFXTemplate.loadPageLayout(selectedTemplate.getTemplateId());

							Intent intent = new Intent(getApplicationContext(), FormActivity.class);
							intent.putExtra("templateId", selectedTemplate.getTemplateId());
							intent.putExtra(DOCUMENT_ID, document.getDocumentId());
							intent.putExtra("documentName", document.getName());

							startActivity(intent);
						}
                	}
                });
            }
		});

		newFormInputDialogue.setCanceledOnTouchOutside(false);
		newFormInputDialogue.show();
	}
	
	/**
	 * Form-level Get Started prompt shown over the name dialog: "Yes" closes it and the New Form
	 * dialog and opens personalization, while the other two answers only record the choice and
	 * leave the name dialog open.
	 */
	private void buildFormGetStartedPopup () {
		
		LayoutInflater factory = LayoutInflater.from(this);
		View getStartedView = factory.inflate(R.layout.form_lets_get_started, null);
		formGetStartedDialog = new AlertDialog.Builder(getStartedView.getContext(), AlertDialog.THEME_HOLO_LIGHT).setCancelable(false)
				.setView(getStartedView).create();
		
		Button getStartedYes = (Button)getStartedView.findViewById(R.id.form_get_started_yes);
		Button getStartedAskLater = (Button)getStartedView.findViewById(R.id.form_get_started_ask_later);
		Button getStartedDoNotAsk = (Button)getStartedView.findViewById(R.id.form_get_started_dont_ask);
		
		getStartedYes.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferenceManager.setPreference(
								R.string.preference_get_started_ask_later, false);
						
							if (formGetStartedDialog != null)
							{
								formGetStartedDialog.cancel();
							}
							if (newFormDialogue != null)
							{
								newFormDialogue.cancel();
								newFormDialogue = null;
							}	
							buildPersonalizationPopup();
					}
				
			});
		
		getStartedDoNotAsk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SharedPreferenceManager.setPreference(
						R.string.preference_get_started_ask_later, false);
				// Writes dont_ask_ltr, which savePersonalization later reads to decide the
				// ask-later flag.
				SharedPreferenceManager.setPreference(
						R.string.preference_get_started_dont_ask_ltr, "true");
				
					
					if (formGetStartedDialog != null)
					{
						formGetStartedDialog.cancel();
					}
				}
			
		});
		
		getStartedAskLater.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SharedPreferenceManager.setPreference(
						R.string.preference_get_started_ask_later, true);
				
					
					if (formGetStartedDialog != null)
					{
						formGetStartedDialog.cancel();
					}
				}
			
		});
		
		formGetStartedDialog.show();
	}
	
	
	/**Display "What would you like to do today?" popup dialog.
	* Popup will have two buttons Yes and No.
	* On Yes will open Settings Personalization Screen. On No will open Forms List screen.*/
	private void buildGetStartedPopup() {

		// First-use prompt: "Yes" goes to personalization and remembers the answer, while "don't
		// ask" and "ask later" go straight to Pick a Form.
		LayoutInflater factory = LayoutInflater.from(this);
		View getStartedView = factory.inflate(R.layout.lets_get_started, null);
		SharedPreferenceManager.setPreference(R.string.preference_popup_open, "true");

		getStartedDialog = new AlertDialog.Builder(getStartedView.getContext(), AlertDialog.THEME_HOLO_LIGHT).setCancelable(false)
				.setTitle(getResources().getString(R.string.guidance_firstusepersonalization_title))
				.setView(getStartedView).create();
		
		Button getStartedYes = (Button)getStartedView.findViewById(R.id.get_started_yes);
		Button getStartedAskLater = (Button)getStartedView.findViewById(R.id.get_started_ask_later);
		Button getStartedDoNotAsk = (Button)getStartedView.findViewById(R.id.get_started_dont_ask);
		
		getStartedYes.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// get_started_yes makes the personalization Done button continue to Pick a
						// Form.
						SharedPreferenceManager.setPreference(
								R.string.preference_get_started_yes, true);
						SharedPreferenceManager.setPreference(
								R.string.preference_get_started_ask_later, false);
						
						if (getStartedDialog != null)
						{
							getStartedDialog.cancel();
						}
							
						buildPersonalizationPopup();
					}
				
			});
		
		getStartedDoNotAsk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SharedPreferenceManager.setPreference(
						R.string.preference_get_started_ask_later, false);
				SharedPreferenceManager.setPreference(
						R.string.preference_get_started_yes, false);
				SharedPreferenceManager.setPreference(
						R.string.preference_get_started_dont_ask_ltr, "true");	
				
					if (getStartedDialog != null)
					{
						getStartedDialog.cancel();
					}
					buildPickaFormPopup();
				}
			
		});
		
		getStartedAskLater.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SharedPreferenceManager.setPreference(
						R.string.preference_get_started_ask_later, true);
				SharedPreferenceManager.setPreference(
						R.string.preference_get_started_yes, false);
				
					if (getStartedDialog != null)
					{
						getStartedDialog.cancel();
					}
					buildPickaFormPopup();
				}
			
		});
		
		getStartedDialog.setCanceledOnTouchOutside(false);
		// Recorded before showing, so onCreate does not offer this popup again.
		SharedPreferenceManager.setPreference(R.string.preference_get_started_popup_called, "true");
		getStartedDialog.show();
	}
	
	/**Display "Personalization" popup dialog.
	 */
	private void buildPersonalizationPopup() {

		SharedPreferenceManager.setPreference(R.string.preference_popup_open, "true");

		LayoutInflater factory = LayoutInflater.from(this);
		personalizationView = factory.inflate(R.layout.personalization_popup, null);
		NFXPersonalization nfxPersonalization = null;
		try {
			// A failed load leaves the record null, and the fields and logo keep the layout's
			// defaults.
			nfxPersonalization = NFXPersonalization.getPersonalizationValues();				
		} catch (Exception e) {
			e.printStackTrace();
		}
		final EditText companyName = (EditText)personalizationView.findViewById(R.id.company_name_txt);
		final EditText address1 = (EditText)personalizationView.findViewById(R.id.company_address1_txt);
		final EditText address2 = (EditText)personalizationView.findViewById(R.id.company_address2_txt);
		final EditText city = (EditText)personalizationView.findViewById(R.id.company_city_txt);
		final EditText state = (EditText)personalizationView.findViewById(R.id.company_state_txt);
		final EditText zipcode = (EditText)personalizationView.findViewById(R.id.company_zip_code_txt);
		final EditText phone = (EditText)personalizationView.findViewById(R.id.company_phone_txt);
		final EditText fax = (EditText)personalizationView.findViewById(R.id.company_fax_txt);
		final EditText email = (EditText)personalizationView.findViewById(R.id.company_email_txt);
		final EditText website = (EditText)personalizationView.findViewById(R.id.company_website_txt);
		final ImageView imageview = (ImageView) personalizationView.findViewById(R.id.company_logo);
		final TextView logoMessage = (TextView) personalizationView.findViewById(R.id.company_logo_message);
		final Button clearLogo = (Button) personalizationView.findViewById(R.id.clear_company_logo);
		final Button clearCompanyName = (Button)personalizationView.findViewById(R.id.clear_company_name_txt);
		final Button clearAddress1 = (Button)personalizationView.findViewById(R.id.clear_company_address1_txt);
		final Button clearAddress2 = (Button)personalizationView.findViewById(R.id.clear_company_address2_txt);
		final Button clearCity = (Button)personalizationView.findViewById(R.id.clear_company_city_txt);
		final Button clearState = (Button)personalizationView.findViewById(R.id.clear_company_state_txt);
		final Button clearZipcode = (Button)personalizationView.findViewById(R.id.clear_company_zip_code_txt);
		final Button clearPhone = (Button)personalizationView.findViewById(R.id.clear_company_phone_txt);
		final Button clearFax = (Button)personalizationView.findViewById(R.id.clear_company_fax_txt);
		final Button clearEmail = (Button)personalizationView.findViewById(R.id.clear_company_email_txt);
		final Button clearWebsite = (Button)personalizationView.findViewById(R.id.clear_company_website_txt);
		final Button invalidCompanyName = (Button)personalizationView.findViewById(R.id.invalid_company_name_txt);
		final Button invalidAddress1 = (Button)personalizationView.findViewById(R.id.invalid_company_address1_txt);
		final Button invalidAddress2 = (Button)personalizationView.findViewById(R.id.invalid_company_address2_txt);
		final Button invalidCity = (Button)personalizationView.findViewById(R.id.invalid_company_city_txt);
		final Button invalidState = (Button)personalizationView.findViewById(R.id.invalid_company_state_txt);
		final Button invalidZipcode = (Button)personalizationView.findViewById(R.id.invalid_company_zip_code_txt);
		final Button invalidPhone = (Button)personalizationView.findViewById(R.id.invalid_company_phone_txt);
		final Button invalidFax = (Button)personalizationView.findViewById(R.id.invalid_company_fax_txt);
		final Button invalidEmail = (Button)personalizationView.findViewById(R.id.invalid_company_email_txt);
		final Button invalidWebsite = (Button)personalizationView.findViewById(R.id.invalid_company_website_txt);
		
		if (nfxPersonalization != null) {
			companyName.setText(nfxPersonalization.getCompanyName());
			address1.setText(nfxPersonalization.getAddress1());
			address2.setText(nfxPersonalization.getAddress2());
			city.setText(nfxPersonalization.getCity());
			state.setText(nfxPersonalization.getState());
			zipcode.setText(nfxPersonalization.getZipcode());
			phone.setText(nfxPersonalization.getPhone());
			fax.setText(nfxPersonalization.getFax());
			email.setText(nfxPersonalization.getEmail());
			website.setText(nfxPersonalization.getWebsite());
			
			String imageString = nfxPersonalization.getLogo();
			if(imageString != null){
				// The stored logo is Base64 text decoded into a bitmap; with a logo the image slot
				// is 200 px wide and the clear button shows, and without one it is 100 px wide
				// with the hint text.
				byte[] bytearray = Base64.decode(imageString, Base64.DEFAULT);
				Bitmap bmimg = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
				imageview.setImageBitmap(bmimg);
				logoMessage.setVisibility(View.GONE);
				clearLogo.setVisibility(View.VISIBLE);
				imageview.setLayoutParams( new LinearLayout.LayoutParams( 200, LinearLayout.LayoutParams.MATCH_PARENT ) );
			} else {
				logoMessage.setVisibility(View.VISIBLE);
				clearLogo.setVisibility(View.GONE);
				imageview.setLayoutParams( new LinearLayout.LayoutParams( 100, LinearLayout.LayoutParams.MATCH_PARENT ) );
			}
		}
		
		clearLogo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				buildDeleteLogoAlertMessagePopup();
			}
		});
		
		showDeleteButton(companyName, clearCompanyName);
		showDeleteButton(address1, clearAddress1);
		showDeleteButton(address2, clearAddress2);
		showDeleteButton(city, clearCity);
		showDeleteButton(state, clearState);
		showDeleteButton(zipcode, clearZipcode);
		showDeleteButton(phone, clearPhone);
		showDeleteButton(fax, clearFax);
		showDeleteButton(email, clearEmail);
		showDeleteButton(website, clearWebsite);
		
		// Length limits: 128 characters for name, address, city and state, and 32 for zip code,
		// phone and fax; email and website have their own validators.
		validateMaxChar(companyName, invalidCompanyName, 128);
		validateMaxChar(address1, invalidAddress1, 128);
		validateMaxChar(address2, invalidAddress2, 128);
		validateMaxChar(city, invalidCity, 128);
		validateMaxChar(state, invalidState, 128);
		validateMaxChar(zipcode, invalidZipcode, 32);
		validateMaxChar(phone, invalidPhone, 32);
		validateMaxChar(fax, invalidFax, 32);
		validateEmail(email, invalidEmail);
		validateWebsite(website, invalidWebsite);
		
		companyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Each field re-checks its clear button and validity when it loses focus; the
				// clear buttons empty the field, re-check it and give it focus again.
				if(hasFocus==false) {
					showDeleteButton(companyName,clearCompanyName);
					validateMaxChar(companyName, invalidCompanyName, 128);
				}
			}
		});
		
		clearCompanyName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					companyName.setText("");
					showDeleteButton(companyName,clearCompanyName);
					validateMaxChar(companyName, invalidCompanyName, 128);
					companyName.requestFocus();
			}
		});
		
		address1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==false) {
					showDeleteButton(address1,clearAddress1);
					validateMaxChar(address1, invalidAddress1, 128);
				}
			}
		});
		
		clearAddress1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					address1.setText("");
					showDeleteButton(address1,clearAddress1);
					validateMaxChar(address1, invalidAddress1, 128);
					address1.requestFocus();
			}
		});
		
		address2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==false) {
					showDeleteButton(address2,clearAddress2);
					validateMaxChar(address2, invalidAddress2, 128);
				}
			}
		});
		
		clearAddress2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					address2.setText("");
					showDeleteButton(address2,clearAddress2);
					validateMaxChar(address2, invalidAddress2, 128);
					address2.requestFocus();
			}
		});
		
		city.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==false) {
					showDeleteButton(city,clearCity);
					validateMaxChar(city, invalidCity, 128);
				}
			}
		});
		
		clearCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					city.setText("");
					showDeleteButton(city,clearCity);
					validateMaxChar(city, invalidCity, 128);
					city.requestFocus();
			}
		});
		
		state.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==false) {
					
					showDeleteButton(state,clearState);
					validateMaxChar(state, invalidState, 128);
				}
			}
		});
		
		clearState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					state.setText("");
					showDeleteButton(state,clearState);
					validateMaxChar(state, invalidState, 128);
					state.requestFocus();
			}
		});
		
		zipcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==false) {
					showDeleteButton(zipcode,clearZipcode);
					validateMaxChar(zipcode, invalidZipcode, 32);
				}
			}
		});
		
		clearZipcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					zipcode.setText("");
					showDeleteButton(zipcode,clearZipcode);
					validateMaxChar(zipcode, invalidZipcode, 32);
					zipcode.requestFocus();
			}
		});
		
		phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==false) {
					showDeleteButton(phone,clearPhone);
					validateMaxChar(phone, invalidPhone, 32);
				}
			}
		});
		
		clearPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					phone.setText("");
					showDeleteButton(phone,clearPhone);
					validateMaxChar(phone, invalidPhone, 32);
					phone.requestFocus();
			}
		});
		
		fax.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==false) {
					showDeleteButton(fax,clearFax);
					validateMaxChar(fax, invalidFax, 32);
				}
			}
		});
		
		clearFax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					fax.setText("");
					showDeleteButton(fax,clearFax);
					validateMaxChar(fax, invalidFax, 32);
					fax.requestFocus();
			}
		});
		
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==false) {
					showDeleteButton(email,clearEmail);
					validateEmail(email, invalidEmail);
				}
			}
		});
		
		clearEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					email.setText("");
					showDeleteButton(email,clearEmail);
					validateEmail(email, invalidEmail);
					email.requestFocus();
			}
		});
		
		website.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus==false) {
					showDeleteButton(website,clearWebsite);
					validateWebsite(website, invalidWebsite);
				}
			}
		});
		
		website.setOnKeyListener(new android.view.View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the website field validates at once and consumes the key; every other
				// key goes on to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						showDeleteButton(website,clearWebsite);
						validateWebsite(website, invalidWebsite);
						return true;
                    }
				}
				return false;
			}
		});
		
		clearWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					website.setText("");
					showDeleteButton(website,clearWebsite);
					validateWebsite(website, invalidWebsite);
					website.requestFocus();
			}
		});
		
		invalidCompanyName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The warning button explains itself only when the trimmed text is longer than the
				// limit; a 130-character company name produces the 128-character message.
				if (companyName.getText().toString().trim().length() > 0)
					if (companyName.getText().toString().trim().length() > 128) // field maximum length: 128
						buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 128));
			}
		});
		
		invalidAddress1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (address1.getText().toString().trim().length() > 0)
					if (address1.getText().toString().trim().length() > 128) // field maximum length: 128
						buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 128));
			}
		});
		
		invalidAddress2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (address2.getText().toString().trim().length() > 0)
					if (address2.getText().toString().trim().length() > 128) // field maximum length: 128
						buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 128));
			}
		});
		
		invalidCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (city.getText().toString().trim().length() > 0)
					if (city.getText().toString().trim().length() > 128) // field maximum length: 128
						buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 128));
			}
		});
		
		invalidState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (state.getText().toString().trim().length() > 0)
					if (state.getText().toString().trim().length() > 128) // field maximum length: 128
						buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 128));
			}
		});

		invalidZipcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (zipcode.getText().toString().trim().length() > 0)
					if (zipcode.getText().toString().trim().length() > 32) // field maximum length: 32
						buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 32));
			}
		});

		invalidPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (phone.getText().toString().trim().length() > 0)
					if (phone.getText().toString().trim().length() > 32) // field maximum length: 32
						buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 32));
			}
		});

		invalidFax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (fax.getText().toString().trim().length() > 0)
					if (fax.getText().toString().trim().length() > 32) // field maximum length: 32
						buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 32));
			}
		});
		
		invalidEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// For email and website, a trimmed value of 1 to 128 characters shows the format
				// message with the value in quotes, and a longer one shows the 128-character
				// limit.
				if ((email.getText().toString().trim().length() > 0) && (email.getText().toString().trim().length() <= 128))
					buildAlertMessagePopup(getResources().getString(R.string.personalization_email_invalid_format, "'" + email.getText().toString().trim() + "'"));
				else if ((email.getText().toString().trim().length() > 0) && (email.getText().toString().trim().length() > 128))
					buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 128));
			}
		});

		invalidWebsite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if ((website.getText().toString().trim().length() > 0) && (website.getText().toString().trim().length() <= 128))
					buildAlertMessagePopup(getResources().getString(R.string.personalization_website_invalid_format, "'" + website.getText().toString().trim() + "'"));
				else if ((website.getText().toString().trim().length() > 0) && (website.getText().toString().trim().length() > 128))
					buildAlertMessagePopup(getResources().getString(R.string.value_maximumlength_format, 128));
			}
		});
		
		imageview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Save the current values, then let the user pick a logo image
				savePersonalization(companyName.getText().toString(), address1.getText().toString(), address2.getText().toString(),
					city.getText().toString(), state.getText().toString(), zipcode.getText().toString(),
					phone.getText().toString(), fax.getText().toString(), email.getText().toString(), website.getText().toString(), false);
				
				Intent intent = new Intent();
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				// The pick result comes back in onActivityResult as PICK_FROM_FILE.
				startActivityForResult(photoPickerIntent, PICK_FROM_FILE);
			}
		});
	
		// Done is wired as the negative button; the dialog closes on the click, and the fields are
		// saved with the Done flag set.
		personalizationDialogue = new AlertDialog.Builder(personalizationView.getContext(), AlertDialog.THEME_HOLO_LIGHT).setCancelable(false)
				.setTitle(getResources().getString(R.string.settings_personalization)).setView(personalizationView).setNegativeButton(getResources().getString(R.string.action_done), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
							savePersonalization(companyName.getText().toString(),
							address1.getText().toString(), address2.getText().toString(),
							city.getText().toString(), state.getText().toString(), zipcode.getText().toString(),
							phone.getText().toString(), fax.getText().toString(), email.getText().toString(), website.getText().toString(), true);
	
					}
				}).create();
				
		personalizationDialogue.setCanceledOnTouchOutside(false);
		personalizationDialogue.show();
	}	
	
	 /**
	 * Save/update the user provided personalization values in the database. [companyName, address1, address2, city, state,
	 * zipcode, phone, fax, email and website]
	 * 
	 * @param companyNameVal
	 *            user provided company name
	 * @param address1Val
	 *            user provided address1 name
	 * @param address2Val
	 *            user provided address2 name
	 * @param cityVal
	 *            user provided city
	 * @param stateVal
	 *            user provided state
	 * @param zipcodeVal
	 *            user provided zipcode
	 * @param phoneVal
	 *            user provided phone
	 * @param faxVal
	 *            user provided fax
	 * @param emailVal
	 *            user provided email
	 * @param websiteVal
	 *            user provided website
	 */
	private void savePersonalization(String companyNameVal, String address1Val,
			String address2Val, String cityVal, String stateVal,
			String zipcodeVal, String phoneVal, String faxVal, String emailVal, String websiteVal, boolean isFromDoneButton) {
		
		// Hides the keyboard and clears popup_open, so onResume can show the help overlay again.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(personalizationView.getWindowToken(), 0);
		
		SharedPreferenceManager.setPreference(R.string.preference_popup_open, "false");

		/*
		 * Check whether any of the fields has a value.
		 */
		boolean hasValue = false;
		// Each untrimmed value's length is checked, so a field holding only spaces still counts as
		// a value here, although it is saved trimmed.
		if ((companyNameVal.trim() != null && companyNameVal.length() > 0)
				|| (address1Val.trim() != null && address1Val.length() > 0)
				|| (address2Val.trim() != null && address2Val.length() > 0)
				|| (cityVal.trim() != null && cityVal.length() > 0)
				|| (stateVal.trim() != null && stateVal.length() > 0)
				|| (zipcodeVal.trim() != null && zipcodeVal.length() > 0)
				|| (phoneVal.trim() != null && phoneVal.length() > 0)
				|| (faxVal.trim() != null && faxVal.length() > 0)
				|| (emailVal.trim() != null && emailVal.length() > 0)
				|| (websiteVal.trim() != null && websiteVal.length() > 0)) {
			hasValue = true;
		}

		try {
			// Writes when a record already exists or any field has a value, so an all-empty first
			// save stores nothing.
			if (NFXPersonalization.getPersonalizationSize() != 0 || hasValue) {
				NFXPersonalization.createPersonalization(companyNameVal.trim(), address1Val.trim(),
						address2Val.trim(), cityVal.trim(), stateVal.trim(),
						zipcodeVal.trim(), phoneVal.trim(), faxVal.trim(),
						emailVal.trim(), websiteVal.trim());
			}
			
			// Only Done updates the ask-later flag: any value turns it off and sets dont_ask_ltr;
			// with no values it turns off only when dont_ask_ltr is already "true", and on
			// otherwise.
			if (isFromDoneButton) {
			String dontAskLater = SharedPreferenceManager.getPreference(R.string.preference_get_started_dont_ask_ltr);
			
				if (hasValue) {
					SharedPreferenceManager.setPreference(R.string.preference_get_started_ask_later, false);
					SharedPreferenceManager.setPreference(R.string.preference_get_started_dont_ask_ltr, "true");
				} else if (dontAskLater != null && dontAskLater.equalsIgnoreCase("true"))
					SharedPreferenceManager.setPreference(R.string.preference_get_started_ask_later, false);
				else
					SharedPreferenceManager.setPreference(R.string.preference_get_started_ask_later, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isFromDoneButton) {
			// Done continues to Pick a Form only when the first-use popup was answered "Yes";
			// buildPickaFormPopup then clears that answer.
			boolean answeredGetStartedYes = SharedPreferenceManager.getBooleanPreference(R.string.preference_get_started_yes);
			
			if (answeredGetStartedYes) {
				buildPickaFormPopup();
			}
		}
	}
	
	protected void buildDeleteLogoAlertMessagePopup () {
		
		AlertDialog d = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
		.setCancelable(false)
		.setMessage(getResources().getString(R.string.customizablecompanylogo_confirmdelete_message))
		.setPositiveButton(getResources().getString(R.string.action_delete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						
						// Deletes the stored logo and puts the current popup back into its no-logo
						// state, 100 px wide with the camera placeholder; the views come from the
						// most recently inflated personalization layout.
						NFXPersonalization.deletePersonalizationImageData();
												
						final ImageView imageview = (ImageView) personalizationView.findViewById(R.id.company_logo);
						final TextView logoMessage = (TextView) personalizationView.findViewById(R.id.company_logo_message);
						final Button clearLogo = (Button) personalizationView.findViewById(R.id.clear_company_logo);
						imageview.setLayoutParams( new LinearLayout.LayoutParams( 100, LinearLayout.LayoutParams.MATCH_PARENT ) );
						imageview.setImageResource(R.drawable.camer_icon);
						logoMessage.setVisibility(View.VISIBLE);
						clearLogo.setVisibility(View.GONE);
					}
				})
		.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {			
							
			}

		}).create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	/**Display "Pick a Form" popup dialog.
	 */
	private void buildPickaFormPopup() {
		
		// Clearing get_started_yes here stops a later personalization Done from opening this popup
		// again.
		SharedPreferenceManager.setPreference(R.string.preference_get_started_yes, false);
		SharedPreferenceManager.setPreference(R.string.preference_popup_open, "true");

		LayoutInflater factory = LayoutInflater.from(this);
		View pickaformView = factory.inflate(R.layout.pick_form, null);
		Button pickForm = (Button)pickaformView.findViewById(R.id.pick_form_btn);
		TextView guidanceTextView = (TextView)pickaformView.findViewById(R.id.guidanceTextView);
		// The guidance text fills its format placeholder with the default-documents string.
		String guidanceText = getResources().getString(R.string.guidance_createfirstdocument_format, getResources().getString(R.string.default_documents));
		guidanceTextView.setText(guidanceText);
		
		pickFormDialogue = new AlertDialog.Builder(pickaformView.getContext(), AlertDialog.THEME_HOLO_LIGHT).setCancelable(false)
				.setTitle(getResources().getString(R.string.guidance_doclist_composebutton_description)).setView(pickaformView).create();
		
		pickForm.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
							if (pickFormDialogue != null)
							{
								pickFormDialogue.cancel();
							}
							buildNewFormPopup();
					}
				
			});
		
		pickFormDialogue.setCanceledOnTouchOutside(false);
		pickFormDialogue.show();
	}
	
	/**Reloads the list of documents asynchronously.
	 */
	public void reloadDocumentList()
	{
			// Each call starts a new load and replaces mListTask, so onPause and onDestroy cancel
			// only the latest load.
			mListTask = new DocumentListTask().execute();
	}
	
	public void resyncLogin()
	{
		// Runs a SyncProcess in resync mode; when it finishes, ResyncRequest reloads both
		// templates and documents.
		new ResyncRequest().execute();
	}
	
	/**Display the resync reminder popup.
	 */
	protected void buildResyncNotificationPopup() {
		String message = getResources().getString(R.string.sync_notificationonline_msg);
		// The offline message is used when the offline preference is exactly "ON".
		if (SharedPreferenceManager.getPreference(R.string.preference_offline) != null && SharedPreferenceManager.getPreference(R.string.preference_offline).equals("ON"))
			message = getResources().getString(R.string.sync_notificationoffline_msg);
		
		AlertDialog d = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
		.setCancelable(false)
		.setTitle(getResources().getString(R.string.syncnotificationview_title))
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_synchronize),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Opens the resync login, dismisses a pending security time-out dialog,
						// and stores now as the reminder date.
						new LoginDialog(thisActivity).buildLoginPopup(LoginDialog.RESYNC_MODE);
						if (securityTimeOutDialog != null) {
							securityTimeOutDialog.dismiss();
							securityTimeOutDialog = null;
						}
						// Uses the same date pattern onResume parses; storing it switches later
						// checks to the 24000-unit snooze branch, so the next popup is at least a
						// day away.
						SharedPreferenceManager.setPreference(R.string.preference_reminder_date,
								new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz").format(new Date()));
					}
				})
		.setNegativeButton(getResources().getString(R.string.action_asklater),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// "Ask later" only stores the reminder time, so onResume shows the popup
						// again once 24000 units, one day, have passed.
						SharedPreferenceManager.setPreference(R.string.preference_reminder_date,
								new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz").format(new Date()));
					}
				}).create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	/**Loads the list of templates asynchronously and adds them to formList.
	 */
	private class FormListTask extends AsyncTask<Void, Void, Void>
	{
		// hold a list of forms to be added to formList arraylist.
		private ArrayList<HashMap<String, String>> formTempList = new ArrayList<HashMap<String, String>>();
	      		           
	    @Override
	    protected Void doInBackground(Void... voids) 
	    {	
    	    try 
    	    {
            	// Each listed template is fetched again by id, and its name, id and modified date
            	// become strings in a map for the form list adapter.
            	for (NFXTemplate template : NFXTemplate.getTemplateList())
            	{
    	    		template = NFXTemplate.queryForId(template.getTemplateId());
            		
            		HashMap<String, String> data = new HashMap<String, String>();
            		data.put("templateName", template.getName());
            		data.put("templateId", String.valueOf(template.getTemplateId()));
            		data.put("templateCreationDate", template.getModifiedDate().toString());
            		formTempList.add(data);
				} 
    	    } 
    	    catch (SQLException e) 
	    	{
				e.printStackTrace();
			}
		    return null;
	    }
	       
	    @Override
	    protected void onPostExecute(Void param) 
	    {
			    // Runs on the UI thread, replacing the shared formList's contents in place so
			    // adapters that hold it keep their reference.
			    getFormsList().clear();
			    getFormsList().addAll(formTempList);
	    }
    	
	} // End of FormListTask class
	
	/**This class reloads the Document List asynchronously.
	 *
	 */
	private class DocumentListTask extends AsyncTask<Void, Void, Void>
	{
	   // hold a list of documents to be added to documentArrayList arraylist.
       private ArrayList<HashMap<String, String>> documentTempList = new ArrayList<HashMap<String, String>>();
       
	   @Override
	   protected Void doInBackground(Void... voids) 
	   {	
	        try 
	        {
	        	NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity,
	    				"background");
	        	// Resets the submitter's "background ran" flag, which onCreateOptionsMenu checks
	        	// to decide whether to reload.
	        	if (nfRequestBackground != null)
	        		nfRequestBackground.setBackgroundRan(false);
            	
	        	List<NFXDocument> documentList = NFXDocument.getDocumentList();
	        	// Overwrites the shared count field with the number of documents.
	        	count = documentList.size();
            	for (NFXDocument document : documentList)
                {
                    document = NFXDocument.queryForId(document.getDocumentId());
                    
                    HashMap<String, String> data = new HashMap<String, String>();
                    
                    // A document whose template no longer exists is listed with an empty template
                    // name; tapping it later shows the missing-template alert.
                    NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId(), false);
                    if (template != null)
                    	data.put("templateName", template.getName());
                    else
                    	data.put("templateName", "");
                    data.put("documentName", document.getName());
                    data.put("documentModifiedDate", document.getModifiedDate().toString()); 
                    data.put("templateId", Long.toString(document.getTemplateId()));
                    data.put("documentId", Integer.toString(document.getDocumentId()));
                    
                    // Drawable resource ids are stored as strings so the row map stays
                    // String-to-String: the review icon is enabled for closed documents.
                    if(document.isClosed())
                    	data.put("review", Integer.toString(R.drawable.ic_review_en));
                    else
                    	data.put("review", Integer.toString(R.drawable.ic_review_dis));
                    
                    // The submitted icon is enabled only with a non-empty runtime id and a
                    // submitted date.
                    if ( document.getRuntimeId() != null && document.getRuntimeId().length() != 0 && document.getSubmittedDate() != null )
                    	data.put("submitted", Integer.toString(R.drawable.ic_sync_en));
                    else {
                    	data.put("submitted", Integer.toString(R.drawable.ic_sync_dis));
                    }
                    
                    data.put("documentRunTimeId", document.getRuntimeId());

                    documentTempList.add(data);
                }
			}
	        catch (Exception e)
	        {
				e.printStackTrace();
			}

		    return null;
	   }
		      
	   @Override
	    protected void onPostExecute(Void param) 
	   {
		    try 
	        {
			    // Both lists are cleared and refilled on the UI thread; the snapshot is copied
			    // from the filled display list, so the two share the same maps.
			    documentArrayList.clear();
			    documentOriginalList.clear();
				getDocumentList().addAll(documentTempList);
				documentOriginalList.addAll(getDocumentList());
				
				sort_help_guide.setVisibility(View.VISIBLE);
				edit_help_guide.setVisibility(View.VISIBLE);
				
				if (documentArrayList.size() == 0)
		    	{
					noDocsDisplay.setVisibility(View.VISIBLE);
					if(strInEnterprise.equalsIgnoreCase("true")) {
						sort_help_guide.setVisibility(View.GONE);
						edit_help_guide.setVisibility(View.GONE);}
					else {
					buttonsBar.setVisibility(View.VISIBLE);
					editButton.setEnabled(false);
					}
					// Reads the demo preference without a null check; with no documents, the
					// buttons bar is hidden only in non-demo enterprise mode.
					if(SharedPreferenceManager.getPreference(R.string.preference_demo).equals("false") && strInEnterprise.equalsIgnoreCase("true"))
						buttonsBar.setVisibility(View.GONE);
				}
				else
				{
					buttonsBar.setVisibility(View.VISIBLE);
					noDocsDisplay.setVisibility(View.GONE);
					editButton.setEnabled(true);
				}
				formInstanceListAdapter.notifyDataSetChanged();

				// If "Submit" menu should be set to visible
				if (submitItem != null) {
					
					// The submit action shows only when background submit is off, the app is in
					// enterprise mode, and at least one document is listed.
					submitItem.setVisible(false);
					if (!SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on) && strInEnterprise.equalsIgnoreCase("true")) {
						if (documentArrayList.size() > 0) // If available for submission
							submitItem.setVisible(true);
					}
					
				}
				
			}
	        catch (Exception e)
	        {
				e.printStackTrace();
			}
	    }
	      
	} // End of DocumentListTask class
	
	public class ResyncRequest extends SyncProcess {

		public ResyncRequest() {
		}
		
		@Override
		protected void onPreExecute() {
			// Resync mode is set before the base class's pre-execute step runs.
			setIsResync();
			super.onPreExecute();
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	        // After a resync, templates are reloaded and, once the base handling is done, the
	        // document list is too.
	        new FormListTask().execute();
			super.onPostExecute(result);
			reloadDocumentList();
	    }
		
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.enterprise_document_list_menu, menu );
		// Records in a preference that this menu has been created.
		SharedPreferenceManager.setPreference(
				R.string.preference_on_create_form_ins_called, "true");

		final MenuItem item = menu.findItem(R.id.menu_search);
		
		searchView = (SearchView)item.getActionView();
		
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
			
		// Collapsing the search view shows the full list again and reloads it from the database.
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
	            @Override
	            public boolean onMenuItemActionExpand(MenuItem item) {
	            	// Don't need to implement any extra code here
                    return true;
	            }

	            @Override
	            public boolean onMenuItemActionCollapse(MenuItem item) {

	        		RelativeLayout noResultLayout = (RelativeLayout) findViewById(R.id.noResultLayout);
	        		noResultLayout.setVisibility(View.GONE);

	        		ListView listViewFIL = (ListView)findViewById(R.id.listview);
	        		listViewFIL.setVisibility(View.VISIBLE);
	        		reloadDocumentList();
	                return true;
	            }

		});
		
		submitItem = menu.findItem(R.id.submit);

		if (submitItem != null) {
			submitItem.setVisible(false);
			// Same visibility rule for the submit action as after a reload.
			if (!SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on) && strInEnterprise.equalsIgnoreCase("true")) {
				if (documentArrayList.size() > 0) // If available for submission
					submitItem.setVisible(true);
			}
		}

		MenuItem submitResultsItem = menu.findItem(R.id.submit_results);
		if (submitResultsItem != null) {
			NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity,
					"background");
			if (nfRequestBackground != null) {
				// The submitter supplies the submit-results icon; without one the title-bar
				// progress spinner is switched off.
				Drawable d = nfRequestBackground.getDisplaySubmitResults();
				if (d != null) {
					submitResultsItem.setIcon(d);
					submitResultsItem.setVisible(true);
				}
				else
					setProgressBarIndeterminateVisibility(false);
			}
			if (nfRequestBackground != null) {
				// Documents are reloaded when the background submitter has run since the last
				// DocumentListTask reset its flag.
				if (nfRequestBackground.getBackgroundRan()) // if the background process was ran need to reload documents
					reloadDocumentList();
			}
		}
		
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu ( Menu menu ) {
        super.onPrepareOptionsMenu(menu);

		// While a search query is stored, every menu preparation reloads the document list and
		// hides the no-results view.
		if (searchQueryString != null && searchQueryString.length() > 0) 
		{
			RelativeLayout noResultLayout = (RelativeLayout) findViewById(R.id.noResultLayout);
			noResultLayout.setVisibility(View.GONE);
			ListView listViewFIL = (ListView) findViewById(R.id.listview);
			listViewFIL.setVisibility(View.VISIBLE);
			reloadDocumentList();
		}
	        
		MenuItem resyncItem = menu.findItem(R.id.resync);
		if (resyncItem != null) {
			// The resync icon is enabled while the sync flag is set; outside demo mode it is shown
			// disabled otherwise, and in demo mode it keeps its default icon.
			if (SharedPreferenceManager.getBooleanPreference(R.string.preference_sync)) {
				resyncItem.setIcon(R.drawable.ic_resync_enabled);
			} else if (!SharedPreferenceManager.getBooleanPreference(R.string.preference_sync) && SharedPreferenceManager.getPreference(R.string.preference_demo) !=  null && !SharedPreferenceManager.getPreference(R.string.preference_demo).equals("true")) {
				resyncItem.setIcon(R.drawable.ic_resync_disabled);
			}
		}
				
		return true;
    }
	
	@Override
	public boolean onQueryTextChange(String query) 
	{
		try 
		{
			// The full list is restored before filtering, so each keystroke filters all documents,
			// not the previous results; the query is lower-cased first.
			getDocumentList().clear();
			getDocumentList().addAll(documentOriginalList);
			showResults(query.toLowerCase());
		} 
		catch (SQLException exception) 
		{
			exception.printStackTrace();
		}
		
		return true;
	}

	
	@Override
	public boolean onQueryTextSubmit(String query) 
	{
		try 
		{
			// Filters with the query exactly as typed; returning false lets the SearchView also
			// apply its default submit handling.
			showResults(query);
		} 
		catch (SQLException exception) 
		{
			exception.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onClose() 
	{
		try 
		{
			// An empty query restores the list view; returning false lets the SearchView clear and
			// collapse itself as usual.
			showResults("");
		} 
		catch (SQLException exception) 
		{
			exception.printStackTrace();
		}
		
		InputMethodManager imm = (InputMethodManager)getSystemService(
	      Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		
		// Reloads from the database only when the list still has rows after clearing.
		if(getDocumentList().size() != 0)
		{
			reloadDocumentList();
		}
		return false;
	}
	
	private void showResults(String query) throws SQLException 
	{
		
		searchQueryString = query;
		
		if (query.length() > 0) 
		{
			// A non-empty query is handed to the adapter's filter, which updates the displayed
			// rows itself.
			formInstanceListAdapter.getFilter().filter(query);
		}
		else
		{
			ListView listViewFIL = (ListView) findViewById(R.id.listview);
			listViewFIL.setVisibility(View.VISIBLE);
			listViewFIL.refreshDrawableState();

			RelativeLayout adapterNoResultView = (RelativeLayout) findViewById(R.id.noResultLayout);

			adapterNoResultView.setVisibility(View.GONE);
			sort_help_guide.setVisibility(View.VISIBLE);
			edit_help_guide.setVisibility(View.VISIBLE);

			// With an empty query and no documents, the empty-state screen shows; in enterprise
			// mode the edit button stays enabled but the sort and edit guides are hidden.
			if(documentArrayList.size() == 0)
			{
				noDocsDisplay.setVisibility(View.VISIBLE);
				if(strInEnterprise.equalsIgnoreCase("true")) {
					editButton.setEnabled(true);
					sort_help_guide.setVisibility(View.GONE);
					edit_help_guide.setVisibility(View.GONE);	
				} else {
					buttonsBar.setVisibility(View.VISIBLE);
					editButton.setEnabled(false);
				}
			}
			formInstanceListAdapter.notifyDataSetChanged();
		}
	}
	
	/**Responsible for handling events when menu items are selected.
	 * @param id Selected optionsItem id
	 */
	@Override
	public void optionsItemSelected(final int id) {
		// Any menu action first hides the help overlay.
		final RelativeLayout rel_help_guide =  (RelativeLayout) findViewById( R.id.formlist_helpguide );
		if( rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE ) {
		   	rel_help_guide.setVisibility( View.GONE );
		}

		switch (id) 
		{
		case R.id.new_form: 
		{
            buildNewFormPopup();
            break;
		}
		case R.id.resync: 
		{
			// First check if network available
			if (!NetworkUtil.isOnline(getApplicationContext())) { //Display proper Network error
				showNetworkError();
			} else { // Network available
				new LoginDialog(thisActivity).buildLoginPopup(LoginDialog.RESYNC_MODE); // show resync login popup
			}
			break;
		}
		case R.id.submit_results:
		{
			buildLogPopup();
			break;
		}
		default:
		{
			// Items not handled here go to the base activity.
			super.optionsItemSelected( id );
			break;
		}
			
		}
		
	}//End of optionsItemSelected
	
	/**DocumentsSwipeListViewListener implementation*/
	public class DocumentsSwipeListViewListener extends BaseSwipeListViewListener {
	
	    @Override
	    public void onListChanged() {
	    	// Any swiped-open row closes whenever the list contents change.
	    	documentListView.closeOpenedItems();
	    }
		
	    @Override
	    public void onClickFrontView(int position) {
	    	// Front and back taps both open the document at that row.
	    	onClick(position);
	    }
	    
	    @Override
	    public void onClickBackView(int position) {
	    	onClick(position);
	    }
	    
	    public void onClick(int position) {
	    	
	    	// Row data comes from documentArrayList by position, so the position must refer to the
	    	// list as currently displayed.
	    	NFXTemplate template = NFXTemplate.queryForId(Long.valueOf(documentArrayList.get(position).get("templateId")));
	    	
	    	if (template == null) { // Template not exist
				String templateNotExistsMsg = getResources().getString(R.string.doclist_missingtemplate_msg);
				buildAlertMessagePopup (templateNotExistsMsg);
			} else {
				boolean canOpen = true;
				NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity,
						"background");
				// Without a background submitter, opening is always allowed; with one, it may
				// refuse, and the user sees the documents-being-submitted alert.
				if (nfRequestBackground != null)
					canOpen = nfRequestBackground.checkOpenDocument(
							Integer.valueOf(documentArrayList.get(position).get("documentId")));
				if (canOpen) {
					
					NFXTemplate.loadPageLayout(Long.valueOf(documentArrayList.get(position).get("templateId")));

					Intent intent = new Intent(getApplicationContext(), FormActivity.class);
					intent.putExtra("templateId", Long.valueOf(documentArrayList.get(position).get("templateId")));
					intent.putExtra(DOCUMENT_ID, Integer.valueOf(documentArrayList.get(position).get("documentId")));
					intent.putExtra("documentName", documentArrayList.get(position).get("documentName"));
					
					startActivity(intent);
				}
				else {
					String documentIncomingAlert = getResources().getString(R.string.documents_being_submitted);
					buildAlertMessagePopup (documentIncomingAlert);			
				}
			}
    	
	    }
	}//End of DocumentsSwipeListViewListener
	
}
