/*
 * Models a form field that holds no value of its own and only forwards work to its child fields in
 * `kids`. Every value hook is a no-op. XFA import matches each `field` element to a kid by its
 * `name` attribute and lets that kid apply it. XML, XFA and PDF output recurse over the kids in
 * list order.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

public class ContainerField extends BaseFormField {

	public static final String CONTAINER = "Container";

	protected ContainerField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDictionary, PageResources res, GraphicsState context, int objNo, int genNo, Destinations dests, boolean recursive, Stack<BaseFormField> widgetFields) throws PDFException {
		super(acroForm, parent, fieldDictionary, res, context, objNo, genNo, dests, recursive, widgetFields);
	}

	/**
	 * A container reports that it has a value and is not empty, whatever its kids hold.
	 */
	@Override
	protected boolean hasNoValue() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Containers carry no field type, so this returns null while getFieldTypeDesc still names them
	 * as containers.
	 */
	@Override
	public String getFieldType() {
		return null;
	}

	@Override
	public String getFieldTypeDesc() {
		return CONTAINER;
	}

	@Override
	public void update() throws PDFException {
		/*
		 * no-op
		 */
	}

	@Override
	protected void applyDefaults() throws PDFException {
		/*
		 * no-op for containers
		 */
	}

	/**
	 * Only direct `field` children of the node are examined; nested elements are left to the
	 * matched kid's own applyXfa.
	 */
	@Override
	protected void importXfa(PdfDict node) throws PDFException {

		// find out children
		Vector fields = node.getChildren("field");
		if (fields != null && fields.size() > 0) {
			for (int i = 0; i < fields.size(); i++) {
				PdfDict field = (PdfDict) fields.get(i);
				if (field != null) {
					String name = GeometryUtils.toStringOrNull(field.getAttribute("name"));
					// An element with no name, or with a name that matches no kid, is skipped
					// without error.
					if (name != null) {
						BaseFormField child = getKidByName(name);
						if (child != null)
							child.applyXfa(field);
					}
				}
			}
		}
	}

	@Override
	protected void updateDataNode(PdfDict node) {
		// nothing to apply for containers
	}

	/**
	 * When includeAll is true the kids are written under a new element named by getXmlSafeName,
	 * which keeps the hierarchy; otherwise they write straight into the given node and the
	 * container leaves no element of its own.
	 */
	@Override
	protected void writeXmlNode(PdfDict node, boolean includeAll) {
		if (includeAll) {
			PdfDict child = new PdfDict(getXmlSafeName());
			node.addChild(child);
			node = child;
		}

		if (kids != null) {
			for (int i = 0; i < kids.size(); i++)
				((BaseFormField) kids.get(i)).writeXmlNode(node, includeAll);
		}
	}

	@Override
	protected void applyNodePair(PdfDict dataNode, PdfDict templateNode) throws PDFException {
		// not valuated, no-op
	}

	@Override
	protected void loadFieldValue(BaseFormField parent, PdfDictionary fieldDict) {
		// not valuated, no-op
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		// don't apply any value for containers.
	}

	/**
	 * Each kid is written as an inline dictionary wrapped in `<< >>` and filled by its writeField;
	 * with a null kid list no `/Kids` entry is written at all.
	 */
	@Override
	protected void writeContent(CountingOutputStream codeOut) throws PDFException, IOException {
		if (kids != null) {
			codeOut.writeString("/Kids [\n");
			for (int x = 0; x < kids.size(); x++) {
				BaseFormField field = (BaseFormField) kids.get(x);

				codeOut.writeString("<<\n");
				field.writeField(codeOut);
				codeOut.writeString(">>\n");

			}
			codeOut.writeString("]\n");
		}
	}

	/**
	 * Values of the kids that pass shouldApply are joined with `&` placed only between appended
	 * values; for kids a, b and c with b skipped this yields `a&c`, with no leading or trailing
	 * separator.
	 */
	@Override
	protected void appendValue(StringBuffer sb, boolean includeNoValueFields) throws UnsupportedEncodingException {
		if (kids != null && kids.size() > 0) {
			boolean anyAppended = false;// set once a child value has been appended
			for (int i = 0; i < kids.size(); i++) {
				BaseFormField child = (BaseFormField) kids.get(i);
				if (child.shouldApply(includeNoValueFields)) {
					if (anyAppended)
						sb.append('&');

					child.appendValue(sb, includeNoValueFields);
					anyAppended = true;
				}
			}
		}
	}

	@Override
	protected void writeXfaNode(PdfDict node) {
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++)
				((BaseFormField) kids.get(i)).addFieldNode(node);
		}
	}

}
