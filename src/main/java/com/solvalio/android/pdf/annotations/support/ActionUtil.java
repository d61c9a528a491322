/*
 * Converts between viewer Action objects and PDF action dictionaries in both directions.
 * toActionDict writes a dictionary for one action and uses buildGotoDest to encode page
 * destinations. buildActionChain reads a dictionary through createAction and follows its Next
 * entries into a flat list. pruneDestinations, resolveNext and updateNext call one another
 * recursively to strip GoTo actions whose destination starts with a given page dictionary. When
 * they do, they splice in each removed action's own Next so the rest of the chain survives.
 * filterFields selects form fields by the names listed in a PDF array.
 */
package com.solvalio.android.pdf.annotations.support;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.HideShowAction;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.NamedAction;
import com.solvalio.android.pdfViewer.actions.NullAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SetOCGState;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.content.PageBounds;
import com.solvalio.android.pdfViewer.content.PageTree;

import java.util.List;
import java.util.Vector;

/**
 * Utility methods for working with PDF link and form field actions.
 */
public class ActionUtil {
	public static final String DEST_KEY = "D";
	public static final String FILE_KEY = "F";

	/**
	 * Type and S are always written. The other entries depend on the concrete class, and any class
	 * not listed here, JSAction and SubmitFormAction among them, gets only those two.
	 */
	public static PdfDictionary toActionDict(Action a, PdfDictionary pages) throws PDFException {
		PdfDictionary ret = new PdfDictionary();
		ret.put("Type", new PdfName("Action"));
		ret.put("S", new PdfName(a.getActionType()));

		if (a instanceof GotoPageAction) {
			GotoPageAction gpa = (GotoPageAction) a;
			buildGotoDest(gpa, ret, pages);
		} else if (a instanceof GotoPageRemoteAction) {
			GotoPageRemoteAction gpr = (GotoPageRemoteAction) a;
			PdfArray dest = new PdfArray();

			ret.put("F", new PdfString(gpr.getFileName()));

			// Stored as a 0-based index with a fixed Fit view: page 3 is written as 2, and
			// createAction adds the 1 back when reading.
			dest.addElement(new PdfInteger2(gpr.getPageNumber() - 1));
			dest.addElement(new PdfName("Fit"));
			ret.put(DEST_KEY, dest);
		} else if (a instanceof LaunchAction) {
			LaunchAction launch = (LaunchAction) a;
			ret.put(FILE_KEY, new PdfString(launch.getFileName()));
		} else if (a instanceof NullAction) {
			// Do nothing
		} else if (a instanceof URLAction) {
			URLAction url = (URLAction) a;
			ret.put("URI", new PdfString(url.getURL()));
		} else if (a instanceof HideShowAction) {
			HideShowAction hs = (HideShowAction) a;
			ret.put("T", new PdfString(hs.getFieldName()));
			ret.put("H", new PdfBoolean(hs.isHide()));
		} else if (a instanceof ResetForm) {
			// A form reset carries no further entries
		} else if (a instanceof NamedAction) {
			NamedAction na = (NamedAction) a;
			ret.put("N", new PdfName(na.getActionName()));
		} else {
			if (ErrorLogger.isDebug())
				System.out.println("ActionUtil.getActionDict Unsupported Action Type: " + a.getActionType());
		}

		return ret;
	}

	/**
	 * Returns the action's GoTo destination array if its first element is the
	 * provided dictionary, otherwise null.
	 */
	private static PdfArray findGoToDest(PdfDictionary action, PdfDictionary pages) throws PDFException {
		PdfName type = (PdfName) action.getResolvedExact("S");

		if (type != null && type.isKey("GoTo")) {
			PdfObject dest = action.getResolved(DEST_KEY);

			if (dest != null && dest instanceof PdfArray) {
				PdfArray da = (PdfArray) dest;
				// Identity comparison: only a destination whose first element resolves to this
				// very dictionary object matches, not an equal copy.
				if (da.resolveElement(0) == pages) {
					return da;
				}
			}
		}

		return null;
	}

	/**
	 * Creates an action from the provided action dictionary.
	 */
	private static Action createAction(PdfDictionary action, Destinations dests, LayerManager layerManager)
			throws PDFException {
		PdfName type = (PdfName) action.getResolvedExact("S");
		if (type == null) {
			return new NullAction();
		}

		if (type.isKey("GoTo")) {
			PageBounds pb = dests.resolveDest(action.getResolvedExact(DEST_KEY));
			if (pb != null) {
				GotoPageAction got = new GotoPageAction(pb.getPage());
				applyDestination(got, pb);
				return got;
			} else {
				return new NullAction();
			}
		} else if (type.isKey("GoToR")) {
			PdfObject destO = action.getResolvedExact(DEST_KEY);

			if (destO instanceof PdfArray) {
				PdfArray da = (PdfArray) destO;
				int page = GeometryUtils.toInt(da.resolveElement(0));
				String file = getFileSpec(action.getResolvedExact(FILE_KEY));

				return new GotoPageRemoteAction(file, page + 1);
			} else {
				return new NullAction();
			}
		} else if (type.isKey("URI")) {
			PdfObject uriO = action.getResolvedExact("URI");

			if (uriO instanceof PdfString) {
				return new URLAction(((PdfString) uriO).getString());
			} else {
				return new URLAction(null);
			}
		} else if (type.isKey("Launch")) {
			String file = getFileSpec(action.getResolved(FILE_KEY));
			return new LaunchAction(file);
		} else if (type.isKey("Hide")) {
			String fieldName = action.getResolved("T") instanceof PdfString
					? ((PdfString) action.getResolved("T")).getString()
					: null;
			// A missing or non-boolean H entry defaults to hiding the field.
			boolean hide = action.getResolved("H") == null || !(action.getResolved("H") instanceof PdfBoolean) 
					? true
					: ((PdfBoolean) action.getResolved("H")).getValue();

			return new HideShowAction(fieldName, hide);
		} else if (type.isKey("ResetForm")) {
			return new ResetForm();
		} else if (type.isKey("SetOCGState")) {
			// State is read as runs of a name followed by optional-content group dictionaries. For
			// [/OFF g1 g2 /Toggle g3] this gives an OFF sequence with the layers for g1 and g2,
			// then a Toggle sequence with g3. Names other than Toggle and OFF mean ON, and
			// elements that are neither names nor dictionaries are skipped.
			PdfArray stateA = (PdfArray) action.getResolved("State");

			int i = 0;
			Vector seqs = new Vector();

			while (i < stateA.size()) {
				PdfName state = (PdfName) stateA.resolveElement(i);
				int setting;

				if (state.isKey("Toggle"))
					setting = SetOCGState.OCG_ACTION_TOGGLE;
				else if (state.isKey("OFF"))
					setting = SetOCGState.OCG_ACTION_OFF;
				else
					setting = SetOCGState.OCG_ACTION_ON;

				i++;

				Vector layers = new Vector();
				while (i < stateA.size()) {
					PdfObject obj = stateA.resolveElement(i);

					if (obj instanceof PdfName) {
						// Leaves i on the name so the outer loop starts the next run from it.
						break;
					} else if (obj instanceof PdfDictionary) {
						layers.add(layerManager.getLayerFor((PdfDictionary) obj));
					}

					i++;
				}

				seqs.add(new SetOCGState.Sequence(setting, layers));
			}

			return new SetOCGState(seqs);
		} else if (type.isKey("Named")) {
			PdfObject na = action.getResolved("N");

			if (na instanceof PdfName) {
				return new NamedAction(((PdfName) na).getValue());
			} else if (na instanceof PdfString) {
				return new NamedAction(((PdfString) na).getString());
			} else {
				return new NamedAction(null);
			}
		} else if (type.isKey("JavaScript")) {
			PdfObject js = action.getResolved("JS");
			if (js != null) {
				// Script text may be a stream, which is decoded, or any other object read as text.
				if (js instanceof PDFStream) {
					return new JSAction((PDFStream) js);
				} else {
					return new JSAction(js.getText());
				}
			} else {
				return new NullAction();
			}

		} else if (type.isKey("SubmitForm")) {
			String fileStr = null;

			PdfObject file = action.getResolved(FILE_KEY);

			// F may be a file specification dictionary holding its own F entry, or a plain string.
			if (file != null && file instanceof PdfDictionary) {
				file = ((PdfDictionary) file).getResolved(FILE_KEY);
				if (file != null) {
					fileStr = file.getText();
				}
			} else if (file != null && file instanceof PdfString) {
				fileStr = file.getText();
			}

			if (fileStr != null) {
				SubmitFormAction sa = new SubmitFormAction(fileStr, GeometryUtils.toInt(action.getResolved("Flags")));
				PdfObject fields = action.getResolved("Fields");

				if (fields != null) {
					sa.setFields((PdfArray) fields);
				}
				return sa;
			} else {
				// With no target, debug mode throws, while normal mode falls back to a do-nothing
				// action.
				if (ErrorLogger.isDebug()) {
					throw new PDFException("Invalid Submit Form Action");
				} else {
					return new NullAction();
				}
			}
		} else {
			if (ErrorLogger.isDebug())
				System.out.println("Unusupported Action in pdfViewer.annots.ActionUtil.createAction: " + type);
			return new NullAction();
		}
	}

	/**
	 * A string is returned as is, and a dictionary must hold a string under F. Any other object,
	 * including null, yields null.
	 */
	private static String getFileSpec(PdfObject file) throws PDFException {
		if (file instanceof PdfString) {
			return ((PdfString) file).getString();
		} else if (file instanceof PdfDictionary) {
			return ((PdfString) ((PdfDictionary) file).getResolvedExact(FILE_KEY)).getString();
		}
		return null;
	}

	private static List readFieldNames(PdfArray fields) throws PDFException {
		List fieldNames = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			PdfObject nmO = fields.resolveElement(i);

			if (nmO instanceof PdfString) {
				// If the field is just a name, provide that
				fieldNames.add(((PdfString) nmO).getString());
			} else if (nmO instanceof PdfDictionary) {
				// Otherwise, we need to build a fully qualified name
				PdfDictionary fdic = (PdfDictionary) nmO;
				fieldNames.add(BaseFormField.buildQualifiedName(fdic));
			}
		}

		return fieldNames;
	}
	
	/**
	 * A null filter returns the same list unchanged. Otherwise a field is kept when filterOut is
	 * true and its full name is absent from the filter, or when filterOut is false and the name is
	 * present. With filter names [a] and fields a and b, filterOut true keeps b and false keeps a.
	 * Every element of fields must be a FormField.
	 */
	public static List filterFields(boolean filterOut, PdfArray filteredFields, List fields) throws PDFException {
		if (filteredFields == null) {
			return fields;
		}
		
		List includes = new Vector(filteredFields.size());
			
		List fieldNames = readFieldNames(filteredFields);
		
		for (int i=0; i<fields.size(); i++) {
			if ((!filterOut || !fieldNames.contains(((FormField) fields.get(i)).getFullFieldName())) 
					&& (filterOut || fieldNames.contains(((FormField) fields.get(i)).getFullFieldName()))) {
				includes.add(fields.get(i));
			}
		}
		
		return includes;
	}
	
	/**
	 * resolveNext runs first, so d's own Next chain is pruned even when d stays. Only when d is a
	 * GoTo into pages is the nextKey entry of action replaced by d's surviving Next, or removed
	 * when none is left, which unlinks d from the chain.
	 */
	public static void updateNext(PdfDictionary action, String nextKey, PdfDictionary d, PdfDictionary pages) throws PDFException {
		PdfObject resolved = resolveNext(d, pages);
		PdfArray dest = findGoToDest(d, pages);
		
		if (dest == null)
			return;
		
		if (resolved != null) {
			action.put(nextKey, resolved);
		} else {
			action.removeKey(nextKey);
		}
	}
	
	/**
	 * Negative values are written as PDF null, which in a PDF destination leaves that coordinate
	 * unchanged.
	 */
	private static void addDestinationX(PdfArray dest, int x) {
		if (x >= 0) {
			dest.addElement(new PdfInteger2(x));
		} else {
			dest.addElement(new PdfNull());
		}
	}

	public static void pruneDestinations(PdfArray arr, PdfDictionary pages) throws PDFException {
		// Walks backwards so that removing an element does not shift the indices still to be
		// visited, and an element replaced at i is not visited again.
		for (int i = arr.size() - 1; i >= 0; i--) {
			PdfObject elA = arr.resolveElement(i);

			PdfArray removeGotoDest = null;

			if (elA instanceof PdfArray) {
				pruneDestinations((PdfArray) elA, pages);

				// Clear out arrays that are empty
				if (((PdfArray) elA).size() == 0) {
					removeGotoDest = (PdfArray) elA;
				}

			} else if (elA instanceof PdfDictionary) {
				PdfDictionary d = (PdfDictionary) elA;

				// Called before the GoTo check so the dictionary's Next chain is pruned in place
				// whether or not the dictionary itself is dropped.
				PdfObject resolved = resolveNext(d, pages);

				// Delete actions that have destinations in the current pages object
				PdfArray da = findGoToDest(d, pages);

				if (da == null) {
					continue;
				} else {
					if (resolved != null) {
						// A matching GoTo with a follow-up is replaced by that follow-up rather
						// than removed, which keeps the rest of the chain.
						arr.setElement(i, resolved);
						continue;
					}
				}

				removeGotoDest = da;
			}

			if (removeGotoDest != null) {
				arr.removeElement(i);
			}
		}

	}

	/**
	 * Turns the action's y into a page coordinate according to the page rotation. Negative
	 * rotations are brought into range first, so -90 becomes 270. Testing 360 first keeps 0 and
	 * 360 out of the 180 and 90 branches, and 270 comes before 90 for the same reason. With
	 * rotation 0, a crop box bottom of 792 and a y of 100, the written value is 692. A rotation
	 * matching none of the cases leaves the crop box bottom, and the result is truncated to int.
	 */
	private static void addDestinationY(PdfArray dest, GotoPageAction gpa) {
		int p = gpa.getPage().getPageRotation();
		double y = gpa.getPage().getCropBox().bottom;

		// Normalize the rotation value
		while (p < 0) {
			p += 360;

		}

		if (p % 360 == 0) {
			y = gpa.getPage().getCropBox().bottom - gpa.getY();
		} else if (p % 270 == 0) {
			y = gpa.getPage().getCropBox().right - gpa.getY();
		} else if (p % 180 == 0) {
			y = gpa.getY() + gpa.getPage().getCropBox().top;
		} else if (p % 90 == 0) {
			y = gpa.getY() + gpa.getPage().getCropBox().left;
		}

		dest.addElement(new PdfInteger2((int) y));
	}

	private static void buildGotoDest(GotoPageAction gpa, PdfDictionary ret, PdfDictionary pages) throws PDFException {
		PdfArray dest = new PdfArray();

		// Without a pages dictionary the page is written as its 0-based index; otherwise it is
		// written as the page object taken from the page tree.
		dest.addElement(pages == null ? new PdfInteger2(gpa.getPage().getPageIndex())
				: PageTree.getPage(pages, gpa.getPage().getPageIndex()));

		// Zoom modes map to PDF destination types: 1 is Fit, 2 is FitH with a top, and 3 is FitV
		// with a left. Mode 4 is XYZ with left, top and scale, where a scale of zero or less is
		// written as null. Any other mode is XYZ with a null scale.
		switch (gpa.getZoomMode()) {
		case 1:
			dest.addElement(new PdfName("Fit"));
			break;

		case 2:
			dest.addElement(new PdfName("FitH"));
			addDestinationY(dest, gpa);
			break;

		case 3:
			dest.addElement(new PdfName("FitV"));
			addDestinationX(dest, gpa.getX());
			break;

		case 4:
			dest.addElement(new PdfName("XYZ"));
			addDestinationX(dest, gpa.getX());
			addDestinationY(dest, gpa);
			if (gpa.getScale() <= 0) {
				dest.addElement(new PdfNull());
			} else {
				dest.addElement(new PDFNumber(gpa.getScale()));
			}
			break;

		default:
			dest.addElement(new PdfName("XYZ"));
			addDestinationX(dest, gpa.getX());
			addDestinationY(dest, gpa);
			dest.addElement(new PdfNull());
		}

		ret.put(DEST_KEY, dest);
	}

	/**
	 * pb.getX() selects the zoom mode. A value of 0 gives mode 4, with pb.getY() as x, the rotated
	 * origin as y and pb.getHeight() as scale. Values 1, 2 and 3 give modes 1 to 3, and 2 and 3
	 * also copy the rotated origin as y. A value of 7 copies x and y without changing the mode,
	 * and any other value leaves the action as constructed.
	 */
	public static void applyDestination(GotoPageAction gpa, PageBounds pb) {
		// The destination type selects the zoom mode and which coordinates are copied
		if (pb.getX() == 0) {
			gpa.setZoomMode(4);
			gpa.setX(pb.getY());
			gpa.setY(pb.getRotatedOrigin());
			gpa.setScale(pb.getHeight());
		} else if (pb.getX() == 1) {
			gpa.setZoomMode(1);
		} else if (pb.getX() == 2) {
			gpa.setZoomMode(2);
			gpa.setY(pb.getRotatedOrigin());
		} else if (pb.getX() == 3) {
			gpa.setZoomMode(3);
			gpa.setY(pb.getRotatedOrigin());
		} else if (pb.getX() == 7) {
			gpa.setX(pb.getY());
			gpa.setY(pb.getRotatedOrigin());
		}
	}

	/**
	 * Adds the action to actions before descending into its Next entry, which may be one
	 * dictionary or an array of them, so the list is built depth first in document order. The
	 * result is true when a JSAction was met along the way.
	 */
	public static boolean buildActionChain(PdfDictionary action, Vector actions, Destinations dests,
			LayerManager layerManager) throws PDFException {
		Action ac = createAction(action, dests, layerManager);
		boolean containsJS = ac instanceof JSAction;
		actions.add(ac);

		PdfObject nextAction = action.getResolvedExact("Next");

		if (nextAction != null) {
			if (nextAction instanceof PdfDictionary) {
				if (buildActionChain((PdfDictionary) nextAction, actions, dests, layerManager) || containsJS) {
					containsJS = true;
				}
			} else if (nextAction instanceof PdfArray) {
				PdfArray a = (PdfArray) nextAction;

				for (int i = 0; i < a.size(); i++) {
					PdfDictionary nextA = (PdfDictionary) a.resolveElement(i);
					if (buildActionChain(nextA, actions, dests, layerManager) || containsJS) {
						containsJS = true;
					}
				}
			}
		}

		return containsJS;
	}

	/**
	 * Returns the value d's Next should hold after pruning. A dictionary goes through updateNext,
	 * which may replace it with its own follow-up or remove it. An array is pruned in place, and
	 * the key is removed once the array is empty. Anything else, including null, is returned
	 * unchanged.
	 */
	private static PdfObject resolveNext(PdfDictionary d, PdfDictionary pages) throws PDFException {
		PdfObject resolved = null;
		// Delete actions that have destinations in the current pages object
		final PdfObject na = d.getResolvedExact("Next");
		if (na instanceof PdfDictionary) {
			updateNext(d, "Next", (PdfDictionary) na, pages);
			resolved = d.getResolvedExact("Next");
		} else if (na instanceof PdfArray) {
			PdfArray a = (PdfArray) na;
			pruneDestinations(a, pages);

			if (a.size() == 0) {
				d.removeKey("Next");
			} else {
				resolved = na;
			}
		} else {
			resolved = na;
		}
		return resolved;
	}


}
