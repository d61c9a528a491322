/*
 * Loads the XFA template and datasets from an AcroForm's XFA entry, which is either an array of
 * name/stream pairs or a single XDP stream. It builds a DataBinder that binds the first data
 * record to the template. parseXfa creates instances, setDatasets rebuilds the binding for new
 * data, and applyDatasets writes the current datasets back into the same PDF stream objects. Field
 * lookups go through findNode and findNodeByName on the binder.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class XfaData {

	private PdfDict templateDoc;
	private PdfDict datasetDoc;
	private DataBinder xfaModel;
	private PdfObject xfaRoot;

	/**
	 * The array alternates name strings and streams, so the scan steps by two. For ["template",
	 * s1, "datasets", s2] and "datasets" it returns s2. It returns null when the name is absent or
	 * is the last element.
	 */
	private static PDFStream getXfaEntry(PdfArray array, String name) throws PDFException {
		for (int i = 0; i< array.size(); i += 2)
		{
			PdfString key = (PdfString) array.resolveElement(i);
			if (GeometryUtils.equalObjects(key.getString(), name))
			{
				if (i + 1 < array.size())
				{
					return (PDFStream) array.resolveElement(i + 1);
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the dictionary has no XFA entry. In the array form the datasets entry is
	 * optional.
	 */
	public static XfaData parseXfa(PdfDictionary acroFormDict) throws PDFException {
		PdfObject xfa = acroFormDict.getResolved("XFA");
		if (xfa != null) {
			XfaData result = new XfaData();
			result.xfaRoot = xfa;
			if (xfa instanceof PdfArray) {
				PdfArray array = (PdfArray) xfa;
				PDFStream datasetStream = XfaData.getXfaEntry(array, "datasets");
				PDFStream templateStream = XfaData.getXfaEntry(array, "template");
				result.datasetDoc = new PdfDict("datasets");
				result.templateDoc = new PdfDict("template");
				try {
					// parse adds the document's root element (xfa:datasets, template) as a child: keep the element
					if (datasetStream != null) {
						result.datasetDoc.parse(datasetStream.getBytes());
						result.datasetDoc = result.datasetDoc.childAt(0);
					}
					result.templateDoc.parse(templateStream.getBytes());
					result.templateDoc = result.templateDoc.childAt(0);
				} catch (IOException e) {
					throw new PDFException("Error reading XFA form.");
				}
				result.initModel();
			} else {
				try {
					PdfDict xml = new PdfDict();
					xml.parse(((PDFStream) xfa).getBytes());
					xml = xml.childAt(0); // the xdp:xdp element
					// In an XDP stream the datasets element may appear with or without the "xfa:"
					// prefix; the template is looked up only as "template".
					result.datasetDoc = xml.getChild("datasets");
					if (result.datasetDoc == null) {
						result.datasetDoc = xml.getChild("xfa:datasets");
					}
					result.templateDoc = xml.getChild("template");
					result.initModel();
				} catch (IOException e) {
					throw new PDFException("Error reading XFA form.");
				}
			}
			return result;
		}
		return null;
	}
	
	private void initModel() {
		// Without a template, no new binder is built.
		if (templateDoc == null) {
			return;
		}
		xfaModel = new DataBinder(templateDoc);
		if (datasetDoc != null) {
			PdfDict dataDict = datasetDoc.getChild("xfa:data");
			// Only the first child of xfa:data is bound, as the root data record.
			if (dataDict != null && dataDict.getChildren().size() != 0) {
				PdfDict dataTree = (PdfDict) dataDict.getChildren().get(0);
				xfaModel.bind(dataTree);
			}
		}
	}

	public PdfDict getDatasets() {
		return datasetDoc;
	}

	public FormTemplate findNode(BaseFormField baseFormField) {
		return xfaModel.findTemplateFor(baseFormField);
	}
	
	public FormTemplate findNodeByName(String name) {
		return xfaModel.findByName(name);
	}

	/**
	 * Rebuilds the binder so later template lookups see the new data.
	 */
	public void setDatasets(PdfDict xml) {
		datasetDoc = xml;
		initModel();

	}

	/**
	 * Writes two files, dataset.xml and template.xml, into the given directory.
	 */
	public void save(File file) throws IOException {
		datasetDoc.save(new File(file, "dataset.xml"));
		templateDoc.save(new File(file, "template.xml"));
	}

	public PdfDict getTemplate() {
		return templateDoc;
	}

	public void applyDatasets() throws PDFException {
		if (xfaRoot == null || datasetDoc == null) {
			return;
		}
		// In the array form, only the datasets stream's bytes are replaced. If the array has no
		// datasets entry, nothing is written.
		if (xfaRoot instanceof PdfArray) {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				datasetDoc.write(os);
				PDFStream stream = XfaData.getXfaEntry((PdfArray) xfaRoot, "datasets");
				if (stream != null) {
					stream.setData(os.toByteArray());
				}
			} catch (IOException e) {
				throw new PDFException("Error reading XFA form.");
			}
		} else if (xfaRoot instanceof PDFStream) {
			try {
				PDFStream stream = (PDFStream) xfaRoot;
				PdfDict xfaDict = new PdfDict();
				// The whole XDP is re-parsed so the other packets are kept and only datasets is
				// swapped.
				xfaDict.parse(stream.getBytes());
				
				PdfDict xdp = xfaDict.childAt(0); // the xdp:xdp element
				PdfDict existing = xdp.getChild("datasets");
				if (existing == null) {
					existing = xdp.getChild("xfa:datasets");
				}
				if (existing != null) {
					// Removing the old element before adding the new one leaves exactly one
					// datasets packet.
					xdp.removeChild(existing);
				} 
				xdp.addChild(datasetDoc);
				
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				xfaDict.write(os);
				stream.setData(os.toByteArray());
				
			} catch (IOException e) {
				throw new PDFException("Error reading XFA form.");
			}
		}
	}
}
