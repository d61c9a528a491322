/*
 * Builds and maintains a tree of AcroForm fields from PDF field dictionaries, choosing a concrete
 * field class from each dictionary's FT entry and flags, and attaching widget annotations to the
 * nearest named field. Construction walks the Kids arrays with an explicit stack, so every field
 * is initialised, then given its kids, then given its XFA data or defaults. Each field can be
 * bound to an XFA template and data node, which drive tab order and value import and export.
 * Flags, names and alignment are kept in step between the Java fields and the PDF dictionary.
 * JavaScript calculate, validate and keystroke actions run through the document's script handler.
 */
package com.solvalio.android.pdf.form.field;

import android.util.Log;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.PdfDict;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.Field;
import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * An AF object is an internal representation of an AcroForm field.
 * 
 */
public abstract class BaseFormField implements FormField {
	/**
	 * Bit masks for the PDF Ff entry: value 1 is ReadOnly, 2 is Required and 4 is NoExport.
	 */
	public static final int FLAG_NO_EXPORT = 1 << 2;

	public static final int FLAG_REQUIRED = 1 << 1;

	public static final int FLAG_READ_ONLY = 1 << 0;

	/**
	 * Form that owns this field; reached again for the XFA data, the default alignment and the
	 * script handler.
	 */
	protected AcroFormImpl acroForm;
	private BaseFormField parent;
	/**
	 * Widget annotations that draw this field; unnamed widget-only kids are added to the nearest
	 * named ancestor of the same type.
	 */
	protected Vector widgets;
	private String fieldName;

	/**
	 * Child fields created from the Kids entries that have a T or Kids entry; kids that are pure
	 * widgets go to the widgets list of a named field instead.
	 */
	protected Vector kids;

	/**
	 * Alignment code from readAlignment (2 left, 0 center, 4 right); -1 means not set here, so
	 * getHorzTextAlign looks at the parent and then the form.
	 */
	private int textAlign = -1;
	private TriggerActions triggerActions;
	/**
	 * Ff bits of this field; taken from the parent when the dictionary has no Ff and nothing was
	 * set yet.
	 */
	private int fieldFlags;
	/**
	 * Graphics state handed to widget creation and to action parsing, which takes its layer
	 * manager.
	 */
	private GraphicsState formContext;

	protected PdfDictionary dict;
	/**
	 * Resources for appearances; replaced by a layered set when the field dictionary has its own
	 * DR dictionary.
	 */
	protected PageResources resources;

	/**
	 * XFA template and data nodes found by resolveBinding; both stay null when the form has no XFA
	 * or no node matches.
	 */
	protected PdfDict templateNode;
	protected PdfDict dataNode;

	protected BaseFormField(AcroFormImpl doc, BaseFormField parent, PdfDictionary fieldDict, PageResources resources, GraphicsState context, int objNo, int genNo, Destinations annotCache,
			boolean recursive, Stack<BaseFormField> widgetFields) throws PDFException {
		// With recursive set, the tree is built here without recursion: init pushes this field on
		// a local stack, and each popped field gets its kids, which push themselves, before its
		// value is applied. The stack is last-in, first-out, so a later sibling is finished before
		// an earlier one.
		if (recursive) {
			Stack<BaseFormField> tempFields = new Stack<BaseFormField>();

			init(doc, parent, fieldDict, resources, context, objNo, genNo, annotCache, recursive, tempFields);

			while (!tempFields.isEmpty()) {
				BaseFormField kid = (BaseFormField) tempFields.pop();
				createKids(kid, annotCache, tempFields);
				kid.applyNode();
			}
		} else {
			// Kid fields made by createKids land here and only push themselves onto the caller's
			// stack; the caller's loop then creates their kids and applies their node.
			init(doc, parent, fieldDict, resources, context, objNo, genNo, annotCache, recursive, widgetFields);
		}
	}

	/**
	 * Returns the index of the first field whose name equals qualifiedName ignoring case, or -1;
	 * fields without a name never match.
	 */
	private int indexOfField(String qualifiedName, Vector searchSet) {
		int found = -1;
		for (int i = 0; i < searchSet.size(); i++) {
			BaseFormField f = (BaseFormField) searchSet.get(i);

			if (f.getFieldName() != null && qualifiedName.equalsIgnoreCase(f.getFieldName())) {
				found = i;
				break;
			}
		}
		return found;
	}

	/**
	 * Searches depth first, this field's widgets before its kids in list order, for a widget whose
	 * getMaxLength() and getGeneration() equal the given numbers; returns the first match, or null
	 * when field is null or nothing matches.
	 */
	public static WidgetAnnotation findWidget(BaseFormField field, int objNo, int genNo) {
		if (field != null) {
			Vector<WidgetAnnotation> widgets = field.getWidgets();
			for (int i = 0; i < widgets.size(); i++) {
				WidgetAnnotation widget = widgets.get(i);
				if (widget.getMaxLength() == objNo && widget.getGeneration() == genNo) {
					return widget;
				}
			}

			Vector<BaseFormField> kids = field.getKids();
			for (int i = 0; i < kids.size(); i++) {
				BaseFormField kid = kids.get(i);
				WidgetAnnotation subWidget = findWidget(kid, objNo, genNo);
				if (subWidget != null) {
					return subWidget;
				}
			}
		}
		return null;
	}
	
	

	/**
	 * Tries three lookups in order and stops at the first hit: the XFA node for the field itself,
	 * then a node named like the field, then a node named like the TM mapping name. Returns null
	 * when all three fail.
	 */
	private static FormTemplate resolveBinding(BaseFormField field, XfaData xfa) {
		FormTemplate template = null;

		if (field.fieldName != null)
			template = xfa.findNode(field);

		if (template == null && field.fieldName != null) {
			template = xfa.findNodeByName(field.fieldName);
		}

		String mapField = field.getMapFieldName();
		if (template == null && mapField != null) {
			template = xfa.findNodeByName(mapField);
		}

		return template;
	}

	/**
	 * Creates the field for the given field dictionary, including its kids.
	 * 
	 * @throws PDFException
	 */
	static BaseFormField createField(AcroFormImpl doc, BaseFormField parent, PdfDictionary fieldDict, PageResources resources, GraphicsState cntxt, int objNo, int genNo, Destinations annotCache)
			throws PDFException {
		return newField(doc, parent, fieldDict, resources, cntxt, objNo, genNo, annotCache, true, null);
	}

	/**
	 * Picks the concrete class from FT and the Ff bits; for example FT Btn with Ff 65536 (bit 17)
	 * gives a push button, 32768 (bit 16) a radio button and 0 a check box. The push button bit is
	 * tested first, so it wins if both are set. Returns null for a typeless leaf and throws for an
	 * unknown FT name.
	 */
	private static BaseFormField newField(AcroFormImpl doc, BaseFormField parent, PdfDictionary fieldDict, PageResources resources, GraphicsState cntxt, int objNo, int genNo, Destinations annotCache,
			boolean recursive, Stack<BaseFormField> widgetFields) throws PDFException {
		BaseFormField af = null;
		PdfName ft = (PdfName) fieldDict.getResolved("FT");
		int ff = GeometryUtils.toInt(fieldDict.getResolved("Ff"));

		// Inherit the field type from the parent when it is missing.
		if (ft == null) {
			// A kid without FT takes the parent's type and the parent's flags, so its own Ff is
			// not used to choose the class.
			if (parent != null && parent.getFieldType() != null) {
				ft = new PdfName(parent.getFieldType());
				ff = parent.getFlags();
			} else if (fieldDict.getResolved("Kids") != null) {
				// A typeless node with Kids but no typed parent is only a grouping node, so it
				// becomes a ContainerField.
				af = new ContainerField(doc, parent, fieldDict, resources, cntxt, objNo, genNo, annotCache, recursive, widgetFields);
			} else {
				if (ErrorLogger.isEnabled())
					System.out.println("Invalid Acroform field - field type missing"); //$NON-NLS-1$

				return null;
			}

		}

		if (af == null) {
			if (ft.isKey("Btn")) {
				if ((ff & (1 << 16)) > 0) // is button a pushbutton
				{
					af = new PushButtonFieldImpl(doc, parent, fieldDict, resources, cntxt, objNo, genNo, annotCache, recursive, widgetFields);
				} else if ((ff & (1 << 15)) > 0) // is button a radio
				{
					af = new RadioButtonField(doc, parent, fieldDict, resources, cntxt, objNo, genNo, annotCache, recursive, widgetFields);
				} else {
					af = new CheckBoxFormField(doc, parent, fieldDict, resources, cntxt, objNo, genNo, annotCache, recursive, widgetFields);
				}
			} else if (ft.isKey("Tx")) {
				af = new TextFieldImpl(doc, parent, fieldDict, resources, cntxt, objNo, genNo, annotCache, recursive, widgetFields);
			} else if (ft.isKey("Ch")) {
				// Bit 18 of Ff (value 131072) marks a combo box; without it a choice field is a
				// list box.
				if ((ff & (1 << 17)) > 0) // is choice a combo box
				{
					af = new ComboBoxFormField(doc, parent, fieldDict, resources, cntxt, objNo, genNo, annotCache, recursive, widgetFields);
				} else {
					af = new ListFieldImpl(doc, parent, fieldDict, resources, cntxt, objNo, genNo, annotCache, recursive, widgetFields);
				}
			} else if (ft.isKey("Sig")) {
				af = new SignatureWidget(doc, parent, fieldDict, resources, cntxt, objNo, genNo, annotCache, recursive, widgetFields);
			} else {
				throw new PDFException("Unknown field type: " + ft.getValue());
			}
		}

		return af;
	}

	/**
	 * Returns the ref attribute of the first traverse child whose operation equals the given one,
	 * ignoring case; with allowDefault, a traverse with no operation also matches. Returns null
	 * when the node, its traversal child or a match is missing.
	 */
	private static String findTraversalRef(PdfDict formNode, String operation, boolean allowDefault) {
		if (formNode == null)
			return null;

		PdfDict traversal = formNode.getChild("traversal");
		if (traversal != null) {
			Vector traverse = traversal.getChildren("traverse");
			for (int i = 0; i < traverse.size(); i++) {
				PdfDict e = (PdfDict) traverse.get(i);

				String op = e.getAttribute("operation");
				if (operation.equalsIgnoreCase(op) || (op == null && allowDefault)) {
					return e.getAttribute("ref");
				}
			}
		}
		return null;
	}

	/**
	 * The visited set compares by identity so that only the same dictionary object counts as a
	 * repeat, not an equal one.
	 */
	public static String buildQualifiedName(PdfDictionary fieldDict) throws PDFException {
		return buildQualifiedName(fieldDict, Collections.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	/**
	 * Joins the T values from the root down with '.', leaving out blank or missing names. For
	 * example root T "a", a middle node with no T and a leaf T "b" give "a.b". A dictionary met
	 * again on the Parent chain yields "", which ends a cyclic chain.
	 */
	private static String buildQualifiedName(PdfDictionary fieldDict, Set<PdfDictionary> visited) throws PDFException {
		if (!visited.add(fieldDict)) {
			return "";
		}

		PdfString t = fieldDict.getResolved("T") != null ? (PdfString) fieldDict.getResolved("T") : null;
		String ft = t != null ? t.getText() : null;

		if (fieldDict.getResolved("Parent") != null) {
			PdfDictionary pNode = (PdfDictionary) fieldDict.getResolved("Parent");

			String qualName = buildQualifiedName(pNode, visited);

			StringBuffer b = new StringBuffer();
			boolean hasName = false;
			if (!GeometryUtils.isBlank(qualName)) {
				hasName = true;
				b.append(qualName);
			}

			if (ft != null) {
				if (hasName)
					b.append("."); //$NON-NLS-1$

				b.append(ft);
			}

			return b.toString();
		} else {
			return ft != null ? ft : "";
		}
	}

	/**
	 * Each Kids entry is cast to a reference, so entries must be indirect; its object and
	 * generation numbers become those of the new kid or widget.
	 */
	private static void createKids(BaseFormField field, Destinations annotCache, Stack<BaseFormField> widgetFields) throws PDFException {
		PdfArray kidsArray = (PdfArray) field.getDict().getResolved("Kids");

		if (kidsArray != null) {
			for (int i = 0; i < kidsArray.size(); i++) {
				PdfReference ref = (PdfReference) kidsArray.getElement(i);
				PdfDictionary kidDict = (PdfDictionary) kidsArray.resolveElement(i);
				BaseFormField af = null;
				// A kid with T or Kids is a field in its own right; it is built non-recursively
				// and pushes itself onto widgetFields for the constructor's loop to finish. A
				// failure is logged and that kid is skipped, so one bad kid does not stop its
				// siblings.
				if (kidDict.getResolved("T") != null || kidDict.getResolved("Kids") != null) {
					try {
						af = newField(field.acroForm, field, kidDict, field.resources, field.formContext, ref.getObjectNumber(), ref.getGeneration(), annotCache, false, widgetFields);
					} catch (Exception x) {
						Log.e("error creating field", Log.getStackTraceString(x)); //$NON-NLS-1$
					}
					if (af != null) {
						field.kids.add(af);
					} else {
						if (ErrorLogger.isEnabled())
							System.out.println("Null Kid Field"); //$NON-NLS-1$
					}

				} else {
					// A kid with neither T nor Kids is only a widget; it is attached to the
					// nearest named field of the same type, and dropped if none is found.
					BaseFormField parent = field.findWidgetHost();
					if (parent != null) {
						WidgetAnnotation widget = WidgetAnnotation.create(parent, kidDict, field.formContext, annotCache, field.resources, ref.getObjectNumber(), ref.getGeneration());
						if (widget != null) {
							parent.addWidget(widget);
						}
					}
				}
			}
		}
	}

	/**
	 * Converts the PDF Q entry to an alignment code; for example Q 2 gives 4 (right). A missing Q
	 * or any value other than 0, 1 or 2 yields -1, meaning inherit.
	 */
	public static int readAlignment(PdfDictionary fieldDict) throws PDFException {
		int align = -1;
		int q;
		if (fieldDict.getResolved("Q") != null) {
			q = GeometryUtils.toInt(fieldDict.getResolved("Q")); //$NON-NLS-1$
			// alignment values: 2 = left, 0 = center, 4 = right
			if (q == 0) {
				align = 2;
			} else if (q == 1) {
				align = 0;
			} else if (q == 2) {
				align = 4;
			}
		}
		return align;
	}

	/**
	 * Resolves a dotted name one segment at a time, ignoring case; for "a.b.c" it finds kid "a"
	 * and searches "b.c" among a's kids. A kid whose whole name equals fullName wins before the
	 * split. Once a prefix matches, that branch's result is returned, even null, and later
	 * siblings are not tried.
	 */
	private BaseFormField findKidByName(String fullName, Vector kids) {
		int i = fullName.indexOf('.');

		for (int j = 0; j < kids.size(); j++) {
			BaseFormField field = (BaseFormField) kids.get(j);
			if (fullName.equalsIgnoreCase(field.getFieldName())) {
				return field;
			} else if (i != -1) {
				if (fullName.substring(0, i).equalsIgnoreCase(field.getFieldName()) && field.getKids() != null) {
					return findKidByName(fullName.substring(i + 1), field.getKids());
				}
			}
		}

		return null;
	}

	public BaseFormField getKidByName(String fullName) {
		return findKidByName(fullName, kids);
	}

	public abstract void update() throws PDFException;

	protected abstract void importXfa(PdfDict node) throws PDFException;

	protected abstract void applyNodePair(PdfDict dataNode, PdfDict templateNode) throws PDFException;

	protected abstract void writeXmlNode(PdfDict node, boolean includeAll);

	/**
	 * Adds a widget annotation to this field.
	 * 
	 * @param widget
	 */
	protected void addWidget(WidgetAnnotation widget) {
		widgets.add(widget);
	}

	protected abstract void writeContent(CountingOutputStream output) throws PDFException, IOException;

	private void loadBinding(XfaData xfa) {
		if (xfa != null) {
			FormTemplate template = resolveBinding(this, xfa);

			if (template != null) {
				this.templateNode = template.getTemplateNode();
				this.dataNode = template.getDataNode();
			}
		}
	}

	/**
	 * Runs each JavaScript calculate action in order. When an event's rc is true, its value is
	 * applied, or the widgets are only redrawn when the value is null; an rc of false leaves the
	 * field alone. Nothing runs without a script handler or trigger actions.
	 */
	public void calculate(FormField eventSource) throws PDFException {
		FieldEventDispatcher handler = getScriptHandler();
		if (handler == null || getTriggerActions() == null) {
			return;
		}
		Vector calActions = getTriggerActions().getCalculateActions();
		if (calActions != null) {
			for (int i = 0; i < calActions.size(); i++) {
				Action action = (Action) calActions.get(i);
				if (action instanceof JSAction) {
					Field source = null;
					if (eventSource != null)
						source = handler.createField(eventSource);
					// eventSource is wrapped only when present; the source Field stays null
					// otherwise.
					Event e = handler.dispatchCalculate((JSAction) action, handler.createField(this), source, getFullFieldName());
					if (e.jsGet_rc()) {
						if (e.jsGet_value() != null) {
							applyValue(e.jsGet_value());
						} else {
							refreshWidgets();
						}
					}
				}
			}
		}
	}

	/**
	 * Like loadBinding, but also applies the bound data at once, or the defaults when the template
	 * has no data node. A missing XFA or template leaves the field unchanged.
	 */
	public void applyBinding(XfaData xfa) throws PDFException {
		if (xfa != null) {
			FormTemplate template = resolveBinding(this, xfa);

			if (template != null) {
				this.templateNode = template.getTemplateNode();
				this.dataNode = template.getDataNode();
				if (this.dataNode == null)
					applyDefaults();
				else
					applyNodePair(this.dataNode, templateNode);
			}
		}
	}

	/**
	 * Defaults apply when no data node is bound, which includes a form without XFA.
	 */
	private void applyNode() throws PDFException {
		if (this.dataNode == null)
			applyDefaults();
		else
			applyNodePair(this.dataNode, this.templateNode);
	}

	public void addKid(BaseFormField kid) {
		this.kids.add(kid);
	}

	/**
	 * Sets up the base state in an order that matters: parent and empty lists first, because
	 * loadDictionary reads this.parent for flag inheritance and subclasses' loadFieldValue may use
	 * them. The field is pushed last, so it is complete when the caller pops it.
	 */
	private void init(AcroFormImpl doc, BaseFormField parent, PdfDictionary fieldDict, PageResources resources, GraphicsState cntxt, int objNo, int genNo, Destinations annotCache, boolean recursive,
			Stack<BaseFormField> widgetFields) throws PDFException {
		this.acroForm = doc;
		this.parent = parent;

		kids = new Vector();
		widgets = new Vector();
		// Reset to 0 so that loadDictionary takes the parent's flags when the dictionary has no
		// Ff.
		fieldFlags = 0;

		formContext = cntxt;

		loadDictionary(parent, fieldDict, annotCache, formContext);

		this.dict = fieldDict;
		this.resources = resources;

		PdfObject dr = fieldDict.getResolved("DR");
		// A local DR dictionary is layered over the inherited resources; a DR that is not a
		// dictionary is removed from the field dictionary.
		if (dr != null) {
			if (dr instanceof PdfDictionary) {
				PageResources localized = new PageResources(null, ((PdfDictionary) dr));
				PdfDictionary dummy = resources.ensureResources(null, false);
				this.resources = new PageResources(localized, dummy);
			} else {
				fieldDict.removeKey("DR");
			}
		}

		loadBinding(doc.getXfa());

		// A field dictionary that is also a Widget annotation gives this field its own widget.
		if (fieldDict.getResolved("Subtype") != null && fieldDict.getResolved("Subtype").isKey("Widget")) {
			WidgetAnnotation widgetAnnot = WidgetAnnotation.create(this, fieldDict, cntxt, annotCache, this.resources, objNo, genNo);

			addWidget(widgetAnnot);
		}

		widgetFields.push(this);
	}

	public BaseFormField getParent() {
		return parent;
	}

	public void applyXfa(PdfDict node) throws PDFException {
		importXfa(node);
	}

	protected abstract void updateDataNode(PdfDict node);

	protected abstract void applyValue(Object value) throws PDFException;

	protected abstract void appendValue(StringBuffer buffer, boolean includeNoValueFields) throws UnsupportedEncodingException;

	/**
	 * True when this field's template has a traversal with at least one traverse child, or when
	 * any kid, at any depth, has one.
	 */
	public boolean hasTraversal() {
		if (templateNode != null) {
			PdfDict traversal = templateNode.getChild("traversal");
			if (traversal != null && traversal.getChild("traverse") != null) {
				return true;
			}
		}

		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				BaseFormField af = (BaseFormField) kids.get(i);

				if (af.hasTraversal()) {
					return true;
				}
			}
		} else {
			return false;
		}

		return false;
	}

	protected abstract void loadFieldValue(BaseFormField parent, PdfDictionary fieldDict) throws PDFException;

	/**
	 * Reads the name, flags, alignment and additional actions from fieldDict, then lets the
	 * subclass read its value. It is also called again by mergeFieldDictionary, where nonzero
	 * existing flags are kept when Ff is absent.
	 */
	protected void loadDictionary(BaseFormField parent, PdfDictionary fieldDict, Destinations annotCache, GraphicsState cntxt) throws PDFException {
		PdfString t = (PdfString) fieldDict.getResolved("T");
		if (t != null) {
			fieldName = t.getText();
		}

		if (fieldDict.getResolved("Ff") != null) {
			fieldFlags = GeometryUtils.toInt(fieldDict.getResolved("Ff"));
		} else if (fieldFlags == 0 && this.parent != null) {
			fieldFlags = this.parent.getFlags();
		}

		this.textAlign = readAlignment(fieldDict);

		PdfDictionary actions = (PdfDictionary) fieldDict.getResolvedExact("AA"); //$NON-NLS-1$
		if (actions != null) {
			TriggerActions triggerActions = new TriggerActions();
			// Every key of the AA dictionary becomes a trigger holding the parsed action chain; a
			// key whose action does not resolve gets an empty list.
			for (Enumeration e = actions.keys(); e.hasMoreElements();) {
				String trigger = (String) e.nextElement();
				PdfDictionary action = (PdfDictionary) actions.getResolved(trigger);
				Vector v = new Vector();
				// When buildActionChain returns true, the whole document is marked as containing
				// JavaScript.
				if (action != null && ActionUtil.buildActionChain(action, v, annotCache, cntxt.getLayerManager())) {
					getDocument().getDocument().setContainsJavaScript(true);
				}
				triggerActions.put(trigger, v);
			}
			this.triggerActions = triggerActions;
		}

		loadFieldValue(parent, fieldDict);
	}

	public AcroFormImpl getDocument() {
		return acroForm;
	}

	void setDocument(AcroFormImpl doc) {
		this.acroForm = doc;
	}

	protected final void writeXmlEmpty(PrintWriter out) throws PDFException {
	}

	/**
	 * Writes one attribute line with a leading space and the XML-escaped value; blank values are
	 * not written.
	 */
	protected void writeAttribute(PrintWriter out, String attName, String value) {
		if (!GeometryUtils.isBlank(value)) {
			out.println(" " + attName + "=\"" + GeometryUtils.xmlEscape(value, (Vector) null) + "\"");
		}
	}

	public void populateMap(Hashtable fieldMap) {
	}

	/**
	 * Appends the kids in tab order to tabOrder, each followed at once by its own descendants.
	 * Without a template the kids keep their list order. With a template they are sorted by
	 * position, started at the "first" traversal target, and chained through "next" references; a
	 * dead reference falls back to the next remaining field in sorted order.
	 */
	public void collectTabOrder(Vector tabOrder) {
		if (!hasKids())
			return;

		if (templateNode == null) {
			for (int i = 0; i < kids.size(); i++) {
				BaseFormField af = (BaseFormField) kids.get(i);
				tabOrder.add(af);
				af.collectTabOrder(tabOrder);
			}
		} else {
			Vector availableFields = new Vector();
			availableFields.addAll(kids);
			Collections.sort(availableFields, new FieldOrderComparator());

			String traversalRef = null;
			int currentFieldIndex = 0;
			if (templateNode.getChild("traversal") != null) {
				traversalRef = findTraversalRef(templateNode, "first", false);
				if (traversalRef != null) {
					currentFieldIndex = indexOfField(traversalRef, availableFields);
				}
				// A "first" reference that names no kid starts at the top-left field, index 0.
				if (currentFieldIndex == -1)
					currentFieldIndex = 0;
			}

			search: while (availableFields.size() > 0) {
				BaseFormField current = (BaseFormField) availableFields.remove(currentFieldIndex);
				tabOrder.add(current);
				current.collectTabOrder(tabOrder);

				// Removing the last field in the list leaves the index one past the end, so it
				// wraps to 0. For example, in sorted [A, B, C] where A's next is C: A is taken, C
				// is found at index 1, then the index wraps to 0 and B follows.
				if (currentFieldIndex == availableFields.size()) {
					currentFieldIndex = 0;
				}

				PdfDict currentNode = current.templateNode;
				// Tracks the template nodes already followed, by identity, so that a loop of next
				// references that never reaches a sibling ends.
				Set<PdfDict> followed = Collections.newSetFromMap(new IdentityHashMap<PdfDict, Boolean>());
				while (true) {
					traversalRef = findTraversalRef(currentNode, "next", true);
					while (true) {
						if (traversalRef == null)
							continue search;

						int nextFieldIndex = indexOfField(traversalRef, availableFields);
						if (nextFieldIndex != -1) {
							currentFieldIndex = nextFieldIndex;
							continue search;
						}

						// A next reference that names no remaining sibling is looked up as a
						// template node anywhere in the XFA, and that node's own next reference is
						// tried in turn.
						FormTemplate template = acroForm.getXfa().findNodeByName(traversalRef);

						if (template != null && followed.add(template.getTemplateNode())) {
							currentNode = template.getTemplateNode();
							break;
						}

						traversalRef = null;
					}
				}
			}
		}
	}

	/**
	 * Sets the first slot of the caller's array to 1 to report that this field produced output; a
	 * null array is ignored.
	 */
	protected void markPresent(Integer[] present) {
		if (present != null) {
			present[0] = 1;
		}
	}

	/**
	 * True when the field has a value, or when the caller asked for empty fields too.
	 */
	protected boolean shouldApply(boolean includeNoValueFields) {
		return !hasNoValue() || includeNoValueFields;
	}

	/**
	 * Chains the JavaScript validate actions: each one gets the value returned by the one before,
	 * and the chain stops at the first event whose rc is false. Returns the last event dispatched,
	 * or null when the value is blank or no action ran.
	 */
	protected Event runValidate(String changeValue) {
		if (GeometryUtils.isBlank(changeValue))
			return null;

		FieldEventDispatcher eventHandler = getScriptHandler();
		Event validateEvent = null;

		if (eventHandler != null && getTriggerActions() != null && getTriggerActions().getValidateActions() != null) {
			Vector valActions = getTriggerActions().getValidateActions();

			String changeText = changeValue;

			for (int i = 0; i < valActions.size(); i++) {

				Object action = valActions.get(i);
				if (action instanceof JSAction) {
					Field source = eventHandler.createField(this);

					validateEvent = eventHandler.dispatchValidate((JSAction) action, source, changeText, changeText, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, getFullFieldName(), changeText);
					if (!validateEvent.jsGet_rc())
						break;
					else
						changeText = validateEvent.jsGet_value().toString();
				}
			}
		}
		return validateEvent;
	}

	/**
	 * Asks every widget to rebuild its appearance from the field's current state.
	 */
	protected void refreshWidgets() throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			((WidgetAnnotation) widgets.get(i)).applyChanges();
		}
	}

	protected abstract void applyDefaults() throws PDFException;

	/**
	 * Appends a new "field" element to xfa, named when this field has a name, and lets the
	 * subclass fill it in.
	 */
	protected void addFieldNode(PdfDict xfa) {
		PdfDict fieldNode = new PdfDict("field");
		xfa.addChild(fieldNode);

		if (getFieldName() != null)
			fieldNode.setAttribute("name", getFieldName());
		writeXfaNode(fieldNode);
	}

	protected abstract void writeXfaNode(PdfDict xfa);

	/**
	 * Emits the /T entry with the name as a PDF literal string, then the subclass entries; an
	 * unnamed field writes no /T.
	 */
	protected final void writeField(CountingOutputStream v) throws PDFException, IOException {
		if (getFieldName() != null)
			v.writeString("/T (" + escapeLiteral(getFieldName()) + ")\n");
		writeContent(v);
	}

	/**
	 * Backslash-escapes the characters that would end or break a PDF literal string; for example
	 * a(b)\ becomes a\(b\)\\.
	 */
	protected static String escapeLiteral(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '(' || c == ')')
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Same chain as runValidate, but it dispatches keystroke events that carry the whole value as
	 * the change and pass each action's returned value to the next.
	 */
	protected Event runKeystroke(String changeValue) {
		if (GeometryUtils.isBlank(changeValue))
			return null;

		FieldEventDispatcher eventHandler = getScriptHandler();
		Event keystrokeEvent = null;

		if (eventHandler != null && getTriggerActions() != null && getTriggerActions().getKeystrokeActions() != null) {
			Vector keyActions = getTriggerActions().getKeystrokeActions();

			String changeText = changeValue;

			for (int i = 0; i < keyActions.size(); i++) {

				Object action = keyActions.get(i);
				if (action instanceof JSAction) {
					Field source = eventHandler.createField(this);

					keystrokeEvent = eventHandler.dispatchKeystroke((JSAction) action, source, new Integer(0), "", "", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, new Integer(0), new Integer(
							changeText.length()), getFullFieldName(), changeText, Boolean.TRUE);

					if (!keystrokeEvent.jsGet_rc())
						break;
					else
						changeText = keystrokeEvent.jsGet_value().toString();
				}
			}
		}
		return keystrokeEvent;
	}

	/**
	 * Merges the entries of the given dictionary into this field's dictionary, reloads the field and does the same for
	 * the named kids.
	 */
	protected void mergeFieldDictionary(PdfDictionary fieldDict) throws PDFException {
		// Copies every entry except Kids over this field's dictionary, reloads from it, then
		// merges each named kid dictionary into the kid with that name below this field. Finally
		// it pushes the values to the XFA data node and redraws the widgets. A null argument does
		// nothing.
		if (fieldDict != null) {
			if (dict != null) {
				for (Enumeration e = fieldDict.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					if (!GeometryUtils.equalObjects(key, "Kids")) {
						dict.put(key, fieldDict.getResolved(key));
					}
				}
			}

			if (dict != null) {
				// The reload passes no annotation cache, so action chains are rebuilt without it.
				loadDictionary(getParent(), dict, null, formContext);
			} else {
				loadDictionary(getParent(), fieldDict, null, formContext);
			}

			PdfArray kidsArray = (PdfArray) fieldDict.getResolved("Kids");
			if (kidsArray != null && kidsArray.size() > 0) {
				for (int i = 0; i < kidsArray.size(); i++) {
					PdfDictionary kidDict = (PdfDictionary) kidsArray.resolveElement(i);
					if (kidDict != null) {
						PdfString t = (PdfString) kidDict.getResolved("T");
						if (t != null && t.getString() != null) {
							// Kid names are resolved relative to this field, so "b.c" here means
							// kid b, then its kid c.
							BaseFormField kid = getKidByName(t.getString());
							if (kid != null) {
								kid.mergeFieldDictionary(kidDict);
							}
						}
					}
				}
			}

			updateDataNode(dataNode);
			refreshWidgets();
		}
	}

	/**
	 * Expects templateNode to be set; true only when the template's bind child has match="global",
	 * compared ignoring case.
	 */
	protected boolean isGlobalBinding() {
		PdfDict bind = templateNode.getChild("bind");
		return bind != null && "global".equalsIgnoreCase(bind.getAttribute("match"));
	}

	/**
	 * Builds an XML element name from the field name: drops a trailing index in brackets and all characters that are
	 * not letters, digits, '_', '-' or '.'.
	 */
	protected String getXmlSafeName() {
		// For example "First name[0]" becomes "Firstname", and "1st" becomes "_1st". Only the
		// first '[' and first ']' are looked at, and everything from '[' on is dropped. A null
		// name gives "", and a name with no kept characters gives "InvalidName".
		String name = this.fieldName;
		if (name != null) {
			int bracketStart = name.indexOf('[');
			int bracketEnd = name.indexOf(']');
			if (bracketStart != -1 && bracketEnd != -1 && bracketStart < bracketEnd) {
				name = name.substring(0, bracketStart);
			}

			char[] chars = new char[name.length()];
			int count = 0;
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				if (Character.isDigit(c) || Character.isLetter(c) || c == '_' || c == '-' || c == '.') {
					chars[count] = c;
					count++;
				}
			}

			String result = new String(chars, 0, count);
			if (result.length() > 0) {
				char first = result.charAt(0);
				if (!Character.isLetter(first) && first != '_') {
					result = "_" + result;
				}
			}
			return result.length() == 0 ? "InvalidName" : result;
		}
		return "";
	}

	@Override
	public String getAltFieldName() {
		try {
			PdfObject tu = dict.getResolved("TU");
			if (tu != null) {
				return tu.getText();
			}
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
		return null;
	}

	/**
	 * Get the full field name of the Field
	 */
	@Override
	public String getFullFieldName() {
		// Joins the names from the root down with '.', for example "form.address.city"; each
		// ancestor adds a segment even when it has no name.
		return parent == null ? getFieldName() : parent.getFullFieldName() + "." + getFieldName();
	}

	/**
	 * Get the field name of the field
	 * 
	 * @return Field Name
	 */
	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	public PdfDictionary getDict() {
		return dict;
	}

	/**
	 * Get the Field Type of the Field
	 */
	public abstract String getFieldType();

	/**
	 * Get the kids of the Field.
	 */
	@Override
	public Vector getKids() {
		return kids;
	}

	@Override
	public String getMapFieldName() {
		try {
			PdfObject tm = dict.getResolved("TM");
			if (tm != null) {
				return tm.getText();
			}
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
		return null;
	}

	@Override
	public TriggerActions getTriggerActions() {
		return triggerActions;
	}

	@Override
	public String getUserName() {
		try {
			PdfObject tu = dict.getResolved("TU");
			if (tu != null) {
				return tu.getText();
			}
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
		return null;
	}

	public boolean hasKids() {
		return kids != null && kids.size() > 0;
	}

	/**
	 * Checks if the field has Widget Kids associated
	 */
	public boolean hasWidgets() {
		return widgets != null && widgets.size() > 0;
	}

	/**
	 * Get the widgets associated with the Field
	 * 
	 * @return widget associated with field
	 */
	@Override
	public Vector getWidgets() {
		return widgets;
	}

	/**
	 * Falls back to an empty appearance when the field's DA and resources cannot be parsed.
	 */
	public TextAppearance createFieldView() {
		TextAppearance fv;
		try {
			fv = new TextAppearance(dict, resources, formContext, acroForm.getDefaultAppearance());
		} catch (PDFException e) {
			fv = new TextAppearance();
		}

		return fv;
	}

	/**
	 * May return null; callers check this before running any script.
	 */
	protected FieldEventDispatcher getScriptHandler() {
		return getDocument().getDocument().getJSHandler();
	}

	@Override
	public boolean isNoExport() {
		return (getFlags() & FLAG_NO_EXPORT) != 0;
	}

	@Override
	public boolean isReadOnly() {
		return (getFlags() & FLAG_READ_ONLY) != 0;
	}

	@Override
	public boolean isRequired() {
		return (getFlags() & FLAG_REQUIRED) != 0;
	}

	/**
	 * Walks from this field up through ancestors whose getFieldType() result matches this field's,
	 * returning the first with a name. Returns null when the chain ends or the type changes first.
	 */
	private BaseFormField findWidgetHost() {
		BaseFormField host = this;
		while (host != null && host.getFieldType() == this.getFieldType()) {
			if (host.getFieldName() != null) {
				return host;
			} else {
				host = host.getParent();
			}
		}
		if (ErrorLogger.isEnabled()) {
			System.out.println("Trying to add a widget to an 'empty field' and parent 'real field' could not be found");
		}
		return null;
	}

	public int getFlags() {
		return fieldFlags;
	}

	@Override
	public void reset() throws PDFException {
		for (int i = 0; i < kids.size(); i++) {
			BaseFormField af = (BaseFormField) kids.get(i);

			af.reset();
		}
	}

	protected abstract boolean hasNoValue();

	@Override
	public void setAltFieldName(String value) {
		this.dict.put("TU", new PdfString(value));
	}

	@Override
	public void setFieldFlags(int value) {
		// Written to the dictionary as well, so the saved Ff stays equal to the in-memory flags.
		this.fieldFlags = value;

		if (this.dict != null) {
			dict.put("Ff", new PdfInteger2(value));
		}
	}

	@Override
	public void setFieldName(String value) {
		this.fieldName = value;

		if (this.dict != null) {
			dict.put("T", new PdfString(value));
		}
	}

	@Override
	public void setHidden(boolean hide) {
		for (int i = 0; i < widgets.size(); i++) {
			((WidgetAnnotation) widgets.get(i)).setHidden(hide);
		}
	}

	/**
	 * Stores a code from readAlignment and writes the matching Q: 0 becomes Q 1, 4 becomes Q 2,
	 * and any other code becomes Q 0. An unchanged value returns at once without redrawing.
	 */
	public void setHorzTextAlign(int horzAlign) throws PDFException {
		if (textAlign == horzAlign)
			return;

		textAlign = horzAlign;

		if (dict != null) {
			// Q: 0 = left, 1 = center, 2 = right
			int q = 0;
			if (textAlign == 0) {
				q = 1;
			} else if (textAlign == 4) {
				q = 2;
			}

			dict.put("Q", new PdfInteger2(q));
		}

		refreshWidgets();
	}

	@Override
	public void setMapFieldName(String value) {
		this.dict.put("TM", new PdfString(value));
	}

	@Override
	public void setNoExport(boolean noExport) {
		setFieldFlags(noExport ? getFlags() | FLAG_NO_EXPORT : getFlags() & ~FLAG_NO_EXPORT);
	}

	@Override
	public void setPrintable(boolean printable) {
		for (int i = 0; i < widgets.size(); i++) {
			((WidgetAnnotation) widgets.get(i)).setPrintable(printable);
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		setFieldFlags(readOnly ? getFlags() | FLAG_READ_ONLY : getFlags() & ~FLAG_READ_ONLY);
	}

	@Override
	public void setRequired(boolean required) {
		setFieldFlags(required ? getFlags() | FLAG_REQUIRED : getFlags() & ~FLAG_REQUIRED);
	}

	@Override
	public void setTriggerActions(TriggerActions actions) {
		this.triggerActions = actions;
	}

	@Override
	public void setUserName(String value) {
		this.dict.put("TU", new PdfString(value));
	}

	/**
	 * Resolves an inherited alignment: this field's own code, then the nearest ancestor that has
	 * one, then the form default.
	 */
	public int getHorzTextAlign() {
		if (textAlign != -1)
			return textAlign;

		if (parent != null && parent.getHorzTextAlign() != -1)
			return parent.getHorzTextAlign();

		return acroForm.getAlignment();
	}

	/**
	 * Maps full names to fields for this field and every descendant; a later entry with the same
	 * name replaces an earlier one. A null full name is skipped, since Hashtable rejects null
	 * keys.
	 */
	public Hashtable getFieldMap() {
		Hashtable fieldMap = new Hashtable();

		// First map this fields name to the map
		if (getFullFieldName() != null) {
			fieldMap.put(getFullFieldName(), this);
		}

		// Now map the names of all our kids.
		for (int i = 0; i < kids.size(); i++) {
			BaseFormField field = (BaseFormField) kids.get(i);
			fieldMap.putAll(field.getFieldMap());
		}

		return fieldMap;
	}

	@Override
	public String toString() {
		return "[Field FullName=" + getFullFieldName() + " Type=" + getFieldType() + "]";
	}

	/**
	 * Orders fields by the y, then the x position of their XFA node.
	 */
	private static class FieldOrderComparator implements Comparator {
		/**
		 * Compares the template y positions in millimetres, then x for equal y; for example y 10mm
		 * sorts before y 20mm. Fields without a template compare as equal, so the stable sort
		 * keeps their list order.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof BaseFormField && o2 instanceof BaseFormField) {
				PdfDict node1 = ((BaseFormField) o1).templateNode;
				PdfDict node2 = ((BaseFormField) o2).templateNode;

				if (node1 != null && node2 != null) {
					double y1 = LengthParser.parseToMillimetres(node1.getAttribute("y"));
					double y2 = LengthParser.parseToMillimetres(node2.getAttribute("y"));
					if (y1 < y2) {
						return -1;
					} else if (y1 > y2) {
						return 1;
					} else {
						double x1 = LengthParser.parseToMillimetres(node1.getAttribute("x"));
						double x2 = LengthParser.parseToMillimetres(node2.getAttribute("x"));
						if (x1 < x2) {
							return -1;
						} else if (x1 > x2) {
							return 1;
						}
					}
				}
			}
			return 0;
		}
	}

}
