/*
 * Keeps the interactive form of a PDF document as a tree of field objects backed by the form
 * dictionary, and moves field values in and out as FDF, XFDF, XDP and XML. The second constructor
 * reads the default appearance, Q, SigFlags, NeedAppearances and the Fields array, and turns each
 * distinct top-level reference into a field through createField. rootFields, fieldsByName and the
 * Fields array in acroFormDict are shared state: createField, registerField and removeField each
 * update them together, and name lookups during import and calculation order depend on
 * fieldsByName. Importing from another form renames clashing source names, clones field objects
 * through the XRefTable and merges default resources. Signature checking streams the document
 * bytes to every signed field's validator in start, update, finish order.
 */
package com.solvalio.android.pdf.form.field;

import android.util.Log;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.render.PdfParser;
import com.solvalio.android.pdf.render.XRefTable;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.FileUtils;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PositionTrackingStream;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.xml.XfdfException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class AcroFormImpl implements AcroForm {

	/**
	 * Bit values for signatureFlags; registerField ORs FLAG_SIGNATURES_EXIST in when a
	 * SignatureWidget is added, so flags 2 become 3.
	 */
	public static final int FLAG_SIGNATURES_EXIST = 1;
	public static final int FLAG_APPEND_ONLY = 2;

	/**
	 * Key of the top-level field reference array in the form dictionary, used by construction,
	 * import, registration, removal and containsField.
	 */
	private static final String FIELDS_KEY = "Fields";

	/**
	 * Backing dictionary for the form; the appearance, flag, resource and NeedAppearances setters
	 * write through to it so that it matches the in-memory values.
	 */
	private PdfDictionary acroFormDict;

	/**
	 * Top-level fields in the order they were created or registered; leaf lists, exports and
	 * resets all start from this vector.
	 */
	private Vector rootFields;
	private PDFDocument document;
	private boolean needAppearances = false;
	/**
	 * Also written by setSignatureFlags; assigning this public field directly does not change the
	 * SigFlags entry in the dictionary.
	 */
	public int signatureFlags = 0;
	private String defaultAppearance;
	/**
	 * Filled from each root field's getFieldMap; getField, importFDF, importXFDF, importXDP and
	 * the calculation order all look fields up here.
	 */
	private Hashtable fieldsByName;
	/**
	 * Internal alignment value; the constructor maps Q values 0, 1 and 2 to 2, 0 and 4, and 2
	 * stays in place when Q is absent or holds any other number.
	 */
	private int alignment = 2;
	/**
	 * Parsed XFA data; it is never set by the empty-form constructor, and the XDP methods throw
	 * while it is null.
	 */
	private XfaData xfa;
	/**
	 * Fields named in the CO array, in that order; it stays null when CO is missing or empty.
	 */
	private Vector calculationOrder;

	/**
	 * Creates an AcroForm with no fields, for a new PDF Document
	 * @param doc The PDF Document
	 */
	public AcroFormImpl(PDFDocument doc) {
		acroFormDict = new PdfDictionary();
		// Starts with an empty Fields array, so later reads of Fields find an array rather than
		// nothing.
		acroFormDict.put(FIELDS_KEY, new PdfArray());
		
		rootFields = new Vector();
		fieldsByName = new Hashtable();
		
		document = doc;
	}

	/**
	 * Builds the form from an existing AcroForm dictionary.
	 * @param doc The PDF Document
	 * @param acroFormDict The AcroForm dictionary
	 * @throws PDFException
	 */
	public AcroFormImpl(PDFDocument doc, XRefTable  xRefTable, PdfDictionary acroFormDict, GraphicsState gs, 
			Destinations destinations) throws PDFException {
		// XFA data is read first and is later used for tab ordering in filterWidgets, XML export
		// without root fields, and XDP import and export.
		this.xfa = XfaData.parseXfa(acroFormDict);
		this.acroFormDict = acroFormDict;
		
		rootFields = new Vector();
		fieldsByName = new Hashtable();

		document = doc;
		
		// The cast requires a DA entry, when present, to resolve to a string; without one,
		// defaultAppearance stays null.
		PdfString defaultAppearanceString = (PdfString) acroFormDict.getResolved("DA");
		if (defaultAppearanceString != null)
			defaultAppearance = defaultAppearanceString.getString();

		// A Q value outside 0 to 2 leaves the default alignment of 2 in place.
		if (acroFormDict.getResolved("Q") != null) {
			int quadding = GeometryUtils.toInt(acroFormDict.getResolved("Q"));
			
			// map the quadding entry to the internal alignment value
			if (quadding == 0) {
				setAlignment(2);
			} else if (quadding == 1) {
				setAlignment(0);
			} else if (quadding == 2) {
				setAlignment(4);
			}
		}

		// signature flags
		signatureFlags = GeometryUtils.toIntOrDefault(acroFormDict.getResolved("SigFlags"), 0);
		
		// need appearances
		needAppearances = GeometryUtils.toBooleanOrDefault(acroFormDict.getResolved("NeedAppearances"), false);

		// Fields
		PdfArray array = (PdfArray) acroFormDict.getResolved(FIELDS_KEY);
		// Default resources are built once from DR and shared by every root field created in the
		// loop; the result is null when DR is missing or not a dictionary.
		PageResources res = buildResources(acroFormDict);
		if (array != null && array.size() > 0) {
			// Repeated references are skipped so the same field is not created twice: Fields [5 0
			// R, 5 0 R] yields one field. Entries that are not references are skipped too.
			HashSet referencesProcessed = new HashSet();
			for (int i = 0; i < array.size(); i++) {
				PdfObject obj = array.getElement(i);
				if (!(obj instanceof PdfReference) || referencesProcessed.contains(obj)) continue;
				
				referencesProcessed.add(obj);
				PdfReference ref = (PdfReference) obj;
				
				// A failed field is only reported and the loop goes on; the reported number is
				// 1-based, so the third entry appears as Field 3.
				if (createField(res, ref, gs, destinations) == null && ErrorLogger.isEnabled()) {
					System.out.println("Couldn't Add Acroform Field " + (i + 1));
				}
			}
		}
		
		// Calculation order
		array = (PdfArray)this.acroFormDict.getResolved("CO");
		// Each CO entry is matched by its qualified name in fieldsByName, so a listed field that
		// was never created is dropped and the others keep their CO order.
		if(array != null && array.size() > 0)
		{
			calculationOrder = new Vector();
			
			for(int i = 0; i < array.size(); i++)
			{
				// Each CO element must resolve to a dictionary for this cast.
				PdfDictionary fieldDict = (PdfDictionary)array.resolveElement(i);
				String fieldName = BaseFormField.buildQualifiedName(fieldDict);
				if(fieldsByName.get(fieldName) != null)
					calculationOrder.add(fieldsByName.get(fieldName));
			}
		}
	}

	/**
	 * Returns resources only when DR resolves to a dictionary; a null dictionary, a missing DR or
	 * a DR of another type gives null.
	 */
	private PageResources buildResources(PdfDictionary dictionary) throws PDFException {
		if (dictionary == null) return null;
		
		PdfObject dr = dictionary.getResolved("DR");
		
		return dr != null && dr instanceof PdfDictionary ? new PageResources(null, (PdfDictionary) dr) : null;
	}
	
	/**
	 * Replaces field names with an alternate name to ensure that no duplicate
	 * field names exist. The name is read from the given key.
	 */
	private void ensureUniqueName(PdfDictionary fieldDict, String keyName,
			HashSet existingNames) throws PDFException {
		// A null name set turns the check off for this key.
		if (existingNames == null) {
			return;
		}
		
		PdfObject fieldNameObj = fieldDict.getResolved(keyName);
		
		if (fieldNameObj == null) {
			return;
		}
		
		String fullName = fieldNameObj.getText();
		
		// On a clash the name gets the prefix "n" plus a counter until it is unused: with "Name"
		// and "n1Name" both taken, the field becomes "n2Name".
		if (fullName != null && existingNames.contains(fullName)) {
			int suffix = 1;
			String newName;
			
			do {
				newName = "n" + suffix + fullName;
				suffix++;
			} while (existingNames.contains(newName));
			
			fieldDict.put(keyName, new PdfString(newName));
		}
	}

	/**
	 * Recursively traverses a field tree and makes sure each field has a
	 * unique name.
	 */
	private void ensureUniqueNames(PdfDictionary fieldDict,
			HashSet existingNames, HashSet existingMappingNames) throws PDFException {
		// T and TM are checked independently, each against its own set of names.
		ensureUniqueName(fieldDict, "T", existingNames);
		ensureUniqueName(fieldDict, "TM", existingMappingNames);

		PdfObject kidsObj = fieldDict.getResolved("Kids");

		// Recurses through Kids; each kid must resolve to a dictionary.
		if (kidsObj instanceof PdfArray) {
			PdfArray kidsArray = (PdfArray) kidsObj;

			for (int i = 0; i < kidsArray.size(); i++) {
				PdfDictionary kidDict = (PdfDictionary) kidsArray
						.resolveElement(i);
				ensureUniqueNames(kidDict, existingNames, existingMappingNames);
			}
		}
	}

	/**
	 * Collects the names of the root fields and replaces duplicate names in
	 * imported fields.
	 */
	private void collectExistingNames(PdfArray importedFields) throws PDFException {
		// Both sets are seeded from the whole existing tree, kids included, so imported names are
		// compared with every current name and not only the top-level ones.
		HashSet existingNames = new HashSet();
		HashSet existingMappingNames = new HashSet();
		
		for (int i = 0; i < rootFields.size(); i++) {
			BaseFormField field = (BaseFormField)rootFields.get(i);
			collectFieldNames(field, existingNames, existingMappingNames);
		}

		for (int i = 0; i < importedFields.size(); i++) {
			PdfDictionary fieldDict = (PdfDictionary) importedFields.resolveElement(i);
			ensureUniqueNames(fieldDict, existingNames, existingMappingNames);
		}
	}

	/**
	 * Appends an imported field tree to the list of fields in this
	 * AcroFormImpl. It also recursively adds the children of the field
	 * to each field dictionary.
	 * @param parent - Reference to the parent of this field
	 * @param fields - Array containing all the fields in the document
	 * @param field - Field dictionary to add to the array
	 */
	private void attachKids(PdfReference parent, PdfArray fields, PdfDictionary field) throws PDFException {
		// Point an existing parent entry at the new parent reference
		if (field.getIgnoreCase("Parent") != null) {
			// Parent is only rewritten when the dictionary already has one, so a top-level field
			// without Parent gets none.
			field.put("Parent", parent);
		}
		
		// Detach the kids before adding the field to the array
		PdfArray kidsArray = (PdfArray) field.getResolved("Kids");
		// Kids is removed before the field is added, and a new array is put back afterwards. The
		// field's own reference exists before the recursion, so each kid's Parent can point at it
		// and each kid's reference lands in the new Kids array.
		field.removeKey("Kids");
		PdfReference ref = fields.addReference(field);

		if (kidsArray != null) {
			// Recursively examines each child until a leaf is reached
			PdfArray newKids = new PdfArray();
			field.put("Kids", newKids);

			for (int i = 0; i < kidsArray.size(); i++) {
				PdfDictionary kid = (PdfDictionary) kidsArray.resolveElement(i);
				attachKids(ref, newKids, kid);
			}
		}
	}
	
	/**
	 * Collects all the field objects that are not containers for other fields
	 * and append them to the given vector.
	 */
	private void collectLeafFields(ContainerField containerField, Vector leaves) {
		Vector kids = containerField.getKids();

		// A container with no kid vector adds nothing.
		if (kids == null) {
			return;
		}

		for (int i = 0; i < kids.size(); i++) {
			BaseFormField field = (BaseFormField) kids.get(i);

			// Nested containers are flattened depth first, so leaves come out in tree order.
			if (field instanceof ContainerField) {
				collectLeafFields((ContainerField) field, leaves);
			} else {
				leaves.add(field);
			}
		}
	}

	/**
	 * Traverses a tree of fields and adds the names to the passed in set.
	 */
	private void collectFieldNames(BaseFormField field, HashSet names, HashSet mappingNames) {
		// Collects the field name and the mapping name of this field and every descendant; null
		// names are skipped.
		String fieldName = field.getFieldName();

		if (fieldName != null) {
			names.add(fieldName);
		}

		String mappingName = field.getMapFieldName();

		if (mappingName != null) {
			mappingNames.add(mappingName);
		}

		if (!field.hasKids()) {
			return;
		}

		Vector kids = field.getKids();

		for (int i = 0; i < kids.size(); i++) {
			BaseFormField kid = (BaseFormField) kids.get(i);
			collectFieldNames(kid, names, mappingNames);
		}
	}
	
	/**
	 * Builds fresh resources from DR on every call; returns null after an optional log line when
	 * the field could not be created.
	 */
	public BaseFormField addField(PdfReference ref, GraphicsState gs, Destinations destinations) throws PDFException {
		BaseFormField field = createField(buildResources(acroFormDict), ref, gs, destinations);
		
		if(field == null && ErrorLogger.isEnabled())
			System.out.println("Couldn't Add Acroform Field.");
		
		return field;
	}
	
	/**
	 * From the given reference, creates and returns a form field.
	 */
	public BaseFormField createField(PageResources resources, PdfReference ref, GraphicsState gs, 
			Destinations destinations) throws PDFException {
		// A reference that resolves to null gives null, and neither the root list nor the name map
		// is touched.
		PdfDictionary fieldDict = (PdfDictionary) ref.resolve();

		if (fieldDict == null) {
			return null;
		}

		BaseFormField field;
		try {
			// A null parent marks a top-level field. Any exception during creation is logged and
			// turned into null, so one broken field does not stop the constructor's loop.
			field = BaseFormField.createField(this, null, fieldDict, resources,
					gs, ref.getObjectNumber(), ref.getGeneration(), destinations);
		} catch (Exception e) {
			Log.e("error creating field", Log.getStackTraceString(e));
			field = null;
		}
		
		if (field != null) {
			// Only successfully created fields are tracked; Hashtable putAll replaces any earlier
			// field under the same name.
			rootFields.add(field);
			fieldsByName.putAll(field.getFieldMap());
		}

		return field;
	}

	/**
	 * With XFA, the result follows field-tree order (each root, then its collectTabOrder entries),
	 * and widgets that belong to no field are dropped. Without XFA, all widgets are copied and
	 * sorted by their rectangles only for a row or column tab order. Neither branch changes the
	 * passed vector.
	 */
	public Vector filterWidgets(Vector widgets, String tabOrder) {
		Vector sortedWidgets;
		
		if (xfa != null) {
			Vector allFields = new Vector();
			// populate allFields with all the fields
			for (int i = 0; i < rootFields.size(); i++) {
				BaseFormField root = (BaseFormField) rootFields.get(i);
				allFields.add(root);
				root.collectTabOrder(allFields);
			}

			Vector orderedWidgets = new Vector();

			// the given widgets, returned in field order
			HashSet widgetsSet = new HashSet(widgets);

			for (int i = 0; i < allFields.size(); i++) {
				BaseFormField field = (BaseFormField) allFields.get(i);

				if (field.hasWidgets()) {
					for (int j = 0; j < field.getWidgets().size(); j++) {
						WidgetAnnotation w = (WidgetAnnotation) field.getWidgets()
								.get(j);
						if (widgetsSet.contains(w)) {
							orderedWidgets.add(w);
						}
					}
				}
			}

			sortedWidgets = orderedWidgets;
		} else {
			sortedWidgets = new Vector();
			sortedWidgets.addAll(widgets);

			// Any other tab order keeps the incoming order.
			if (RectComparator.isRowOrColumnOrder(tabOrder)) {
				Collections.sort(sortedWidgets, new RectComparator(tabOrder));
			}
		}
		
		return sortedWidgets;
	}
	
	/**
	 * Visits every root field; updateField recurses through getKids, which must not return null
	 * for any field reached.
	 */
	public void updateAllFields() {
		for (int i = 0; i < rootFields.size(); i++) {
			BaseFormField field = (BaseFormField) rootFields.get(i);
			updateField(field);
		}
	}
	
	/**
	 * Flags of zero or less remove SigFlags instead of writing a zero.
	 */
	public void setSignatureFlags(int flags) {
		signatureFlags = flags;
		
		if (acroFormDict != null) {
			if (flags > 0)
				acroFormDict.put("SigFlags", new PdfInteger2(flags));
			else
				acroFormDict.removeKey("SigFlags");
		}
	}
	
	/**
	 * A null argument removes DR; otherwise the object is stored with putRef.
	 */
	public void setResources(PdfObject resources) throws PDFException {
		if (acroFormDict != null) {
			if (resources != null)
				acroFormDict.putRef("DR", resources);
			else
				acroFormDict.removeKey("DR");
		}
	}
	
	/**
	 * Feeds all the document data for the signatures to validators
	 * @param documentData - The input stream to the document
	 * @throws IOException - If there are problems reading from the documentData stream
	 */
	public void feedSignatureData(PositionTrackingStream documentData) throws IOException {
		// getFieldList flattens containers, so only leaf SignatureWidget fields are considered.
		Vector allFields = getFieldList();
		
		// Make sure there is at least one field signed before running through
		// all the data
		Vector validatorList = new Vector();
		
		for(int i = 0; i < allFields.size(); i++) {
			if(allFields.get(i) instanceof SignatureWidget) {
				SignatureWidget w = (SignatureWidget)allFields.get(i);
				
				if(w.hasBeenSigned()) {
					SignatureValidator v = w.getValidator();
					// start runs before the result is checked, so a validator that records an
					// error during start is left out of the stream pass.
					v.start();
					
					// Skip validators that already report an error
					if(v.getResult().getException() == null)
						validatorList.add(v);
				}
			}
		}
		
		// Without a usable validator the stream is never read.
		if(validatorList.size() == 0)
			return;
		
		// Every validator gets the same 1024-byte chunk and its offset in the stream: after two
		// full reads, the third chunk is passed with offset 2048. Only a return of -1 ends the
		// loop.
		byte[] buffer = new byte[1024];
		int numberRead = documentData.read(buffer);
		
		int totalRead = 0;
		while(numberRead >= 0) {
			for(int i = 0; i < validatorList.size(); i++) {
				SignatureValidator v = (SignatureValidator)validatorList.get(i);
				v.update(buffer, totalRead, numberRead);
			}

			totalRead += numberRead;
			numberRead = documentData.read(buffer);
		}
		
		// finish is called on each validator once the stream reaches its end.
		for(int i = 0; i < validatorList.size(); i++) {
			SignatureValidator v = (SignatureValidator)validatorList.get(i);
			v.finish();
		}
	}
	
	/**
	 * Feeds the document data to the validator of a single signature field.
	 * @param w - The signature field
	 * @param documentData - The input stream to the document
	 * @throws IOException - If there are problems reading from the documentData stream
	 * @throws PDFException 
	 */
	public void feedSignature(SignatureWidget w, PositionTrackingStream documentData) throws IOException, PDFException {
		// An unsigned field, or a validator whose start recorded an error, returns without reading
		// the stream.
		if(w.hasBeenSigned()) {
			SignatureValidator validator = w.getValidator();
			validator.start();
			
			if(validator.getResult().getException() != null)
				return;
		} else {
			return;
		}
		
		// Time to read through the data
		int totalRead = 0;
		byte[] buffer = new byte[1024];
		int numberRead = documentData.read(buffer);
		
		while(numberRead >= 0) {					
			// Uses the same chunking and offsets as feedSignatureData, for one validator.
			w.getValidator().update(buffer, totalRead, numberRead);
			
			totalRead += numberRead;
			numberRead = documentData.read(buffer);
		}
		
		w.getValidator().finish();
	}

	public void updateField(BaseFormField field) {
		for (int i = 0; i < field.getKids().size(); i++) {
			BaseFormField kid = (BaseFormField) field.getKids().get(i);
			updateField(kid);
		}
	}

	/**
	 * Imports all fields from one AcroFormImpl to this AcroFormImpl. Also
	 * merges the default resources and sets the default appearance if needed on
	 * this document.
	 */
	public void importFieldsFrom(AcroFormImpl srcAcroForm, XRefTable xrefTable,
			GraphicsState gs, Destinations destinations, Hashtable clonedObjects) throws PDFException {
		// An empty or missing source Fields array returns early, before resources and the default
		// appearance are merged.
		PdfArray srcFieldsArray = (PdfArray) srcAcroForm.acroFormDict
				.getResolved(FIELDS_KEY);

		if (srcFieldsArray == null || srcFieldsArray.size() == 0) {
			return;
		}

		PdfArray destFieldsArray = (PdfArray) acroFormDict
				.getResolved(FIELDS_KEY);

		// When this form has no fields, the whole source array is stored through xrefTable as one
		// object, Fields points at its reference, and each reference element becomes a field. No
		// renaming happens on this path.
		if (destFieldsArray == null || destFieldsArray.size() == 0) {
			PdfReference ref = xrefTable.storeReference(null, srcFieldsArray, clonedObjects);
			acroFormDict.put(FIELDS_KEY, ref);
			PdfArray storedArray = (PdfArray) ref.resolve();
			for (int k = 0; storedArray != null && k < storedArray.size(); k++) {
				PdfObject element = storedArray.getElement(k);
				if (element instanceof PdfReference) {
					addField((PdfReference) element, gs, destinations);
				}
			}
		} else {
			// Otherwise clashing names are first renamed inside the source dictionaries. Then each
			// entry that resolves to a dictionary with its own reference is stored through
			// xrefTable, appended to Fields and created as a field. Entries without a dictionary
			// or a reference are skipped.
			collectExistingNames(srcFieldsArray);
			
			for (int k = 0; k < srcFieldsArray.size(); k++) {
				PdfObject obj = srcFieldsArray.resolveElement(k);

				if (!(obj instanceof PdfDictionary)) {
					continue;
				}

				PdfReference objRef = ((PdfDictionary)obj).asReference();
				
				if (objRef == null) {
					continue;
				}
				
				PdfReference ref = xrefTable.storeReference(objRef, obj, clonedObjects);

				destFieldsArray.addElement(ref);
				addField(ref, gs, destinations);
			}
		}

		// A missing DR here takes the source's DR by reference; when both exist, the source
		// entries are merged into this dictionary using clonedObjects.
		PdfDictionary destResources = getDefaultResources();
		PdfDictionary srcResources = srcAcroForm.getDefaultResources();
		
		if (destResources == null) {
			if (srcResources != null) {
				acroFormDict.putRef("DR", srcResources);
			}
		} else {
			if (srcResources != null) {
				destResources.mergeFrom(srcResources, clonedObjects);
			}
		}
		
		// The source DA is copied only when this form has no default appearance of its own.
		if (getDefaultAppearance() == null && srcAcroForm.getDefaultAppearance() != null) {
			acroFormDict.put("DA", new PdfString(srcAcroForm.getDefaultAppearance()));
		}
	}

	/**
	 * Renames by appending an underscore and a counter to the original name: with "Text" and
	 * "Text_1" taken, the field becomes "Text_2". It is then tracked in the roots and the name
	 * map, owned by this form, and appended to Fields with its kids re-attached.
	 */
	public void registerField(XRefTable xrefTable, PdfReference fieldRef, BaseFormField field) throws PDFException {
		String originalName = field.getFieldName();
		int suffix = 1;
		
		while (fieldsByName.containsKey(field.getFieldName())) {
			field.setFieldName(originalName + "_" + suffix);
			suffix++;
		}
		
		rootFields.add(field);
		fieldsByName.putAll(field.getFieldMap());

		field.acroForm = this;

		// Without a dictionary, the field is only tracked in memory.
		if (acroFormDict == null) {
			return;
		}

		PdfArray fieldsArray = (PdfArray) acroFormDict.getResolved(FIELDS_KEY);

		if (fieldsArray == null) {
			fieldsArray = new PdfArray();
			acroFormDict.put(FIELDS_KEY, fieldsArray);
		}

		// Passes fieldRef as the parent for the top-level call; attachKids rewrites Parent only
		// where the dictionary already has one.
		attachKids(fieldRef, fieldsArray, field.getDict());

		if(field instanceof SignatureWidget)
			setSignatureFlags(getSignatureFlags() | FLAG_SIGNATURES_EXIST);
	}

	/**
	 * Writes object 1 as the root, object 2 as the FDF dictionary, and the fields from 3 up. Both
	 * passes apply the same shouldApply filter, so the references in Fields match the objects
	 * written. With three fields and the second skipped, Fields is [3 0 R 4 0 R], and objects 3
	 * and 4 follow.
	 */
	public void writeFdf(OutputStream os, String fileId, boolean includeAll, List fields) throws PDFException, IOException {
		CountingOutputStream cs = new CountingOutputStream(os);

		// header
		cs.writeString("%FDF-1.2\n");

		// Document Root
		cs.writeString("1 0 obj\n");
		cs.writeString("<< /FDF 2 0 R >>\n");
		cs.writeString("endobj\n");

		// FDF dictionary
		cs.writeString("2 0 obj\n");
		cs.writeString("<< /Fields [");

		// Must start at the same number as the second pass below.
		int objNum = 3;
		
		for(int i = 0; i < fields.size(); i++) {
			BaseFormField field = (BaseFormField)fields.get(i);
			
			if(!field.shouldApply(includeAll))
				continue;
			
			cs.writeString(objNum + " 0 R ");
			objNum++;
		}
		
		cs.writeString("]\n");

		// Escapes the backslash first, so the backslashes added for parentheses are not doubled:
		// a(b becomes a\(b.
		if (!GeometryUtils.isBlank(fileId)) {
			cs.writeString("/F (" + fileId.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")\n");
		}
		
		if (document != null) {
			String originalId = document.getFileOriginalID();
			String modifiedId = document.getFileModifiedID();

			// The ID array is written only when both IDs exist; each string is turned into
			// ISO-8859-1 bytes before encoding.
			if (originalId != null && modifiedId != null) {
				cs.writeString("/ID [");
				cs.write(PdfString.encode(originalId.getBytes(StandardCharsets.ISO_8859_1), true, true));
				cs.writeString(" ");
				cs.write(PdfString.encode(modifiedId.getBytes(StandardCharsets.ISO_8859_1), true, true));
				cs.writeString("]\n");
			}
		}

		cs.writeString(">>\n");
		cs.writeString("endobj\n");

		// fields
		objNum = 3;
		
		for(int i = 0; i < fields.size(); i++) {
			BaseFormField field = (BaseFormField)fields.get(i);
			
			if(!field.shouldApply(includeAll))
				continue;
			cs.writeString(objNum + " 0 obj\n");
			cs.writeString("<<\n");
			field.writeField(cs);
			cs.writeString(">>\n");
			cs.writeString("endobj\n");
			objNum++;
		}

		// trailer
		cs.writeString("trailer\n");
		cs.writeString("<< /Root 1 0 R >>\n");

		cs.writeString("%%EOF\n");
		cs.flush();
	}
	
	/**
	 * Writes the field data as XML to the stream. Without root fields the
	 * XFA data node is written instead.
	 */
	public void writeXml(OutputStream os, boolean includeAll, boolean includeGlobal) throws IOException {
		// Each root field writes its nodes under a Root node. With no root fields, the first child
		// of xfa:data is written instead, and a missing data node leaves Root empty.
		PdfDict document = new PdfDict("Root");

		if (rootFields != null && rootFields.size() > 0) {
			for (int i = 0; i < rootFields.size(); i++) {
				BaseFormField rootField = (BaseFormField) rootFields.get(i);
				rootField.writeXmlNode(document, includeAll);
			}
		} else if (xfa != null) {
			PdfDict datasets = xfa.getDatasets().findChild("xfa:data");

			if (datasets != null) {
				document = (PdfDict) datasets.getChildren().get(0);
			}
		}

		// A single child is written on its own, without the Root wrapper.
		if (document.getChildren().size() == 1) {
			((PdfDict) document.getChildren().get(0)).write(os);
		} else {
			document.write(os);
		}
	}
	
	/**
	 * A null value removes DA instead of storing it.
	 */
	public void setDefaultAppearance(String defaultAppearance) {
		this.defaultAppearance = defaultAppearance;
		
		if (acroFormDict != null) {
			if (defaultAppearance != null) {
				acroFormDict.put("DA", new PdfString(defaultAppearance));
			} else {
				acroFormDict.removeKey("DA");
			}
		}
	}

	/**
	 * The stream is closed in finally even when writing fails.
	 */
	public void writeXmlToFile(String filename, boolean includeAll, boolean includeGlobal) throws IOException {
		FileOutputStream os = null;

		try {
			os = new FileOutputStream(filename);
			writeXml(os, includeAll, includeGlobal);
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}
	
	/**
	 * True is stored as a PdfBoolean and false removes the key; unlike the other setters, there is
	 * no null check on the dictionary.
	 */
	public void setNeedAppearances(boolean needAppearances) {
		this.needAppearances = needAppearances;
		
		if (needAppearances) {
			getAcroFormDict().put("NeedAppearances", new PdfBoolean(true));
		} else {
			getAcroFormDict().removeKey("NeedAppearances");
		}
	}

	/**
	 * Writes XFA dataset changes back through XfaData; does nothing without XFA.
	 */
	public void flushXfa() throws PDFException {
		if (xfa != null) {
			xfa.applyDatasets();
		}
	}
	
	/**
	 * Only the in-memory value changes; the Q entry is not rewritten.
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * Removes the field from the roots, its full name from the map, and the first Fields entry
	 * that resolves to the same dictionary instance; the identity comparison ignores equal copies.
	 */
	public void removeField(BaseFormField field) throws PDFException {
		if (rootFields.contains(field)) {
			rootFields.remove(field);
		}

		if (field.getFullFieldName() != null
				&& fieldsByName.containsKey(field.getFullFieldName())) {
			fieldsByName.remove(field.getFullFieldName());
		}

		if (acroFormDict != null) {
			PdfArray fieldsArray = (PdfArray) acroFormDict.getResolved(FIELDS_KEY);

			if (fieldsArray != null) {
				for (int i = 0; i < fieldsArray.size(); i++) {
					if (field.getDict() == fieldsArray.resolveElement(i)) {
						fieldsArray.removeElement(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * XFDF element and attribute names shared by writeXfdf and importXFDF.
	 */
	public static final String FIELD_TAG = "field";
	public static final String NAME_KEY = "name";
	public static final String FIELDS_TAG = "fields";
	public static final String VALUE_TAG = "value";

	/**
	 * Builds an xfdf tree with an optional f node for the URL, an ids node, and one field node per
	 * field that passes shouldApply; an IOException while writing becomes a PDFException.
	 */
	public void writeXfdf(OutputStream os, String urlString, boolean includeAll, List fields)
			throws PDFException {
		try {
			PdfDict xfdfRoot = new PdfDict("xfdf");

			xfdfRoot.setAttribute("xmlns", "http://ns.adobe.com/xfdf/");
			xfdfRoot.setAttribute("xml:space", "preserve");

			if (!GeometryUtils.isBlank(urlString)) {
				PdfDict urlNode = new PdfDict("f");
				urlNode.setAttribute("href", urlString);
				xfdfRoot.addChild(urlNode);
			}

			if (document != null) {
				PdfDict idNode = new PdfDict("ids");
				String originalId = document.getFileOriginalID();

				if (originalId != null) {
					idNode.setAttribute("original", PdfString.encode(
							originalId.getBytes(StandardCharsets.ISO_8859_1), false, true));
				}

				String modifiedId = document.getFileModifiedID();

				if (modifiedId != null) {
					idNode.setAttribute("modified", PdfString.encode(
							modifiedId.getBytes(StandardCharsets.ISO_8859_1), false, true));
				}

				// The ids node is added only when at least one ID exists, with an attribute for
				// each ID present.
				if (originalId != null || modifiedId != null) {
					xfdfRoot.addChild(idNode);
				}
			}

			PdfDict fieldsRoot = new PdfDict(FIELDS_TAG);
			xfdfRoot.addChild(fieldsRoot);

			for(int i = 0; i < fields.size(); i++) {
				BaseFormField field = (BaseFormField)fields.get(i);
				
				if(field.shouldApply(includeAll))			
					field.addFieldNode(fieldsRoot);
			}

			xfdfRoot.write(os);
		} catch (IOException e) {
			throw new PDFException("Error writing to outputstream (" + e.getMessage() + ")");
		}
	}
	
	public PdfDictionary getAcroFormDict() {
		return acroFormDict;
	}
	
	/**
	 * Compares dictionary identity with top-level Fields entries only, so a kid field returns
	 * false; each entry must resolve to a dictionary.
	 */
	public boolean containsField(BaseFormField field) throws PDFException {
		if (acroFormDict == null) {
			return false;
		}

		PdfArray fieldsArray = (PdfArray) acroFormDict.getResolved(FIELDS_KEY);

		if (fieldsArray != null && fieldsArray.size() > 0) {
			for (int i = 0; i < fieldsArray.size(); i++) {
				PdfDictionary kidsDict = (PdfDictionary) fieldsArray.resolveElement(i);
				if (kidsDict == field.getDict()) {
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	public int getSignatureFlags() {
		return signatureFlags;
	}
	
	/**
	 * Exports the root fields; writeFdf asks shouldApply only of these roots.
	 */
	@Override
	public void exportAsFDF(OutputStream os, String filePath, boolean allFields) throws PDFException, IOException {
		writeFdf(os, filePath, allFields, rootFields);
	}

	/**
	 * The file is opened before the relative file id is computed, and document must be set for
	 * getFile; the stream is closed in finally.
	 */
	@Override
	public void exportAsFDF(String filePath, boolean allFields) throws PDFException, IOException {
		FileOutputStream fos = new FileOutputStream(filePath);
		
		try {
			File saveFile = new File(filePath);
			File sourceFile = document.getFile();
			
			String relPath = FileUtils.computeFileId(saveFile, sourceFile);
			
			exportAsFDF(fos, relPath, allFields);
		} finally {
			fos.close();
		}
	}

	@Override
	public void exportAsXDP(OutputStream os, String filePath, boolean allFields) throws PDFException, IOException {
		// The current datasets node is placed under an xdp:xdp root.
		if (xfa == null) {
			throw new PDFException("No XFA form present.");
		}

		PdfDict xdpRoot = new PdfDict("xdp:xdp");
		xdpRoot.setAttribute("xmlns:xdp", "http://ns.adobe.com/xdp/");
		xdpRoot.addChild(xfa.getDatasets());

		// The pdf node with the href is written only when a path is given.
		if (filePath != null) {
			PdfDict pdfRoot = new PdfDict("pdf");
			pdfRoot.setAttribute("href", filePath);
			pdfRoot.setAttribute("xmlns", "http://ns.adobe.com/xdp/pdf/");
			xdpRoot.addChild(pdfRoot);
		}

		xdpRoot.write(os);
	}

	@Override
	public void exportAsXDP(String filePath, boolean allFields) throws PDFException, IOException {
		FileOutputStream fos = new FileOutputStream(filePath);
		
		try {
			File saveFile = new File(filePath);
			File sourceFile = document.getFile();
			
			String relPath = FileUtils.computeFileId(saveFile, sourceFile);
			
			exportAsXDP(fos, relPath, allFields);
		} finally {
			fos.close();
		}
	}

	@Override
	public void exportAsXFDF(OutputStream os, String filePath, boolean allFields) throws PDFException {
		writeXfdf(os, filePath, allFields, rootFields);
	}

	/**
	 * An IOException from opening or writing becomes a PDFException; errors while closing are
	 * swallowed.
	 */
	@Override
	public void exportAsXFDF(String filePath, boolean allFields) throws PDFException {
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(filePath);
			File saveFile = new File(filePath);
			File sourceFile = document.getFile();
			
			String relPath = FileUtils.computeFileId(saveFile, sourceFile);

			exportAsXFDF(fos, relPath, allFields);
		} catch (IOException e) {
			throw new PDFException("Error writing to file " + filePath + " (" + e.getMessage() + ")");
		}finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(Throwable t) {}
			}
		}
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	public XfaData getXfa() {
		return xfa;
	}

	@Override
	public Vector getCalculationOrder() {
		return calculationOrder;
	}

	/**
	 * A null name returns null early, because Hashtable.get throws on a null key.
	 */
	@Override
	public FormField getField(String name) {
		if (name == null || fieldsByName == null) {
			return null;
		}
		
		return (BaseFormField) fieldsByName.get(name);
	}

	/**
	 * Flattens the roots into leaves; a container with no kids contributes nothing, and
	 * non-container roots are added directly.
	 */
	@Override
	public Vector getFieldList() {
		if(rootFields == null)
			return null;
		
		Vector allFields = new Vector();
		
		for(int i = 0; i < rootFields.size(); i++) {
			BaseFormField field = (BaseFormField)rootFields.get(i);
			
			if(field instanceof ContainerField)
				collectLeafFields((ContainerField)field, allFields);
			else
				allFields.add(field);
		}
		
		return allFields;
	}

	/**
	 * Returns null rather than an empty vector when no leaf is a SignatureWidget.
	 */
	@Override
	public Vector getSignatureFields() {
		Vector allFields = getFieldList();
		Vector signatureFields = new Vector();
		
		for(int i = 0; i < allFields.size(); i++) {
			if(allFields.get(i) instanceof SignatureWidget)
				signatureFields.add(allFields.get(i));
		}
		
		if(signatureFields.size() > 0)
			return signatureFields;
		
		return null;
	}

	/**
	 * Only leaf fields are checked, and the search stops at the first signed one.
	 */
	public boolean hasSignedField() {
		Vector allFields = getFieldList();
		
		for(int i = 0; i < allFields.size(); i++) {
			if(allFields.get(i) instanceof SignatureWidget && ((SignatureWidget)allFields.get(i)).hasBeenSigned())
				return true;
		}
		
		return false;
	}
	
	public boolean isNeedAppearances() {
		return needAppearances;
	}
	
	/**
	 * Follows trailer Root, then FDF, then Fields, and merges each FDF field into the form field
	 * whose name equals its T. A missing name or an unknown field is logged and skipped, and the
	 * loop continues. An empty Fields array returns quietly.
	 */
	@Override
	public void importFDF(InputStream fdfIS) throws PDFException {
		try {
			PdfParser dp = new PdfParser(fdfIS);
			PdfDictionary trailer = dp.parse();

			if (trailer == null) {
				throw new PDFException("Unable to parse document");
			}

			PdfDictionary fdf = (PdfDictionary) ((PdfDictionary) trailer.getResolved("Root")).getResolved("FDF");

			if (fdf == null) {
				throw new PDFException("Invalid FDF File");
			}

			PdfArray fields = (PdfArray) fdf.getResolved(FIELDS_KEY);

			if (fields == null || fields.size() <= 0) {
				return;
			}

			for (int i = 0; i < fields.size(); i++) {
				PdfDictionary fieldDict = (PdfDictionary) fields.resolveElement(i);
				String errorText = null;
				PdfString str = (PdfString) fieldDict.getResolved("T");

				// The field number in the message is 1-based.
				if (str == null || str.getString() == null) {
					errorText = "Empty Name for Field " + (i + 1);
				} else {
					// Only T values from the top-level FDF Fields array are looked up, as written,
					// against fieldsByName.
					BaseFormField field = (BaseFormField)getField(str.getString());

					if(field != null)
						field.mergeFieldDictionary(fieldDict);
					else
						errorText = "Field not found: " + str.getString();
				}

				if(errorText != null)
					ErrorLogger.log(errorText);
			}
		} catch (IOException e) {
			if(ErrorLogger.isEnabled())
				e.printStackTrace();
			throw new PDFException("Error reading FDF document.");
		}
	}
	
	/**
	 * FileNotFoundException is caught first because it is a subclass of IOException; both become a
	 * PDFException naming the path.
	 */
	@Override
	public void importFDF(String filePath) throws PDFException {
		try {
			BufferedInputStream fis = new BufferedInputStream(new FileInputStream(filePath));
			try {
				importFDF(fis);
			} finally {
				fis.close();
			}
		} catch(FileNotFoundException fnfe) {
			throw new PDFException("File not found: " + filePath);
		} catch(IOException ioe) {
			throw new PDFException("Error reading FDF file: " + filePath);
		}
	}

	/**
	 * Requires XFA. It reads the XML, replaces the datasets with the xfa:datasets element, then
	 * calls applyBinding on every field in the name map so the fields pick up the new data.
	 */
	@Override
	public void importXDP(InputStream xdpIS) throws PDFException, IOException {
		if (xfa == null) {
			throw new PDFException("No XFA Form Present.");
		}

		PdfDict datasetsDoc = new PdfDict();
		// Parse errors are passed on as PDFException with the same message.
		try { datasetsDoc.read(xdpIS); } catch (XfdfException e) { throw new PDFException(e.getMessage()); }

		PdfDict datasetsElem = datasetsDoc.findChild("xfa:datasets");

		if (datasetsElem == null) {
			throw new PDFException("Invalid XDP data.");
		}

		xfa.setDatasets(datasetsElem);
		for (Enumeration e = fieldsByName.elements(); e.hasMoreElements();) {
			BaseFormField field = (BaseFormField) e.nextElement();
			field.applyBinding(xfa);
		}
	}

	@Override
	public void importXDP(String filePath) throws PDFException, IOException {
		// The stream is closed even when the import throws.
		FileInputStream xdpFIS = new FileInputStream(filePath);
		try {
			importXDP(xdpFIS);
		} finally {
			xdpFIS.close();
		}
	}

	/**
	 * A null root, a missing fields element or a missing field list returns quietly. Each field
	 * element is matched by its name attribute, and unknown or missing names are ignored without a
	 * log entry.
	 */
	@Override
	public void importXFDF(PdfDict xfdfRoot) throws PDFException {
		if (xfdfRoot == null) {
			return;
		}

		PdfDict fieldsElem = xfdfRoot.findChild(FIELDS_TAG);

		if (fieldsElem == null) {
			return;
		}

		Vector fieldElems = fieldsElem.getChildren(FIELD_TAG);

		if (fieldElems == null) {
			return;
		}

		for (int i = 0; i < fieldElems.size(); i++) {
			PdfDict fieldElem = (PdfDict) fieldElems.get(i);
			String fieldName = GeometryUtils.toStringOrNull(fieldElem.getAttribute(NAME_KEY));

			if (fieldName != null) {
				BaseFormField field = (BaseFormField)getField(fieldName);

				if(field != null)
					field.applyXfa(fieldElem);
			}
		}
	}

	/**
	 * Both parse and read errors are turned into PDFException.
	 */
	@Override
	public void importXFDF(InputStream xfdfIS) throws PDFException {
		try {
			PdfDict xfdfRoot = new PdfDict();
			xfdfRoot.read(xfdfIS);
			importXFDF(xfdfRoot);
		} catch (XfdfException e) {
			throw new PDFException(e.getMessage());
		} catch (IOException e) {
			throw new PDFException("Error reading from InputStream (" + e.getMessage() + ")");
		}
	}

	/**
	 * Reads the XML straight from the file, then applies it as for the element overload.
	 */
	@Override
	public void importXFDF(String filePath) throws PDFException {
		try {
			PdfDict xfdfRoot = new PdfDict();
			xfdfRoot.read(new File(filePath));
			importXFDF(xfdfRoot);
		} catch (IOException e) {
			throw new PDFException("Error reading " + filePath + "(" + e.getMessage() + ")");
		} catch(XfdfException e) {
			throw new PDFException(e.getMessage());
		}

	}

	/**
	 * Builds new PageResources from DR on each call.
	 */
	public PageResources getResources() throws PDFException {
		return buildResources(acroFormDict);
	}
	
	public String getSourceFileName() {
		return document != null ? document.getName() : null;
	}
	
	public PDFDocument getDocument() {
		return document;
	}

	/**
	 * Returns the live DR dictionary, so importFieldsFrom merging into it changes this form's
	 * resources.
	 */
	public PdfDictionary getDefaultResources() throws PDFException {
		if (acroFormDict != null) {
			PdfObject dr = acroFormDict.getResolved("DR");
			
			if (dr != null && dr instanceof PdfDictionary) {
				return (PdfDictionary) dr;
			}
		}

		return null;
	}

	/**
	 * Contains each root followed by what its collectTabOrder adds, unlike getFieldList, which
	 * returns only leaves.
	 */
	public Vector<BaseFormField> getAllFields() {
		Vector<BaseFormField> allFields = new Vector<BaseFormField>();
		for (int i = 0; i < rootFields.size(); i++) {
			BaseFormField field = (BaseFormField) rootFields.get(i);
			allFields.add(field);
			field.collectTabOrder(allFields);
		}
		
		return allFields;
	}

	public int getAlignment() {
		return alignment;
	}

	/**
	 * Returns the internal vector itself, so changes to it change this form's roots.
	 */
	public Vector getRootFields() {
		return rootFields;
	}

	/**
	 * Reapplies data and template nodes only for leaf fields that have both nodes and a global
	 * binding; a failure is printed and the remaining fields still run.
	 */
	public void regenerateAppearances() {
		Vector allFields = getFieldList();

		for (int i = 0; i < allFields.size(); i++) {
			BaseFormField field = (BaseFormField) allFields.get(i);
			if (field.dataNode == null || field.templateNode == null || !field.isGlobalBinding())
				continue;
			try {
				field.applyNodePair(field.dataNode, field.templateNode);
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls reset on each root field in root order.
	 */
	@Override
	public void resetFields() throws PDFException {
		for (int i = 0; i < rootFields.size(); i++) {
			BaseFormField field = (BaseFormField) rootFields.get(i);
			field.reset();
		}
	}
}
