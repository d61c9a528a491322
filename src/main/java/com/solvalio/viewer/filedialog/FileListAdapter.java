/*
 * Presents a directory listing as list rows, each with an icon, the name and a small details line,
 * plus an optional leading "up" row. The owning dialog passes in its filtered, sorted list through
 * setListItems, then calls notifyDataSetChanged; getCount, getItem and getView all shift positions
 * by one when the up row is enabled, so list position 1 maps to files index 0. Rows are built once
 * as FileItemView and reused through convertView, with getView rewriting icon, label and details
 * on every bind.
 */
package com.solvalio.viewer.filedialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.viewer.tile.ViewUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter used by the file browser list to store and present the current
 * directory contents
 *
 */
public class FileListAdapter extends BaseAdapter {
	/**
	 * One row: the icon on the left, then a RelativeLayout that stacks the large name label over
	 * the small details line.
	 */
	private class FileItemView extends LinearLayout {

		ImageView icon;
		TextView details, label;

		public FileItemView(Context context) {
			super(context);

			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			setMinimumHeight(ViewUtils.dpToPx(12, context));

			setGravity(Gravity.CENTER_VERTICAL);

			icon = new ImageView(context);
			int padding = ViewUtils.dpToPx(6, context);
			icon.setPadding(padding, padding, padding, padding);
			icon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			label = new TextView(context);
			label.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The details layout rules below refer to this id to sit under the label and align
			// with its left edge, so the two values must stay the same.
			label.setId(1234);
			label.setTextAppearance(context, android.R.style.TextAppearance_Large);
			label.setTextColor(context.getResources().getColor(android.R.color.primary_text_dark));

			details = new TextView(context);
			details.setTextAppearance(context, android.R.style.TextAppearance_Small);
			details.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
			// Keeps the size and date text to one line, cut off at the end, so long text does not
			// make the row taller.
			details.setSingleLine();
			details.setEllipsize(TextUtils.TruncateAt.END);

			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rllp.setMargins(0, ViewUtils.dpToPx(2, context), 0, 0);
			rllp.addRule(RelativeLayout.ALIGN_LEFT, 1234);
			rllp.addRule(RelativeLayout.BELOW, 1234);
			details.setLayoutParams(rllp);

			RelativeLayout innerLayout = new RelativeLayout(context);
			innerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			innerLayout.setPadding(0, ViewUtils.dpToPx(2, context), 0, ViewUtils.dpToPx(2, context));

			innerLayout.addView(label);
			innerLayout.addView(details);

			this.addView(icon);
			this.addView(innerLayout);
		}

	}

	// data
	private List<File> files = new ArrayList<File>();

	// ui
	private Context context;
	/**
	 * Loaded once in the constructor and shared by every row, so no bitmap is decoded per bind.
	 */
	private Bitmap fileIcon, folderIcon, upIcon;
	private DateFormat dateFormat;
	private String upLabel, folderLabel;
	/**
	 * When true, position 0 is a parent-directory row with no File behind it, and every other
	 * position is one past its files index.
	 */
	private boolean showUpEntry;

	public FileListAdapter(Context context, boolean showUpEntry) {
		this.context = context;
		this.showUpEntry = showUpEntry;

		// load the icons
		folderIcon = ViewUtils.loadIcon("folder", context, getClass());
		fileIcon = ViewUtils.loadIcon("pdffile", context, getClass());
		upIcon = ViewUtils.loadIcon("updir", context, getClass());

		// load the labels
		upLabel = StringLookup.get("upalevel");
		folderLabel = StringLookup.get("folder");

		// fixed date format for the details line
		dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa");
	}

	@Override
	public int getCount() {
		// For example, 4 files with the up row enabled give a count of 5.
		int count = files.size();
		if (showUpEntry)
			count += 1;
		return count;
	}

	@Override
	public File getItem(int pos) {
		// Callers must handle the null returned for the up row; position 3 with the up row returns
		// files.get(2).
		if (showUpEntry) {
			if (pos == 0)
				// phony entry for the parent directory
				return null;
			pos -= 1;
		}

		return files.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The id is only the position, so it does not follow a file when the list is replaced.
		return pos;
	}

	public List<File> getListItems() {
		return files;
	}

	/**
	 * Sets the currently displayed files
	 */
	public void setListItems(List<File> files) {
		// Keeps the caller's list object itself, so getListItems returns that same list, which the
		// dialogs index with position - 1.
		this.files = files;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileItemView wrapper;
		// The cast holds because this adapter only ever creates FileItemView rows.
		if (convertView == null) {
			wrapper = new FileItemView(context);
		} else {
			wrapper = (FileItemView) convertView;
		}

		String dateStr;

		// The up row has no File, so it shows the up label in place of a date.
		if (position == 0 && showUpEntry) {
			wrapper.icon.setImageBitmap(upIcon);

			// shortcut for up a level
			wrapper.label.setText("..");
			dateStr = upLabel;

		} else {
			// Moves the position back to its files index.
			if (showUpEntry)
				position -= 1;

			File f = files.get(position);
			// File.lastModified returns 0 when the time cannot be read, which gives the epoch
			// date.
			dateStr = dateFormat.format(new Date(f.lastModified()));

			if (f.isDirectory()) {
				wrapper.icon.setImageBitmap(folderIcon);
				wrapper.label.setText(f.getName());
				// Folders show the folder label before the date; files show their size instead.
				dateStr = folderLabel + ", " + dateStr;

			} else {
				wrapper.icon.setImageBitmap(fileIcon);
				wrapper.label.setText(f.getName());
				String size = GeometryUtils.formatByteSize(f.length());
				dateStr = size + ", " + dateStr;
			}
		}
		wrapper.details.setText(dateStr);

		return wrapper;
	}

}
