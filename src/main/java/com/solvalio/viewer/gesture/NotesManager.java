package com.solvalio.viewer.gesture;

import android.view.ViewGroup;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

/**
 * The selection of annotations: the component of the selected annotation, put over it in the
 * wrapper of its page view.
 */
public class NotesManager {
	private final DocumentController controller;
	private final Vector<AnnotComponent> selected = new Vector<AnnotComponent>();

	public NotesManager(DocumentController controller) {
		this.controller = controller;
	}

	public Vector<AnnotComponent> getSelectedComponents() {
		return selected;
	}

	/** Selects the component's annotation (the other selection goes). */
	public void select(AnnotComponent comp) {
		clearSelection();
		selected.add(comp);
		comp.updateLayout();
		ViewGroup wrapper = (ViewGroup) comp.getPageView().getParent();
		if (wrapper != null)
			wrapper.addView(comp);
	}

	/** Unselects; true when something was selected. */
	public boolean clearSelection() {
		boolean had = !selected.isEmpty();
		for (AnnotComponent comp : new Vector<AnnotComponent>(selected)) {
			comp.deselected();
			if (comp.getParent() != null)
				((ViewGroup) comp.getParent()).removeView(comp);
		}
		selected.clear();
		return had;
	}

	/** Places the selected components again (the pages moved or were zoomed). */
	public void updateLayout() {
		for (AnnotComponent comp : selected)
			comp.updateLayout();
	}
}
