/*
 * Handles an incoming CSV file. Outside Pro mode it copies the file named by the intent data and
 * runs the import on a background task. In Pro mode it sends the user to the document list with an
 * error toast instead. The task rejects schemes other than content and file, imports only when
 * demo mode is inactive and a user is logged in, and otherwise routes to login or to the document
 * list. Preference flags are set on create, resume and stop.
 */
package net.qualavik.naturalforms.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.CsvImport;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

public class CsvImportActivity extends NaturalFormsActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CSV import is not available in Pro mode
        String isInProModeString = SharedPreferenceManager.getPreference(R.string.preference_in_pro_mode);
        // Set before the mode check, so it is recorded on both paths.
        SharedPreferenceManager.setPreference(R.string.preference_in_csv_import, "true");
        
        // A missing preference counts as not Pro, so the import runs.
        if (isInProModeString == null || !isInProModeString.equalsIgnoreCase("true")) {
        	Intent nfIntent = getIntent();
    		// Copying runs on the UI thread before the task starts.
    		CsvImport.copyCsvFile(nfIntent.getData(), getApplicationContext(), nfIntent);
        	new CsvImportTask().execute();
        } else {
        	Intent intent = new Intent(getApplicationContext(), DocumentActivity.class);
            // CLEAR_TASK together with NEW_TASK starts DocumentActivity in a fresh task, dropping
            // the current back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Toast toast = Toast.makeText(this, getResources().getString(R.string.csv_import_pro_error), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);          			
			toast.show();
			finish();
        }
    }
    
    private class CsvImportTask extends AsyncTask<Void, Void, Void> {

        // can use UI thread here
        @Override
        protected void onPreExecute() {
    	    progressDialogMessage = getResources().getString(R.string.csv_import_please_wait);
            showProgressDialog(progressDialogMessage);
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(Void... params) {
    		// -1 means nothing is opened; it stays -1 when the scheme guard returns early.
    		Integer documentId = -1;

        	// getScheme is read only after getData is known to be non-null; any scheme other than
        	// content or file ends the task with no navigation and without finishing.
        	if (getIntent().getData() == null || 
        	    (!getIntent().getScheme().equals("content") && !getIntent().getScheme().equals("file"))) {
    		    return null;
    		}
    		
        	// Demo mode counts as active only when preference_demo is set and not "false" and
        	// preference_is_demo_mode_active is "true"; any other combination leads to the import
        	// path.
        	if (SharedPreferenceManager.getPreference(R.string.preference_demo) == null ||
        		SharedPreferenceManager.getPreference(R.string.preference_demo).equals("false") ||
	     	    SharedPreferenceManager.getPreference(R.string.preference_is_demo_mode_active) == null ||
	     	    !SharedPreferenceManager.getPreference(R.string.preference_is_demo_mode_active).equals("true")) {

        		NaturalFormsApplication nfApplication = NaturalFormsApplication.GetInstance();
          		
        	  	if (nfApplication.getIsUserLoggedIn()) {        		

            		documentId  = CsvImport.readCsvFile(CsvImportActivity.this);

        	    	// -1 from readCsvFile opens nothing, 0 opens the document list without an id,
        	    	// and any other value is passed as "documentId"; the activity finishes in all
        	    	// three cases.
        	    	if (documentId != -1) {	
            	        Intent intent = new Intent(getApplicationContext(), DocumentActivity.class);
        	 	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	  	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	  	        if (documentId != 0) {
        	  	            intent.putExtra("documentId", documentId);
        	  	        }
  			            startActivity(intent);
        	      	}
        		    finish();
        	  	} else if (SharedPreferenceManager.getPreference(R.string.preference_demo) == null ||
      	              SharedPreferenceManager.getPreference(R.string.preference_demo).equals("false") ||
                	  SharedPreferenceManager.getPreference(R.string.preference_is_demo_mode_active) == null ||
                	  SharedPreferenceManager.getPreference(R.string.preference_is_demo_mode_active).equals("false") ||
                	  SharedPreferenceManager.getPreference(R.string.preference_userId) == null ||
                	  SharedPreferenceManager.getPreference(R.string.preference_userId).equals("0")) {
            		    // Login user because of a CSV import and there was no logged in user
        	      	    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
          	  	        // NEW_TASK is needed because the start is made from the application
          	  	        // context rather than from an activity.
          	  	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          		    startActivity(intent);
          		    finish();
        	  	}
     	    } else {
         	    // Demo mode is active: go to the document list without importing.
         	    Intent intent = new Intent(getApplicationContext(), DocumentActivity.class);
        	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	    startActivity(intent);
          	    finish();
     	    }
    	    
        	return null;
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final Void unused) {
            // Runs on the UI thread after doInBackground returns, including the early-return case.
            dismissProgressDialog();
        }
    }    
    
    @Override
    public void onResume() {
        SharedPreferenceManager.setPreference(R.string.preference_in_csv_on_resume,  "true");
        super.onResume();
    }

	@Override
	public void onStop() {
        SharedPreferenceManager.setPreference(R.string.preference_in_csv_on_stop,  "true");    	
		super.onStop();
	}
}
