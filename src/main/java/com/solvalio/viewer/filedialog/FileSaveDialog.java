package com.solvalio.viewer.filedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.viewer.tile.ViewUtils;

import java.io.File;

/**
 * File Save dialog that has features of a FileBrowserDialog but includes an edit field to enter the name of the file to be saved.
 * 
 */
public class FileSaveDialog extends FileBrowserDialog implements TextView.OnEditorActionListener, android.view.View.OnClickListener {
	protected EditText etSaveFileName;
	protected ImageButton ibSave;
	protected SaveHandler mHandler;
	protected File m_SelectedFile = null;

	/**
	 * Constructor
	 * 
	 * @param saveHandler
	 *            - Saves the document to the chosen path.
	 * @param dir
	 *            - Starting directory.
	 * @param defaultname
	 *            - Default name for file.
	 */
	public FileSaveDialog(SaveHandler saveHandler, File dir, String defaultname) {
		super(saveHandler.getActivity(), null);

		mHandler = saveHandler;
		etSaveFileName.setOnEditorActionListener(this);
		ibSave.setOnClickListener(this);

		if (!GeometryUtils.isBlank(defaultname)) {
			etSaveFileName.setText(defaultname);
		}

		if (dir == null) {
			// use the default dir, if not available, fall back to the root
			// directory
			dir = ViewUtils.getDefaultDirectory();
			if (!dir.exists())
				dir = new File("/");
		}

		browseTo(dir);
	}

	/**
	 * EventHandler for the Save button clicked.
	 */
	public void onClick(View v) {
		if (v == ibSave) {
			saveEnteredName();
		}
	}

	/**
	 * EventHandler for the Done action of the file name field.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			saveEnteredName();
			return true;
		}
		return false;
	}

	/**
	 * Checks the file name enters by the user and initiates the save or overwrite file handler.
	 */
	private void saveEnteredName() {
		String newName = etSaveFileName.getText().toString().trim();
		// If name is empty, error message.
		if (GeometryUtils.isBlank(newName))
			ViewUtils.showMessage(mHandler.getActivity(), StringLookup.get("filenamemaynotbeblank"));
		else {
			// Check for .pdf
			if (!newName.toLowerCase().endsWith(".pdf"))
				// Tack on .pdf
				newName += ".pdf";
			File newFile = new File(mCurrDir, newName);
			// Check to see if file already exists.
			if (newFile.exists()) {
				m_SelectedFile = newFile;
				overwriteSelected();
			} else {
				// Save file & dismiss dialog.
				save(newFile.getPath());
				FileSaveDialog.this.dismiss();
			}
		}

	}

	// Override FileBrowserDialog Method
	protected View getContentView(Context context) {
		int padding = ViewUtils.dpToPx(2, context);

		// Create file name edit field.
		etSaveFileName = new EditText(context);
		etSaveFileName.setHint(StringLookup.get("enterfilename..."));
		etSaveFileName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etSaveFileName.setSingleLine();
		LinearLayout.LayoutParams edittextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		edittextParams.weight = 1;
		etSaveFileName.setLayoutParams(edittextParams);

		// Create save button.
		ibSave = new ImageButton(context);
		ibSave.setImageBitmap(ViewUtils.loadIcon("save", context, getClass()));
		ibSave.setBackgroundDrawable(null);
		LinearLayout.LayoutParams saveImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		saveImageParams.weight = 0;
		ibSave.setLayoutParams(saveImageParams);

		// Create & populate layout for file entry row.
		LinearLayout llFindRow = new LinearLayout(context);
		llFindRow.setOrientation(LinearLayout.HORIZONTAL);
		llFindRow.setPadding(padding, padding, padding, padding);
		llFindRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		llFindRow.setBackgroundColor(Color.argb(170, 170, 170, 170));
		llFindRow.addView(etSaveFileName);
		llFindRow.addView(ibSave);

		// Create file/folder list view.
		lvFiles = new ListView(context);
		lvFiles.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		lvFiles.setDrawSelectorOnTop(false);

		// Create parent layout and add components created above.
		LinearLayout llParentLayout = new LinearLayout(context);
		llParentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		llParentLayout.setBackgroundColor(Color.BLACK);
		llParentLayout.setOrientation(LinearLayout.VERTICAL);
		llParentLayout.addView(llFindRow);
		llParentLayout.addView(lvFiles);

		return llParentLayout;
	}

	/**
	 * Override ListView ItemClick Event Handler
	 * 
	 * Handle selection change.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// First item is the up entry.
		File fselected = null;

		// Set selected item, if not first item.
		if (position > 0)
			fselected = getAdapter().getListItems().get(position - 1);

		// Ignore the selection if it is a directory.
		if (fselected != null && fselected.isDirectory())
			fselected = null;

		if (fselected != null) {
			m_SelectedFile = fselected;
			overwriteSelected();
		} else
			// Allow default file browsing behavior to happen for folders.
			super.onItemClick(parent, view, position, id);
	}

	/**
	 * Ask user if they want to overwrite already existing file.
	 */
	protected void overwriteSelected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(StringLookup.get("areyousureoverwrite") + " " + m_SelectedFile.getName() + "?").setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FileSaveDialog.this.save(m_SelectedFile.getPath());
						FileSaveDialog.this.dismiss();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Perform the save.
	 * 
	 * @param filepath
	 *            - path of file to save
	 */
	protected void save(String filepath) {
		mHandler.saveToPath(filepath);
	}
}
