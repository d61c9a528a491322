/*
 * Shows the option list for one template field and returns the user's choice to the caller.
 * Options come from NFXDataSource for the template id and field name in the intent, and the row
 * matching the current value, compared case-insensitively, is scrolled into view. Picking a row
 * returns that option with newlines stripped, Clear returns an empty value, and Cancel returns no
 * result. Every exit path, back press included, resets preference_dialog_activity_active, which
 * onCreate sets to true.
 */
package net.qualavik.naturalforms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import net.qualavik.naturalforms.CustomAdapter;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDataSource;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

public class DialogActivity extends NaturalFormsActivity {

	private String fieldName;
    public final static String TEMPLATE_ID = "templateId";
    public final static String FIELD_NAME = "fieldName";
    public final static String OPTION_LIST_NAME = "optionListName";
	public final static String SELECTED_ITEM = "selectedItem";
	public final static String FIELD_VALUE = "fieldValue";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    SharedPreferenceManager.setPreference(R.string.preference_is_paused, false);

		setTitle(getResources().getString(R.string.doclist_select_contextmenu_title) + "  " + getIntent().getExtras().getString(OPTION_LIST_NAME));	
		setContentView(R.layout.dialog);

		fieldName = getIntent().getExtras().getString(FIELD_NAME);
        String selectedItem = getIntent().getExtras().getString(SELECTED_ITEM);
        final ArrayList<String> optionsList = NFXDataSource.getOptions(getIntent().getExtras().getLong(TEMPLATE_ID), fieldName);

        // Stays 0 when nothing matches, including a null selectedItem; with duplicate matches the
        // last one wins because the loop does not stop early.
        Integer idx = 0;
        for (int i = 0; i < optionsList.size(); i++) {
            if (optionsList.get(i).equalsIgnoreCase(selectedItem)) {
                idx = i;
            }
        }
        
        SharedPreferenceManager.setPreference(R.string.preference_dialog_activity_active, true);
        final ListView listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(new CustomAdapter(this, android.R.layout.simple_list_item_1, optionsList));
        listView.setSelection(idx);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
          	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	   Intent resultIntent = new Intent();
        	   // Newlines are stripped only from the returned value; the list still shows each
        	   // option as stored.
        	   resultIntent.putExtra(FIELD_VALUE, optionsList.get(position).replaceAll("\n",""));
           	   resultIntent.putExtra(FIELD_NAME, fieldName);
                
        	   setResult(RESULT_OK, resultIntent);
               // Set on the choose, clear and cancel paths but not on back press.
               SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
               SharedPreferenceManager.setPreference(R.string.preference_dialog_activity_active, false);

        	   finish();
            }
        });

		final Button cancel = (Button) findViewById(R.id.cancel);
        final Button clear = (Button) findViewById(R.id.clear);
        cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard using the button's window token before closing.
                imm.hideSoftInputFromWindow(cancel.getWindowToken(), 0);
			    SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
			    SharedPreferenceManager.setPreference(R.string.preference_dialog_activity_active, false);

				finish();				
			}
		});

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent resultIntent = new Intent();
        	    resultIntent.putExtra(FIELD_VALUE, "");
           	    resultIntent.putExtra(FIELD_NAME, fieldName);
             	    
        	    // Clear reports RESULT_OK with an empty value, while cancel leaves the default
        	    // result.
        	    setResult(RESULT_OK, resultIntent);
                SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
                SharedPreferenceManager.setPreference(R.string.preference_dialog_activity_active, false);
                
               	finish();
            }
        });
        
        // Touches outside the dialog window do not close it, so it ends only through a row, the
        // buttons or back, each of which resets the active flag.
        setFinishOnTouchOutside(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reset after super, which finishes the activity by default.
		SharedPreferenceManager.setPreference(R.string.preference_dialog_activity_active, false);
	}
}
