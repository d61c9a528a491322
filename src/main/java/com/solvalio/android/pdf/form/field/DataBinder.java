/*
 * Binds an XFA data tree to a FormTemplate tree that is built once from the template block, and
 * finds the template nodes for form fields. bind walks the data nodes depth-first. It matches each
 * child to the template instance with the same name at the same occurrence index, creating
 * instances where the template allows. The root's bindData then handles fields that still have no
 * data. findTemplateFor and findByName resolve names such as name[n] or #tag[n] without adding
 * instances.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.logging.ErrorLogger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class that facilitates performing all the data binding tasks.
 * 
 */
public class DataBinder {

	/**
	 * Root node of the template tree.
	 */
	public FormTemplate template;

	/**
	 * Constructor, sets up the context and builds the template DOM but
	 * does not do the actual data binding that needs to be done explicitly by
	 * calling {@link #bind(PdfDict)}.
	 * 
	 * @param xfaTemplate DOM for the template block.
	 */
	public DataBinder(PdfDict xfaTemplate) {
		template = new FormTemplate(null, xfaTemplate, true);

	}

	/**
	 * Prepends each ancestor whose name ends in a backslash, with its backslashes turned into
	 * dots, and stops at the first ancestor without one: child "b" under parent "a\" gives "a.b".
	 */
	private String qualifyName(BaseFormField parent, String childName) {

		if (parent != null && parent.getFieldName().endsWith("\\")) {
			return qualifyName(parent.getParent(), parent.getFieldName().replace('\\', '.') + childName);
		} else {
			return childName;
		}
	}

	/**
	 * Repeated names get rising indexes, so data children x, y, x bind as x[0], y[0], x[1];
	 * childMappings must be fresh for each data parent.
	 */
	private void bindChildren(FormTemplate parent, PdfDict dataNode, Hashtable childMappings) {
		for (int i = 0; i < dataNode.getChildCount(); i++) {
			Integer nthChild = (Integer) childMappings.get(dataNode.childAt(i).getName());
			if (nthChild == null) {
				nthChild = new Integer(0);
			} else {
				nthChild = new Integer(nthChild.intValue() + 1);
			}

			childMappings.put(dataNode.childAt(i).getName(), nthChild);
			bindNode(parent, dataNode.childAt(i), nthChild.intValue());
		}
	}

	private boolean bindNode(FormTemplate parent, PdfDict dataNode, int index) {
		FormTemplate child = parent.findInstanceFor(dataNode, index);
		Hashtable childMappings = new Hashtable();

		if (child != null) {
			bindChildren(child, dataNode, childMappings);
			return true;
		} else {
			ErrorLogger.log("NO MATCH - " + dataNode.getName()); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * A suffix such as [2] sets the index. A non-numeric index or an empty name gives null, and a
	 * leading # searches by tag instead of by name.
	 */
	public FormTemplate findIndexedInstance(FormTemplate parent, String partialName) {
		int leftIdx = partialName.indexOf('[');
		int rightIdx = partialName.indexOf(']');
		int index = 0;
		if (leftIdx != -1 && rightIdx != -1 && rightIdx > leftIdx) {
			try {
				index = Integer.parseInt(partialName.substring(leftIdx + 1, rightIdx));
			} catch (Throwable t) {
				return null;
			}
			partialName = partialName.substring(0, leftIdx);
		}
		if (partialName.length() > 0) {
			if (partialName.charAt(0) == '#') {
				return parent.getInstance(partialName.substring(1), index, false);
			} else {
				return parent.findInstanceByName(partialName, index, false);
			}
		}
		return null;
	}

	/**
	 * Parents are resolved first, so the lookup runs top-down from the root; a name ending in a
	 * backslash is only a prefix, so that field shares its parent's template.
	 */
	public FormTemplate findTemplateFor(BaseFormField field) {
		String currentName = null;
		FormTemplate parent = null;

		if (field.getParent() == null) {
			parent = template;
			currentName = field.getFieldName();
		} else {
			parent = findTemplateFor(field.getParent());
			if (parent == null)
				return null;
			if (field.getFieldName().endsWith("\\"))
				return parent;

			currentName = qualifyName(field.getParent(), field.getFieldName());
		}
		return findIndexedInstance(parent, currentName);
	}

	public FormTemplate findByName(String name) {
		return findIndexedInstance(template, name);
	}

	/**
	 * Does the actual data binding.
	 * 
	 * @param dataRoot
	 *            DOM for the data block.
	 */
	public void bind(PdfDict dataRoot) {
		// If the data root matches nothing, its children are bound under the first subform of the
		// template root instead.
		if (!bindNode(template, dataRoot, 0)) {
			Vector subformNodes = template.getInstances("subform");//$NON-NLS-1$
			FormTemplate rootSubform = (FormTemplate) subformNodes.get(0);
			rootSubform.setDataNode(dataRoot);
			bindChildren(rootSubform, dataRoot, new Hashtable());
		}
		template.bindData(dataRoot);
	}
}
