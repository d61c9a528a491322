package com.solvalio.viewer.filedialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvalio.viewer.tile.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Simple filesystem browser dialog listing directories and the files with the given extensions.
 * 
 */

public class FileBrowserDialog extends Dialog implements AdapterView.OnItemClickListener {

	private class FileComparator implements Comparator<File> {

		@Override
		public int compare(File a, File b) {
			if (a.isDirectory() && b.isDirectory() || a.isFile() && b.isFile()) {
				return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
			}

			if (a.isDirectory())
				return -1;
			return 1;
		}

	}

	private FileListAdapter adapter;

	protected File mCurrDir;

	private Vector<String> extensions;
	protected ListView lvFiles;

	private String selectedPath;

	/**
	 * Creates a new file browser dialog
	 * 
	 * @param context
	 *            the parent activity
	 * @param extensions
	 *            a list of lower case file extensions without dots, defaults to pdf when null
	 */
	public FileBrowserDialog(Context context, Vector<String> extensions) {
		super(context, android.R.style.Theme);
		setContentView(getContentView(getContext()));
		this.extensions = extensions;

		if (this.extensions == null) {
			this.extensions = new Vector<String>();
			this.extensions.add("pdf");
		}

		lvFiles.setOnItemClickListener(this);
		lvFiles.setAdapter(getAdapter());
		lvFiles.setFastScrollEnabled(true);
				
		updateTitle();
	}

	/**
	 * Update the title whenever the directory changes - make it in sync with current directory FULL PATH
	 */
	private void updateTitle() {
		setTitle(mCurrDir.getPath());
	}

	/**
	 * Shows the contents of the selected directory
	 * 
	 * @param dir
	 *            the directory to show, root when null
	 */
	protected void browseTo(File dir) {
		mCurrDir = dir == null ? new File("/") : dir;

		updateTitle();

		List<File> items = new ArrayList<File>();
		File[] files = mCurrDir.listFiles();
		if (files != null) {
			// filter the directory listing
			for (File f : files) {
				// exclude hidden directories
				if (f.isDirectory()) {
					if (f.getName().startsWith("."))
						continue;
				} else {
					String name = f.getName();
					int idx = name.lastIndexOf('.');
					if (idx > -1) {
						String ext = name.substring(idx + 1, name.length());
						if (!extensions.contains(ext.toLowerCase())) {
							// this file is not supported
							continue;
						}

					} else {
						// no file ending can't open this one
						continue;
					}
				}

				items.add(f);
			}
			Collections.sort(items, new FileComparator());
		}

		getAdapter().setListItems(items);
		getAdapter().notifyDataSetChanged();
	}

	protected FileListAdapter getAdapter() {
		if (adapter == null) {
			adapter = new FileListAdapter(getContext(), true);

			// default directory
			File f = ViewUtils.getDefaultDirectory();

			// check if the default directory is available
			if (!f.exists()) {
				// not available, fall back to the root directory
				f = new File("/");
			}

			browseTo(f);
		}
		return adapter;
	}

	protected View getContentView(Context context) {
				
		lvFiles = new ListView(context);
		lvFiles.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		lvFiles.setDrawSelectorOnTop(false);

		LinearLayout llParentLayout = new LinearLayout(context);
		llParentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		llParentLayout.setBackgroundColor(Color.BLACK);
		llParentLayout.setOrientation(LinearLayout.VERTICAL);
		llParentLayout.addView(lvFiles);

		return llParentLayout;
		
	}

	public String getSelectedFile() {
		return selectedPath;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File fselected;

		if (position == 0) {
			// handle up a dir
			fselected = mCurrDir.getParentFile();
			if (fselected == null || !fselected.exists())
				// do nothing
				return;

		} else {

			fselected = getAdapter().getListItems().get(position - 1);

			if (!fselected.isDirectory()) {
				// something else has been selected
				selectedPath = fselected.getPath();
				FileBrowserDialog.this.dismiss();
				return;
			}
		}
		browseTo(fselected);
	}
}
