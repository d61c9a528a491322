/*
 * Shows a list dialog of three actions for an annotation component. On a tap it dismisses itself,
 * then opens the notes view's properties dialog, copies the annotation through the view's document
 * controller, or deletes the component.
 */
package com.solvalio.notes.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/** What can be done with a selected annotation (a long press on it): properties, copy, delete. */
public class AnnotContextMenuDialog extends Dialog implements AdapterView.OnItemClickListener {
	/**
	 * These are list positions, so they must follow the order of the three labels given to the
	 * adapter below.
	 */
	public static final int PROPERTIES = 0, COPY = 1, DELETE = 2;
	private final QPDFNotesView notesView;
	private final AnnotComponent comp;
	private final ListView list;

	public AnnotContextMenuDialog(QPDFNotesView notesView, AnnotComponent comp) {
		super(notesView.getContext());
		this.notesView = notesView;
		this.comp = comp;
		setTitle(StringLookup.getString("annotationoptions"));
		setCanceledOnTouchOutside(true);
		list = new ListView(getContext());
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1,
				new String[] { StringLookup.getString("properties"), StringLookup.getString("copy"), StringLookup.getString("delete") }));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	public ListView getListView() {
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The menu is dismissed first, whatever the choice; any properties dialog then opens on
		// its own.
		dismiss();
		if (position == PROPERTIES) {
			// false tells the dialog that the annotation was not just drawn. A null dialog is
			// skipped.
			Dialog d = notesView.initAnnotPropsDialog(comp, false);
			if (d != null)
				d.show();
		} else if (position == COPY) {
			notesView.getDocumentController().copyAnnotation(comp.getAnnot());
		} else if (position == DELETE) {
			comp.delete();
		}
	}
}
