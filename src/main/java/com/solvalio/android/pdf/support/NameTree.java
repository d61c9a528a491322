package com.solvalio.android.pdf.support;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import java.util.Hashtable;

public class NameTree {
	public static final String NAMES_KEY = "Names";

	private static final String KIDS_KEY = "Kids";
	private static final String LIMITS_KEY = "Limits";

	/**
	 * Collects all names and values of the name tree below node, storing them
	 * in the name tree defined by root. In case of conflicts with names in
	 * root, the conflicting name in node is appended "_" and a number until the
	 * name is unique in root. Thus if the key "foo" was in conflict then it may
	 * be finally named "foo_5" and under "foo" in the hashtable the string
	 * "foo_5" would be associated.
	 * 
	 * All names and values are collected even if pairs are organized in Kids
	 * arrays.
	 * 
	 * @param root
	 *            the name tree receiving the entries
	 * @param node
	 *            Can have Kids Array, a list of Name trees all of whose leaves
	 *            will be collected and can have a Names array.
	 * 
	 * @return a Hashtable containing the original key names associated with
	 *         their final key names. If no name conflicts occurred then an
	 *         empty table is returned.
	 * @throws PDFException
	 */

	public static Hashtable collectNames(PdfDictionary root, PdfDictionary node)
			throws PDFException {
		Hashtable renamedEntries = new Hashtable();

		PdfArray names = (PdfArray) node.getResolvedExact(NAMES_KEY);
		if (names != null) {
			for (int i = 0; i + 1 < names.size(); i += 2) {
				String origKey = ((PdfString) names.resolveElement(i))
						.getString();
				PdfObject value = names.resolveElement(i + 1);

				/*
				 * While the key is already used in root, append "_" and a
				 * sequence number.
				 */
				PdfString key = new PdfString(origKey);
				int seq = 0;
				boolean wasInc = false;
				while (NameTree.findValue(root, key) != null) {
					key = new PdfString(origKey + "_" + seq);
					++seq;
					wasInc = true;
				}
				NameTree.insertEntry(root, key, value);
				if (wasInc) {
					renamedEntries.put(origKey, key.getText());
				}
			}
		}

		PdfArray kids = (PdfArray) node.getResolvedExact(KIDS_KEY);
		if (kids != null) {
			for (int i = 0; i < kids.size(); ++i) {
				renamedEntries.putAll(collectNames(root,
						(PdfDictionary) kids.resolveElement(i)));
			}
		}

		return renamedEntries;
	}

	/**
	 * Insert a name and value into a name tree. If the name is already in the
	 * list of /Names its value is replaced. The key value pair are inserted
	 * into the list of /Names in the first Node we encounter with Names. The
	 * Limits entry is appropriately adjusted as well.
	 * 
	 * @param node
	 *            Node containing the name tree to inject.
	 * @param key
	 * @param value
	 */
	public static void insertEntry(PdfDictionary node, PdfString key,
			PdfObject value) throws PDFException {

		/*
		 * If there is a leaf key then get the array, if not then recurse into
		 * kids. See if we need to add a name / value pair to the local names.
		 */
		PdfArray nameArray = (PdfArray) node.getResolvedExact(NAMES_KEY);
		if (nameArray != null) {
			boolean done = false;

			for (int i = 0; i < nameArray.size() && !done; i += 2) {
				PdfString testKey = (PdfString) nameArray.resolveElement(i);
				if (key.compareTo(testKey) == 0) {
					nameArray.setElement(i, key);
					nameArray.setReference(i + 1, value);
					done = true;
				} else if (key.compareTo(testKey) < 0) {
					nameArray.insertElement(key, i);
					nameArray.insertReference(value, i + 1);
					// See if the limits needs adjusting.
					if (i == 0) {
						PdfArray limits = (PdfArray) node
								.getResolvedExact(LIMITS_KEY);
						if (limits != null) {
							limits.setElement(0, key);
						}
					}
					done = true;
				}
			}

			// If we were appended then adjust the limits as required
			if (!done) {
				nameArray.addElement(key);
				nameArray.addReference(value);

				PdfArray limits = (PdfArray) node.getResolvedExact(LIMITS_KEY);
				if (limits != null) {
					limits.setElement(1, key);
				}
			}
		} else {
			// This node does not have any local values, check kids for one
			// that can take the key.
			PdfArray kids = (PdfArray) node.getResolvedExact(KIDS_KEY);
			if (kids != null) {
				// Find a kid that our key could be added to.
				boolean done = false;
				for (int i = 0; i < kids.size() && !done; ++i) {
					PdfDictionary kidDict = (PdfDictionary) kids
							.resolveElement(i);
					PdfArray limits = (PdfArray) kidDict
							.getResolvedExact(LIMITS_KEY);

					if (key.compareTo((PdfString) limits.resolveElement(1)) <= 0) {
						insertEntry(kidDict, key, value);
						done = true;
					}
				}

				if (!done) {
					insertEntry(
							(PdfDictionary) kids
									.resolveElement(kids.size() - 1), key,
							value);
				}

				// Widen this node's limits if the key lies outside them.
				PdfArray nodeLimits = (PdfArray) node
						.getResolvedExact(LIMITS_KEY);
				if (nodeLimits != null) {
					if (key.compareTo((PdfString) nodeLimits.resolveElement(0)) < 0) {
						nodeLimits.setElement(0, key);
					}
					if (key.compareTo((PdfString) nodeLimits.resolveElement(1)) > 0) {
						nodeLimits.setElement(1, key);
					}
				}
			} else {
				// Everything returned null, just add local and limits.
				nameArray = new PdfArray();
				node.put(NAMES_KEY, nameArray);

				nameArray.addElement(key);
				nameArray.addReference(value);

				PdfArray limits = new PdfArray();
				limits.addElement(key);
				limits.addElement(key);

				node.put(LIMITS_KEY, limits);
			}
		}
	}

	/**
	 * Remove the XFA form checking script from a JavaScript name tree.
	 * 
	 * @param jsNode
	 *            The JavaScript names tree node
	 * @return true if XFA Check JavaScript was found and removed. Otherwise,
	 *         false.
	 */
	public static boolean removeXfaCheckScript(PdfDictionary jsNode)
			throws PDFException {
		PdfArray names = (PdfArray) jsNode.getResolvedExact(NAMES_KEY);
		if (names != null) {
			for (int i = 0; i < names.size(); i += 2) {
				PdfObject nameObj = names.resolveElement(i);
				if (nameObj != null) {
					String strName = nameObj.getText().toLowerCase();
					if (strName.startsWith("!adbe") && strName.endsWith("xfacheck")) {
						names.removeElement(i);
						names.removeElement(i);
						return true;
					}
				}
			}
		} else {
			PdfArray kids = (PdfArray) jsNode.getResolvedExact(KIDS_KEY);
			if (kids != null) {
				for (int i = 0; i < kids.size(); ++i) {
					if (removeXfaCheckScript((PdfDictionary) kids.resolveElement(i))) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Iterate a name tree and remove the key / value pair associated
	 * 
	 * @param node
	 * @param key
	 * @return true if the key was found and removed. false if not found.
	 * @throws PDFException
	 */
	public static boolean removeEntry(PdfDictionary node, PdfString key)
			throws PDFException {
		// See if our search is ruled out by the limits right now
		PdfArray limits = (PdfArray) node.getResolvedExact(LIMITS_KEY);
		if (limits != null) {
			PdfString firstKey = (PdfString) limits.resolveElement(0);
			PdfString secondKey = (PdfString) limits.resolveElement(1);

			if (key.compareTo(firstKey) < 0) {
				return false;
			} else if (key.compareTo(secondKey) > 0) {
				return false;
			}
		}

		/*
		 * If there is a leaf key then get the array, if not then recurse into
		 * kids.
		 */
		PdfArray nameArray = (PdfArray) node.getResolvedExact(NAMES_KEY);
		if (nameArray != null) {
			/*
			 * We need to iterate through the names one at a time until a match
			 * is found.
			 */
			for (int i = 0; i < nameArray.size(); i += 2) {
				PdfString testKey = (PdfString) nameArray.resolveElement(i);

				if (key.isEqual(testKey)) {

					nameArray.removeElement(i);
					nameArray.removeElement(i);
					return true;
				}
			}
			// If we are here we have searched the local names without a match.
		} else {
			PdfArray kids = (PdfArray) node.getResolvedExact(KIDS_KEY);
			if (kids != null) {
				for (int i = 0; i < kids.size(); ++i) {
					if (removeEntry((PdfDictionary) kids.resolveElement(i), key)) {
						return true; // good we've found the name and deleted
										// it.
					}
				}
			}
		}
		return false; // key not found.
	}

	/**
	 * Find the value associated with a key in a name tree.
	 * 
	 * @param node
	 * @param key
	 * @return the value associated with the key or null of the key does not
	 *         exist.
	 */
	public static PdfObject findValue(PdfDictionary node, PdfString key)
			throws PDFException {

		// See if our search is ruled out by the limits right now
		PdfArray limits = (PdfArray) node.getResolvedExact(LIMITS_KEY);
		if (limits != null) {
			PdfString firstKey = (PdfString) limits.resolveElement(0);
			PdfString secondKey = (PdfString) limits.resolveElement(1);

			if (key.compareTo(firstKey) < 0) {
				return null;
			} else if (key.compareTo(secondKey) > 0) {
				return null;
			}
		}

		// If we are here then the key may be in this tree.
		PdfArray nameArray = (PdfArray) node.getResolvedExact(NAMES_KEY);
		if (nameArray != null) {
			// We need to iterate through the names one at a time until a match
			// is found.
			for (int i = 0; i < nameArray.size(); i += 2) {
				PdfString testKey = (PdfString) nameArray.resolveElement(i);

				if (key.isEqual(testKey)) {
					return nameArray.resolveElement(i + 1);
				}
			}
		} else {
			// If there is no local names table then search kids.
			PdfArray kids = (PdfArray) node.getResolvedExact(KIDS_KEY);
			if (kids != null) {
				for (int i = 0; i < kids.size(); ++i) {
					PdfObject value = findValue((PdfDictionary) kids
							.resolveElement(i), key);
					if (value != null) {
						return value; // good we've found the name.
					}
				}
			}
		}
		return null;
	}

	/**
	 * Remove the XFA check script from the JavaScript name tree of the
	 * document catalog, if there is one.
	 * 
	 * @param documentCatalog
	 * @return true if the XFA check script was found and removed. Otherwise,
	 *         false.
	 * @throws PDFException
	 */
	public static boolean removeXfaCheckScriptFromCatalog(PdfDictionary documentCatalog)
			throws PDFException {
		PdfObject namesObj = documentCatalog.getResolved(NAMES_KEY);
		if (namesObj != null && namesObj instanceof PdfDictionary) {
			namesObj = ((PdfDictionary) namesObj)
					.getResolved("JavaScript");
			if (namesObj != null && namesObj instanceof PdfDictionary) {
				return NameTree.removeXfaCheckScript((PdfDictionary) namesObj);
			}
		}
		return false;
	}
}
