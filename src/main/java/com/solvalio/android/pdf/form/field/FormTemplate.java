/*
 * Mirrors an XFA template block as a tree in which each node indexes its direct children by name
 * attribute and by tag, in document order. Subform-like children build their own children when
 * added, while fields stay leaves. Lookups pick the nth child by name or tag and, when asked,
 * create another instance within the occur max limit, possibly by repeating the enclosing
 * container. findInstanceFor records a data node on matched bound nodes. bindData later fills
 * still-unbound fields from their bind rules, descending through subform, subformset, area and
 * exclgroup children.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.xml.PdfDict;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FormTemplate {
	private static final String TAG_PAGESET = "pageset"; //$NON-NLS-1$
	private static final String TAG_PAGEAREA = "pagearea"; //$NON-NLS-1$
	private static final String TAG_EXCLGROUP = "exclgroup"; //$NON-NLS-1$
	private static final String TAG_FIELD = "field"; //$NON-NLS-1$
	private static final String TAG_SUBFORMSET = "subformset"; //$NON-NLS-1$
	private static final String TAG_AREA = "area"; //$NON-NLS-1$
	private static final String TAG_SUBFORM = "subform"; //$NON-NLS-1$
	/**
	 * Tags that buildChildren keeps as containers; they are matched against the lowercased tag
	 * name.
	 */
	private static HashSet SUBFORM_TAGS = new HashSet();
	static {
		SUBFORM_TAGS.add(TAG_SUBFORM);
		SUBFORM_TAGS.add(TAG_SUBFORMSET);
		SUBFORM_TAGS.add(TAG_AREA);
		SUBFORM_TAGS.add(TAG_EXCLGROUP);
		SUBFORM_TAGS.add(TAG_PAGESET);
		SUBFORM_TAGS.add(TAG_PAGEAREA);
	}

	/**
	 * XFA DOM node that encapsulates the template block.
	 */
	private PdfDict templateNode;
	/**
	 * Multimaps from name attribute, and from tag, to a Vector of children in insertion order;
	 * both stay null until the first child is added.
	 */
	private Hashtable childrenByName;
	private Hashtable childrenByTag;
	/**
	 * Data node bound to this template node; it is null until findInstanceFor, setDataNode or
	 * bindData sets it.
	 */
	private PdfDict dataNode;
	private FormTemplate parent;

	public FormTemplate(FormTemplate parent, PdfDict templateNode, boolean buildChildren) {
		this.templateNode = templateNode;
		this.parent = parent;
		if (buildChildren) {
			buildChildren();
		}
	}

	/**
	 * Reads max from the occur child and defaults to 1; createInstance treats -1 as unlimited.
	 */
	private int getMaxOccurrences(PdfDict subtemplateNode) {
		PdfDict occurNode = subtemplateNode.findChild("occur");//$NON-NLS-1$
		if (occurNode != null) {
			return occurNode.getIntAttribute("max", 1);//$NON-NLS-1$
		}
		return 1;
	}

	/**
	 * Follows a dotted path one child per segment and skips $record segments: "$record.a.b" yields
	 * the root's child a, then a's child b, and any missing segment yields null.
	 */
	private PdfDict resolvePath(String path, PdfDict rootNode) {
		StringTokenizer tok = new StringTokenizer(path, "."); //$NON-NLS-1$
		PdfDict result = rootNode;
		while (tok.hasMoreTokens()) {
			String s = tok.nextToken();
			if (s.equalsIgnoreCase("$record")) { //$NON-NLS-1$
				continue;
			}
			result = result.findChild(s);
			if (result == null) {
				break;
			}
		}
		return result;
	}

	/**
	 * If this node has children with that name, it picks the index-th one (only bound ones when
	 * ignoreUnbound is set). Failing that, it adds one when canAdd, or returns the last when this
	 * node's max occurrences is below index, and then searches no deeper. Otherwise it searches
	 * each child subtree, lowering index by that child's own named children so the index counts
	 * across siblings. With index 3 and a first child holding two matches, the next child is
	 * searched with index 1.
	 */
	private FormTemplate findNamedInstance(String name, int index, boolean canAdd, boolean ignoreUnbound) {
		if (childrenByName != null) {
			Vector namedChildren = (Vector) childrenByName.get(name);
			if (namedChildren != null) {
				Vector allChildren = ignoreUnbound ? filterBound(namedChildren) : namedChildren;

				if (allChildren.size() > index) {
					return (FormTemplate) allChildren.get(index);
				} else if (canAdd) {
					return createInstance(name, ((FormTemplate) namedChildren.get(0)).templateNode);
				} else if (getMaxOccurrences(templateNode) < index) {
					return (FormTemplate) namedChildren.get(namedChildren.size() - 1);
				}
				return null;
			}
		}
		if (childrenByTag != null) {
			for (Enumeration en = childrenByTag.elements(); en.hasMoreElements();) {
				Vector v = (Vector) en.nextElement();
				for (int i = 0; i < v.size(); ++i) {
					FormTemplate f = (FormTemplate) v.get(i);
					FormTemplate result = f.findNamedInstance(name, index, canAdd, ignoreUnbound);
					if (result != null) {
						return result;
					}
					index -= f.countNamedInstances(name);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the map, which is created on first use, so callers must assign the result back.
	 */
	private Hashtable addToMultimap(Hashtable oldMap, String key, FormTemplate value) {
		if (oldMap == null) {
			oldMap = new Hashtable();
		}
		Vector children = (Vector) oldMap.get(key);
		if (children == null) {
			children = new Vector();
			oldMap.put(key, children);
		}
		children.add(value);
		return oldMap;
	}

	private Vector filterBound(Vector children) {
		if (children == null) {
			return null;
		}
		Vector result = new Vector();
		for (int i = 0; i < children.size(); ++i) {
			FormTemplate f = (FormTemplate) children.get(i);
			if (isBound(f)) {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * A node is bound unless its bind child has match="none".
	 */
	private boolean isBound(FormTemplate f) {
		PdfDict dnode = f.templateNode.findChild("bind"); //$NON-NLS-1$
		return (dnode == null || !"none".equalsIgnoreCase(dnode.getAttribute("match"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private PdfDict getChild(String name, PdfDict root) {
		return root.findChild(name);
	}

	/**
	 * Counts existing children of the same kind, by name attribute when there is one and by tag
	 * otherwise.
	 */
	private int countInstances(PdfDict subtemplateNode) {
		String name = subtemplateNode.getAttribute("name");//$NON-NLS-1$
		Vector children = name != null ? (Vector) childrenByName.get(name) : (Vector) childrenByTag.get(subtemplateNode
				.getName());
		return children != null ? children.size() : 0;
	}

	/**
	 * Adds a child if below the occur max. Otherwise it repeats this node inside its parent if the
	 * parent's limit allows, and returns the matching child of the new copy. For a row with max 1
	 * holding a cell with max 1, asking for a second cell adds a second row and returns its cell.
	 */
	private FormTemplate createInstance(String name, PdfDict subtemplateNode) {
		int maxOccurrences = getMaxOccurrences(subtemplateNode);
		int currentOccurrences = countInstances(subtemplateNode);
		if (maxOccurrences == -1 || currentOccurrences < maxOccurrences) {
			return addChild(subtemplateNode, true);
		}

		// MAX_OCCURRENCES already reached, need to check the parent's limit
		if (parent != null) {
			maxOccurrences = getMaxOccurrences(templateNode);
			currentOccurrences = parent.countInstances(templateNode);
			if (maxOccurrences == -1 || currentOccurrences < maxOccurrences) {
				return parent.addChild(templateNode, true).findInstanceByName(name, 0, true);
			}
		}
		// Reached MAX_OCCURRENCES and it cannot be incremented: don't add child
		return null;
	}

	private void bindSubforms(String tag, PdfDict dataRootNode) {
		Vector nodes = (Vector) childrenByTag.get(tag);
		if (nodes != null) {
			for (int i = 0; i < nodes.size(); ++i) {
				FormTemplate t = (FormTemplate) nodes.get(i);
				t.bindData(dataRootNode);
			}
		}
	}

	/**
	 * Get XFA node under the template block, which is the DOM for its counterpart (at the
	 * same index) node under the data block.
	 * 
	 * @return XFA node under the template block which is the DOM for its counterpart (at the
	 *         same index) node under the data block.
	 */
	public PdfDict getTemplateNode() {
		return templateNode;
	}

	/**
	 * Data names starting with # match by tag, and others by name while skipping match="none"
	 * nodes; both may create instances. The data node is recorded only on bound results, but the
	 * result is returned either way.
	 */
	public FormTemplate findInstanceFor(PdfDict dataNode, int index) {
		FormTemplate result;
		if (dataNode.getName().charAt(0) == '#') {
			result = getInstance(dataNode.getName().substring(1), index, true);
		} else {
			result = findNamedInstance(dataNode.getName(), index, true, true);
		}
		if (result != null && isBound(result)) {
			result.dataNode = dataNode;

		}
		return result;
	}

	/**
	 * Unnamed children are indexed by tag only.
	 */
	public FormTemplate addChild(PdfDict child, boolean isSubform) {
		FormTemplate f = new FormTemplate(this, child, isSubform);
		String name = child.getAttribute("name");//$NON-NLS-1$
		if (name != null) {
			childrenByName = addToMultimap(childrenByName, name, f);
		}
		childrenByTag = addToMultimap(childrenByTag, child.getName(), f);
		return f;
	}

	/**
	 * Returns the index-th child with this tag. When it is missing, it adds one if canAdd, or
	 * returns the last when this node's max occurrences is below index.
	 */
	public FormTemplate getInstance(String tag, int index, boolean canAdd) {
		if (childrenByTag == null) {
			return null;
		}

		Vector v = (Vector) childrenByTag.get(tag);
		if (v != null) {
			if (v.size() > index) {
				return (FormTemplate) v.get(index);
			} else if (canAdd) {
				return createInstance(tag, ((FormTemplate) v.get(0)).templateNode);
			} else if (getMaxOccurrences(templateNode) < index) {
				return (FormTemplate) v.get(v.size() - 1);
			}

		}
		return null;
	}

	public Vector getInstances(String tag) {
		return (Vector) childrenByTag.get(tag);
	}

	public int countNamedInstances(String name) {
		if (childrenByName != null) {
			Vector namedChildren = (Vector) childrenByName.get(name);
			if (namedChildren != null) {
				return namedChildren.size();
			}
		}

		return 0;
	}

	public PdfDict getDataNode() {
		return dataNode;
	}

	public FormTemplate findInstanceByName(String name, int index, boolean canAdd) {
		return findNamedInstance(name, index, canAdd, false);
	}

	/**
	 * Only fields without a data node are touched: match="dataref" resolves the ref path from the
	 * root, and match="global" takes the root's child named like the field.
	 */
	public void bindData(PdfDict rootNode) {
		if (childrenByTag == null || childrenByTag.size() == 0) {
			return;
		}
		Vector fields = (Vector) childrenByTag.get(TAG_FIELD);
		if (fields != null) {
			for (int i = 0; i < fields.size(); ++i) {
				FormTemplate f = (FormTemplate) fields.get(i);
				if (f.dataNode == null) {// try to find a matching data node conforming to the rules in the bind node
					PdfDict bDict = f.templateNode.findChild("bind");//$NON-NLS-1$
					if (bDict != null) {
						if ("dataref".equalsIgnoreCase(bDict.getAttribute("match"))) {//$NON-NLS-1$ //$NON-NLS-2$
							String ref = bDict.getAttribute("ref");//$NON-NLS-1$
							if (ref != null) {
								f.dataNode = resolvePath(ref, rootNode);
							}
						}
						if ("global".equalsIgnoreCase(bDict.getAttribute("match"))) {//$NON-NLS-1$ //$NON-NLS-2$
							f.dataNode = getChild(f.getTemplateNode().getAttribute("name").toString(), rootNode);//$NON-NLS-1$
						}
					}
				}
			}
		}

		// Pageset and pagearea children are not descended here.
		bindSubforms(TAG_SUBFORM, rootNode);
		bindSubforms(TAG_SUBFORMSET, rootNode);
		bindSubforms(TAG_AREA, rootNode);
		bindSubforms(TAG_EXCLGROUP, rootNode);
	}

	/**
	 * Children with no tag name, and tags other than field and the subform-like containers, are
	 * skipped.
	 */
	public void buildChildren() {
		PdfDict c;
		for (int i = 0; i < templateNode.getChildCount(); ++i) {
			c = templateNode.childAt(i);
			if (c.getName() != null) {
				if (SUBFORM_TAGS.contains(c.getName().toLowerCase())) {
					addChild(c, true);
				} else if (TAG_FIELD.equalsIgnoreCase(c.getName())) {
					addChild(c, false);
				}
			}
		}
	}

	/**
	 * Sets the DOM representation of the data block's counterpart node of {@link #templateNode}.
	 * 
	 * @param dataNode
	 *            the DOM representation of the data block's counterpart node of {@link #templateNode}.
	 */
	public void setDataNode(PdfDict dataNode) {
		this.dataNode = dataNode;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("[Template - "); //$NON-NLS-1$
		String tname = templateNode.getAttribute("name"); //$NON-NLS-1$
		if (tname == null) {
			tname = templateNode.getName();
		}
		buf.append(tname).append(", Data - ").append(dataNode == null ? "null" : dataNode.getName()).append("]"); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		return buf.toString();
	}
}
