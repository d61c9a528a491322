/*
 * Loads a PDF's cross-reference data and maps each object reference to an entry that says where
 * the object lives: a byte offset in the file, a slot in a compressed object stream, or an object
 * held in memory. Construction reads the header version, finds the last startxref keyword, then
 * follows either a classic xref table or an xref stream, walking their Prev chains from newest to
 * oldest. A missing startxref, a failing classic table or no usable trailer falls back to a
 * whole-file scan through DocumentScanner. The merged trailer then supplies the ID and Encrypt
 * entries that build the SecurityHandler, which getObject passes to each entry when reading. New
 * objects get fresh numbers past maxObjectNumber through addObject, and the import and resolve
 * helpers copy objects from other documents, rewriting references through a map so each foreign
 * object is copied once and cycles end.
 */
package com.solvalio.android.pdf.render;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfProxy;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdf.support.PositionTrackingStream;
import com.solvalio.android.util.StringLookup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XRefTable {
	protected PDFSource source;
	protected PDFContent content;
	protected SecurityHandler securityHandler;
	/**
	 * Keys are PdfReference values (object number plus generation) and values are XRefEntry
	 * objects. While reading, entries are only added when the key is absent, so the first section
	 * read (the newest) wins. addObject and setObject overwrite, and reconstructXRef replaces the
	 * whole table with the scan result.
	 */
	protected Hashtable xrefEntries = new Hashtable();
	/**
	 * Created lazily on the first compressed entry and keyed by the Integer object number of the
	 * stream, so every entry stored in the same object stream shares one ObjectStream instance.
	 */
	protected Hashtable objectStreams;
	// Highest object number in use.
	protected int maxObjectNumber = 0;
	/**
	 * These defaults of 1 and 5 stay in place when no "%PDF-" header is found in the first 256
	 * bytes.
	 */
	private int majorVersion = 1;
	private int minorVersion = 5;
	/**
	 * Only filled on the xref-stream path of loadCrossReferences, with one reference per xref
	 * stream followed, newest first; it stays null for classic tables and for scanned files.
	 */
	protected Vector xrefSections;
	// Offset of the cross-reference data.
	protected long xrefOffset;
	/**
	 * For xref-stream files the stream dictionary itself serves as the trailer; for classic tables
	 * it is the newest trailer with keys from older ones merged in.
	 */
	protected PdfDictionary trailer;
	protected int xrefKind = KIND_NONE;
	private boolean modified = false;

	protected final static int KIND_NONE = 0;
	protected final static int KIND_TABLE = 1;
	protected final static int KIND_STREAM = 2;

	/**
	 * Keys whose indirect values verifyTrailerRefs checks against the table before a classic table
	 * is accepted.
	 */
	private final static String[] TRAILER_KEYS = new String[] { "Prev", "Root", "Encrypt" };

	/**
	 * Reads no source: the trailer stays null and the table stays empty until a caller fills them.
	 */
	protected XRefTable() {
	}

	/**
	 * The order of steps matters: flagIdStrings and getDocumentId read the trailer that
	 * loadCrossReferences sets, and the security handler needs the first ID string as input.
	 */
	public XRefTable(PDFSource source, IPassword pass) throws PDFException, IOException {
		this.source = source;
		this.content = source.getContent();

		if (content.length() == 0)
			throw new PDFException(StringLookup.getString("zerolengthdocument"));

		findHeaderVersion();
		loadCrossReferences();
		flagIdStrings();

		PdfString id = getDocumentId();

		// Construct the security handler if the document is encrypted.
		PdfObject encryptObject = trailer.getResolvedExact("Encrypt");//$NON-NLS-1$
		// Both a dictionary Encrypt value and a string ID are required; otherwise no handler is
		// built, and getObject passes a null handler to every entry.
		if (encryptObject != null && id != null && encryptObject instanceof PdfDictionary) {
			PdfDictionary encryptDictionary = (PdfDictionary) encryptObject;

			// Keeps the encryption dictionary from being encrypted on write, since the PDF
			// standard stores its strings unencrypted.
			encryptDictionary.setEncryptOnWrite(false);

			securityHandler = new SecurityHandler(encryptDictionary, pass, id.getBytes());
		}
	}

	/*
	 * Read the xref's version of an integer.
	 */
	private int readFieldValue(byte[] values, int offset, int length) {
		// Reads the field big-endian, one byte at a time, with each byte masked to 0..255. For
		// example, bytes 0x01 0x02 with length 2 give (1 << 8) + 2 = 258. A length of 0 reads
		// nothing and returns 0. The caller must keep offset + length within the array.
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) + (0xff & values[i + offset]);
		}

		return value;
	}

	/*
	 * Copies into current the entries of trailer that current does not have
	 * yet. If there is no current trailer, the given one is used.
	 */
	private PdfDictionary mergeTrailers(PdfDictionary current, PdfDictionary trailer) {
		if (current == null) {
			current = trailer;
		} else {
			for (Enumeration keys = trailer.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				// Keys are matched ignoring case, and a key already present in the newer trailer
				// is never overwritten, so older sections only fill gaps.
				if (current.getIgnoreCase(key) == null) {
					PdfObject value = trailer.getIgnoreCase(key);
					// A composite value moved into the current trailer is re-parented to it.
					if (value instanceof PdfCompositeObject) {
						((PdfCompositeObject) value).setParent(current);
					}
					current.put(key, value);
				}
			}
		}
		return current;
	}

	/*
	 * Process a PDF version 1.5 'xref stream.'
	 */
	private void readXRefStream(PDFStream xrefStream) throws PDFException {
		readXRefStream(xrefStream, new Vector());
	}

	/**
	 * visitedOffsets holds every Prev offset already followed, so a chain of Prev links that loops
	 * back stops instead of recursing forever.
	 */
	private void readXRefStream(PDFStream xrefStream, Vector visitedOffsets) throws PDFException {
		PdfArray w = (PdfArray) xrefStream.getResolved("W");//$NON-NLS-1$
		int[] wVals = new int[w.size()];
		int totalWidth = 0;
		for (int i = 0; i < wVals.length; i++) {
			wVals[i] = w.resolveElement(i).intValue();
			// Rejects negative widths and any width that would push totalWidth past
			// Integer.MAX_VALUE. For example, W = [1 2 1] gives a row width of 4 bytes.
			if (wVals[i] < 0 || wVals[i] > Integer.MAX_VALUE - totalWidth)
				throw new PDFException("Invalid field widths in cross-reference stream");
			totalWidth += wVals[i];
		}
		// The loop below reads a type field, a second field and a third field, so W must have at
		// least three entries.
		if (wVals.length < 3)
			throw new PDFException("Invalid field widths in cross-reference stream");

		PdfArray indexArray = (PdfArray) xrefStream.getResolved("Index");//$NON-NLS-1$
		// Without Index the stream covers objects 0 to Size-1. Without a usable Size the method
		// returns before reading any rows and before following Prev.
		if (indexArray == null) {
			PdfObject sizeObject = xrefStream.getResolved("Size");//$NON-NLS-1$

			if ((sizeObject == null) || !(sizeObject instanceof PdfInteger2))
				return;

			indexArray = new PdfArray();
			indexArray.addElement(new PdfInteger2(0));
			indexArray.addElement(sizeObject);
		}

		byte[] xrefValues = xrefStream.getBytes();

		// The index array holds pairs of first object number and entry count.
		int xrefByteOffset = 0;
		int arrayOffset = 0;

		// Start at the first index start number
		while (arrayOffset + 1 < indexArray.size()) {
			int objNum = indexArray.resolveElement(arrayOffset).intValue();
			int count = indexArray.resolveElement(arrayOffset + 1).intValue();

			for (int subOffset = 0; subOffset < count; subOffset++) {
				// Stops a subsection when fewer than totalWidth bytes remain, so a short stream
				// never reads past its data. Later subsections stop at once for the same reason.
				if (xrefByteOffset > xrefValues.length - totalWidth)
					break;
				int type = 1; // If wVals[ 0 ] == 0, the default value is 1.
				if (wVals[0] != 0)
					type = readFieldValue(xrefValues, xrefByteOffset, wVals[0]);

				// Skips the type field so that offset points at the second field of the row.
				int offset = wVals[0] + xrefByteOffset;
				long objectOffset = 0;
				// Type 0 (free) rows and unknown types fall to default and add nothing, but objNum
				// still advances below.
				switch (type) {
				case 1:
					objectOffset = readFieldValue(xrefValues, offset, wVals[1]);
					offset += wVals[1];
					int genNum = readFieldValue(xrefValues, offset, wVals[2]);
					PdfReference ref = new PdfReference(this, objNum, genNum);
					// Sections reached through Prev are read later, so an entry already present
					// from a newer section is kept.
					if (!xrefEntries.containsKey(ref)) {
						xrefEntries.put(ref, new OffsetEntry(objectOffset));
					}
					break;

				case 2:
					// In case of compressed object, the second field is
					// the object stream number.
					ref = new PdfReference(this, objNum, 0);
					if (!xrefEntries.containsKey(ref)) {
						// The second field is the stream's object number. The third field is not
						// read here, because the entry is built from the reference alone.
						Integer key = new Integer(readFieldValue(xrefValues, offset, wVals[1]));
						ObjectStream objStream = null;
						if (objectStreams != null) {
							objStream = (ObjectStream) objectStreams.get(key);
						} else {
							objectStreams = new Hashtable();
						}

						if (objStream == null) {
							objStream = new ObjectStream(key, this);
							objectStreams.put(key, objStream);
						}
						xrefEntries.put(ref, new CompressedEntry(objStream, ref));
					}
					break;
				default:
					break;
				}

				// objNum advances for every row, including skipped ones, so row k of a subsection
				// always stands for the subsection's first number plus k.
				objNum++;
				xrefByteOffset += totalWidth;
			}

			// Set the maximum object number
			maxObjectNumber = Math.max(maxObjectNumber, objNum - 1);
			arrayOffset += 2;
		}

		// check for a prev entry, used when linearized
		PdfObject prev = xrefStream.getResolved("Prev");//$NON-NLS-1$
		if (prev != null && prev instanceof PdfInteger2 && !visitedOffsets.contains(new Integer(prev.intValue()))) {
			int prevValue = prev.intValue();
			visitedOffsets.add(new Integer(prevValue));
			// Parses "num gen obj" by hand so that the xref stream's own number and generation can
			// be recorded in xrefSections.
			ContentStream previousSource = new ContentStream(content, prevValue);
			PdfObject xref = Parser.nextToken(previousSource);
			if (xref instanceof PdfInteger2) {
				int prevObjNum = xref.intValue();
				xref = Parser.nextToken(previousSource);
				if (xref instanceof PdfInteger2) {
					int prevGenNum = xref.intValue();
					xref = Parser.nextToken(previousSource);
					if (xref.isName("obj")) {//$NON-NLS-1$
						PdfObject dic = Parser.nextObject(previousSource, this);

						if (dic != null && dic instanceof PDFStream) {
							PdfObject type = ((PdfDictionary) dic).getResolved("Type");

							if (type != null && type.isKey("xref")) {
								xrefSections.add(new PdfReference(this, prevObjNum, prevGenNum));
								readXRefStream((PDFStream) dic, visitedOffsets);
							}
						}
					}
				}
			}
		}
	}

	/*
	 * parse all objects in the dictionary when importing
	 */
	private void importDictionary(PdfDictionary dic, Hashtable refmap) throws PDFException {
		// Replaces each reference to another document with a reference to a copy added here.
		// refmap is keyed by the original reference, so a foreign object reached twice is copied
		// once. A reference that resolves to null is dropped, proxies are replaced by their
		// targets, and references already owned by this table are left alone.
		for (Enumeration keys = dic.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			PdfObject o = dic.getIgnoreCase(key);
			if (o instanceof PdfReference) {
				PdfReference ref = (PdfReference) o;

				if (ref.getDocument() != this) {
					PdfReference clonedRef = (PdfReference) refmap.get(ref);
					if (clonedRef == null) {
						PdfObject refObj = ref.resolve();
						if (refObj != null) {
							if (refObj instanceof PdfProxy) {
								refObj = ((PdfProxy) refObj).getTarget();
							}
							PdfReference graft = addObject(refObj);
							// The mapping is stored before recursing, so a nested object that
							// points back to this reference finds the copy and the recursion ends.
							refmap.put(ref, graft);
							dic.put(key, graft);
							resolveObject(refObj, refmap);
						} else {
							dic.removeKey(key);
						}
					} else {
						dic.put(key, clonedRef);
					}
				}
			} else if (o instanceof PdfCompositeObject) {
				if (o instanceof PdfProxy) {
					o = ((PdfProxy) o).getTarget();
					dic.put(key, o);
				}
				resolveObject(o, refmap);
			}
		}
	}

	/*
	 * parse objects in an array when importing
	 */
	private void importArray(PdfArray array, Hashtable refmap) throws PDFException {
		// Works like importDictionary, except that a foreign reference resolving to null becomes
		// PdfNull, so the indexes of later elements do not shift.
		for (int i = 0; i < array.size(); i++) {
			PdfObject o = array.getElement(i);
			if (o instanceof PdfReference) {
				PdfReference ref = (PdfReference) o;

				if (ref.getDocument() != this) {
					PdfReference clonedRef = (PdfReference) refmap.get(ref);
					if (clonedRef == null) {
						PdfObject refObj = ref.resolve();
						if (refObj != null) {
							if (refObj instanceof PdfProxy) {
								refObj = ((PdfProxy) refObj).getTarget();
							}
							PdfReference graft = addObject(refObj);
							refmap.put(ref, graft);
							array.setElement(i, graft);
							resolveObject(refObj, refmap);
						} else {
							array.setElement(i, new PdfNull());
						}
					} else {
						array.setElement(i, clonedRef);
					}
				}
			} else if (o instanceof PdfCompositeObject) {
				if (o instanceof PdfProxy) {
					o = ((PdfProxy) o).getTarget();
					array.setElement(i, o);
				}
				resolveObject(o, refmap);
			}
		}
	}

	/**
	 * The trailer part of the PDF.
	 * 
	 * @param stream
	 *            The stream to parse.
	 */
	private void readTrailer(PositionTrackingStream stream) throws PDFException {
		// Parses the dictionary that follows the "trailer" keyword and merges it so newer keys
		// win. A Prev value then leads back through readXRefTable to this method, so older tables
		// are read after newer ones.
		PdfObject curObject = Parser.nextObject(stream, this);
		if (!(curObject instanceof PdfDictionary))
			throw new PDFException("Invalid token at cross-reference table: " + curObject);

		PdfDictionary dic = (PdfDictionary) curObject;
		trailer = mergeTrailers(trailer, dic);

		curObject = dic.getIgnoreCase("Prev");//$NON-NLS-1$
		if (curObject != null) {
			if (curObject instanceof PdfInteger2) {
				int prevOffset = curObject.intValue();
				ContentStream prevSource = new ContentStream(content, prevOffset);
				curObject = Parser.nextToken(prevSource);
				// Prev is followed only when the token at that offset is the "xref" keyword;
				// otherwise the chain ends quietly.
				if (curObject.isName("xref")) {//$NON-NLS-1$
					readXRefTable(prevSource);
				}
			}
		}
	}

	/*
	 * Takes the trailer found by scanning the file and reads the
	 * cross-reference stream that belongs to it.
	 */
	private void selectTrailer(ScanResult result) throws PDFException {
		// The scan found no trailer dictionary, so the xref stream found last in the scan is read
		// and used as the trailer.
		if (result.trailer == null) {
			if (result.xrefStreamOffset == -1) {
				throw new PDFException("Unable to find PDF trailer.");
			}

			// Read the last xref stream.
			ContentStream source = new ContentStream(content, result.xrefStreamOffset);
			PdfObject o = Parser.readIndirectObject(source, this);
			if (o != null && o instanceof PDFStream) {
				PdfDictionary lastDict = (PdfDictionary) o;
				PdfObject type = lastDict.getResolved("Type");

				if (type != null && type.isKey("xref")) {
					trailer = lastDict;
					PDFStream stream = (PDFStream) lastDict;
					readXRefStreamSafe(stream);
					xrefKind = KIND_TABLE;
					// Takes the offset of that xref stream rather than the offset reported by the
					// scan.
					xrefOffset = result.xrefStreamOffset;
					return;
				}
			}

			throw new PDFException("Unable to find PDF trailer.");
		}

		trailer = result.trailer;
		PdfObject type = trailer.getResolved("Type");
		// The scanned trailer is itself an xref stream, so its own rows are read.
		if (type != null && type.isKey("xref") && trailer instanceof PDFStream) {
			xrefKind = KIND_STREAM;
			readXRefStreamSafe((PDFStream) trailer);
		} else {
			// A classic trailer may carry XRefStm, the offset of an xref stream with entries for
			// compressed objects that the table does not list.
			PdfObject xrefStmObj = trailer.getResolved("XRefStm");

			// If there is a cross-reference stream, read it.
			if (xrefStmObj != null && xrefStmObj instanceof PdfInteger2) {
				try {
					ContentStream source = new ContentStream(content, xrefStmObj.intValue());
					PdfObject o = Parser.readIndirectObject(source, this);
					if (o != null && o instanceof PDFStream) {
						PdfDictionary lastDict = (PdfDictionary) o;
						type = lastDict.getResolved("Type");
						if (type != null && type.isKey("xref")) {
							xrefKind = KIND_STREAM;
							readXRefStreamSafe((PDFStream) o);
							return;
						}
					}

					// Got one but it wasn't a Stream, or a valid xref table.
					trailer.removeKey("XRefStm");
				} catch (PDFException e) {
					// The failure is only logged, and the scanned trailer and entries stay in use.
					ErrorLogger.report(e);
				}
			}
		}
	}

	/**
	 * Read the PDF header to get the Pdf version.
	 * 
	 * @throws IOException
	 * @throws PDFException
	 */
	private void findHeaderVersion() throws IOException, PDFException {
		// read first line
		byte[] buffer = new byte[256];
		content.read(0, buffer, 0, buffer.length);
		// This works around an issue with some documents that have a line
		// feed
		// or other data preceding the version header.
		for (int i = 0; i < buffer.length - 7; i++) {
			if (buffer[i] == '%' && buffer[i + 1] == 'P' && buffer[i + 2] == 'D' && buffer[i + 3] == 'F'
					&& buffer[i + 4] == '-') {
				majorVersion = (0xFF & buffer[i + 5]) - (int) '0';
				minorVersion = (0xFF & buffer[i + 7]) - (int) '0';
				break;
			}
		}
	}

	/**
	 * PDF reference 1.5 xref stream reading. Compressed entries are only
	 * added when their object stream is already in the table.
	 * 
	 * @param xrefStream
	 */
	private void readXRefStreamSafe(PDFStream xrefStream) {
		readXRefStreamSafe(xrefStream, new Vector());
	}

	/**
	 * Used after a scan has already supplied the offset entries, so only type 2 (compressed) rows
	 * are used here. A PDFException is logged rather than thrown, and any entries added before it
	 * stay in the table.
	 */
	private void readXRefStreamSafe(PDFStream xrefStream, Vector visitedOffsets) {
		try {
			PdfArray w = (PdfArray) xrefStream.getResolved("W");//$NON-NLS-1$
			int[] wVals = new int[w.size()];
			int totalWidth = 0;
			for (int i = 0; i < wVals.length; i++) {
				wVals[i] = w.resolveElement(i).intValue();
				if (wVals[i] < 0 || wVals[i] > Integer.MAX_VALUE - totalWidth)
					throw new PDFException("Invalid field widths in cross-reference stream");
				totalWidth += wVals[i];
			}
			// This path reads only the type field and the second field, so two widths are enough.
			if (wVals.length < 2)
				throw new PDFException("Invalid field widths in cross-reference stream");

			PdfArray indexArray = (PdfArray) xrefStream.getResolved("Index");//$NON-NLS-1$
			if (indexArray == null) {
				PdfObject sizeObject = xrefStream.getResolved("Size");//$NON-NLS-1$

				if ((sizeObject == null) || !(sizeObject instanceof PdfInteger2))
					return;

				indexArray = new PdfArray();
				indexArray.addElement(new PdfInteger2(0));
				indexArray.addElement(sizeObject);
			}

			byte[] xrefValues = xrefStream.getBytes();

			int xrefByteOffset = 0;
			int arrayOffset = 0;

			// Start at the first index start number
			while (arrayOffset + 1 < indexArray.size()) {
				int objNum = indexArray.resolveElement(arrayOffset).intValue();
				int count = indexArray.resolveElement(arrayOffset + 1).intValue();

				for (int subOffset = 0; subOffset < count; subOffset++) {
					if (xrefByteOffset > xrefValues.length - totalWidth)
						break;
					// Unlike readXRefStream, there is no default of 1 here: a zero-width type
					// field reads as 0, and every such row is skipped.
					int type = readFieldValue(xrefValues, xrefByteOffset, wVals[0]);

					int offset = wVals[0] + xrefByteOffset;
					switch (type) {
					case 2:
						// In case of compressed object, the second field is
						// the object stream number.
						int streamNumber = readFieldValue(xrefValues, offset, wVals[1]);
						offset += wVals[1];
						Integer key = new Integer(streamNumber);
						ObjectStream objStream = null;
						if (objectStreams != null) {
							objStream = (ObjectStream) objectStreams.get(key);
						} else {
							objectStreams = new Hashtable();
						}

						if (objStream == null) {
							objStream = new ObjectStream(key, this);
							objectStreams.put(key, objStream);
						}
						// A compressed entry is added only when the object stream's own object
						// (generation 0) is in the table, because an entry in a missing stream
						// could not be read.
						PdfReference objRef = new PdfReference(this, key, 0);
						if (xrefEntries.containsKey(objRef)) {
							PdfReference ref = new PdfReference(this, objNum, 0);
							xrefEntries.put(ref, new CompressedEntry(objStream, ref));
						}
						// The maximum follows every type 2 row, including rows whose entry was not
						// added.
						maxObjectNumber = objNum > maxObjectNumber ? objNum : maxObjectNumber;
						break;
					default:
						break;
					}

					objNum++;
					xrefByteOffset += totalWidth;
				}
				arrayOffset += 2;
			}

			// check for a prev entry, used when linearized
			PdfObject prev = xrefStream.getResolved("Prev");//$NON-NLS-1$
			if (prev != null && prev instanceof PdfInteger2 && !visitedOffsets.contains(new Integer(prev.intValue()))) {
				int prevValue = prev.intValue();
				visitedOffsets.add(new Integer(prevValue));
				// readIndirectObject parses the "num gen obj" header and the object in one call,
				// since this path does not record xrefSections.
				PdfObject xref = Parser.readIndirectObject(new ContentStream(content, prevValue), this);
				if (xref != null && xref instanceof PDFStream) {
					PdfObject type = ((PdfDictionary) xref).getResolved("Type");
					if (type != null && type.isKey("xref")) {
						readXRefStreamSafe((PDFStream) xref, visitedOffsets);
					}
				}
			}
		} catch (PDFException e) {
			ErrorLogger.report(e);
		}
	}

	/**
	 * This will parse the xref table.
	 * 
	 * @param source
	 *            The stream to read the xref table from.
	 * @throws PDFException
	 *             If there is an error reading the table, or its associated
	 *             trailer
	 */
	private void readXRefTable(PositionTrackingStream source) throws PDFException {
		// Reads subsections, each a header of first object number and count followed by count rows
		// of offset, generation and an "n" or "f" keyword. It stops at the first token that is not
		// an integer, which must be "trailer".
		PdfObject curObject = Parser.nextToken(source);

		while (curObject instanceof PdfInteger2) {
			int currObjNum = curObject.intValue();

			curObject = Parser.nextToken(source);
			if (curObject instanceof PdfInteger2) {
				int count = curObject.intValue();

				// For example, a subsection "0 6" covers objects 0 to 5 and raises the maximum to
				// at least 5.
				maxObjectNumber = Math.max(maxObjectNumber, currObjNum + count - 1);

				for (int i = 0; i < count; i++) {
					PdfObject offsetObj = Parser.nextToken(source);
					PdfObject generationObj = Parser.nextToken(source);
					// Rows marked "f" (free) are consumed but add no entry.
					PdfObject n = Parser.nextToken(source);
					// Only the offset and generation tokens are type-checked; the keyword token is
					// only compared against "n".
					if (!(offsetObj instanceof PdfInteger2) || !(generationObj instanceof PdfInteger2)) {
						throw new PDFException("Invalid token at cross-reference table: " + offsetObj + " and "
								+ generationObj);
					}

					if (n.isName("n")) {
						// Entries from newer sections are read first and are
						// kept; object 0 and zero offsets are skipped.
						int objNum = currObjNum + i;
						if (objNum != 0 && offsetObj.intValue() > 0) {
							PdfReference ref = new PdfReference(this, objNum, generationObj.intValue());
							if (!xrefEntries.containsKey(ref)) {
								xrefEntries.put(new PdfReference(this, objNum, generationObj.intValue()), new OffsetEntry(offsetObj.intValue()));
							}
						}
					}
				}
			}

			curObject = Parser.nextToken(source);
		}
		// After the last subsection the next token must be the "trailer" keyword, whose dictionary
		// readTrailer reads next.
		if (!curObject.isName("trailer"))//$NON-NLS-1$
		{
			throw new PDFException("Invalid token at cross-reference table: " + curObject);
		}

		readTrailer(source);
	}

	/**
	 * Copies objects reached through foreign references into this table. clonemap is looked up by
	 * the resolved object rather than by its reference, and proxies are not unwrapped here, unlike
	 * importDictionary. A foreign reference that resolves to null is removed from the dictionary.
	 */
	private void resolveDictionary(PdfDictionary dic, Hashtable clonemap) throws PDFException {
		for (Enumeration keys = dic.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			PdfObject o = dic.getIgnoreCase(key);
			if (o instanceof PdfReference) {
				PdfReference ref = (PdfReference) o;

				if (ref.getDocument() != this) {
					PdfObject refObj = ref.resolve();
					if (refObj != null) {
						PdfReference clonedRef = (PdfReference) clonemap.get(refObj);
						if (clonedRef == null) {
							clonedRef = addObject(refObj);
							// Storing the copy before recursing lets a cycle back to refObj find
							// the mapping and stop.
							clonemap.put(refObj, clonedRef);
							// Worry about indirect references in the cloned
							// objects if we didn't get it from clonemap,
							// so we don't end up in an infinite loop.
							resolveReferences(refObj, clonemap);
						}
						dic.put(key, clonedRef);
					} else {
						dic.removeKey(key);
					}
				}
			} else if (o instanceof PdfCompositeObject) {
				resolveReferences(o, clonemap);
			}
		}
	}

	/**
	 * Array counterpart of resolveDictionary; an unresolvable foreign reference becomes PdfNull so
	 * element positions stay fixed.
	 */
	private void resolveArray(PdfArray array, Hashtable clonemap) throws PDFException {
		for (int i = 0; i < array.size(); i++) {
			PdfObject o = array.getElement(i);
			if (o instanceof PdfReference) {
				PdfReference ref = (PdfReference) o;

				if (ref.getDocument() != this) {
					PdfObject refObj = ref.resolve();
					if (refObj != null) {
						PdfReference clonedRef = (PdfReference) clonemap.get(refObj);
						if (clonedRef == null) {
							clonedRef = addObject(refObj);
							clonemap.put(refObj, clonedRef);
							// Worry about indirect references in the cloned
							// objects if we didn't get it from clonemap,
							// so we don't end up in an infinite loop.
							resolveReferences(refObj, clonemap);
						}
						array.setElement(i, clonedRef);
					} else {
						array.setElement(i, new PdfNull());
					}
				}
			} else if (o instanceof PdfCompositeObject) {
				resolveReferences(o, clonemap);
			}
		}
	}

	/**
	 * Only dictionaries and arrays can hold references, so any other object is left as it is.
	 */
	private void resolveObject(PdfObject o, Hashtable clonemap) throws PDFException {
		if (o instanceof PdfDictionary) {
			importDictionary((PdfDictionary) o, clonemap);
		} else if (o instanceof PdfArray) {
			importArray((PdfArray) o, clonemap);
		}
	}

	/*
	 * Sets format 1 on both strings of the trailer's ID array.
	 */
	private void flagIdStrings() {
		try {
			PdfObject obj = trailer.getResolved("ID"); //$NON-NLS-1$
			if (obj != null && obj instanceof PdfArray) {
				PdfArray idArray = (PdfArray) obj;
				// Both ID strings are flagged only when the array has at least two entries, and a
				// non-string entry is left as it is. A PDFException while resolving is ignored, so
				// loading goes on without the flag.
				if (idArray.size() >= 2) {
					obj = idArray.resolveElement(0);
					if (obj != null && obj instanceof PdfString) {
						((PdfString) obj).setFormat(PdfString.HEX_FORMAT);
					}
					obj = idArray.resolveElement(1);
					if (obj != null && obj instanceof PdfString) {
						((PdfString) obj).setFormat(PdfString.HEX_FORMAT);
					}
				}
				if (idArray.size() > 0 && idArray.resolveElement(0) != null) {
					boolean firstIsString = (idArray.resolveElement(0) instanceof PdfString);
				}
			}
		} catch (PDFException e) {
		}
	}

	/**
	 * Rebuilds the cross-reference information by scanning the whole file
	 * for objects and trailers.
	 * 
	 * @throws PDFException
	 *             if an error occurs searching for xref table info
	 */
	private void reconstructXRef() throws PDFException {
		// Replaces the entry table and the maximum object number wholesale with the scan result,
		// so entries read from a partly valid table are discarded. An IOException from the scan
		// becomes a PDFException.
		try {
			ContentStream start = new ContentStream(content, 0);
			ScanResult result = new DocumentScanner().scan(this, start);

			xrefEntries = result.entries;
			maxObjectNumber = result.maxObjectNumber;

			xrefOffset = result.xrefOffset;
			selectTrailer(result);
		} catch (IOException e) {
			throw new PDFException("Error indexing document: " + e.getMessage());
		}
	}

	private void verifyTrailerRefs() throws PDFException {
		if (trailer == null)
			throw new PDFException("Missing PDF Trailer");

		// Only indirect values are checked: each must have an entry that passes verify, and a
		// direct value, such as an integer Prev, is skipped. A missing entry throws, which makes
		// loadCrossReferences rebuild the table by scanning.
		for (int i = 0; i < TRAILER_KEYS.length; i++) {
			PdfObject refObj = trailer.getIgnoreCase(TRAILER_KEYS[i]);
			if (refObj instanceof PdfReference) {
				XRefEntry entry = (XRefEntry) xrefEntries.get(refObj);
				if (entry == null)
					throw new PDFException("Missing object in trailer: " + TRAILER_KEYS[i] + " - " + refObj);
				entry.verify(this, (PdfReference) refObj);
			}
		}

		// The classic-table path never reads the stream named by XRefStm, and the key is removed
		// from the trailer here.
		trailer.removeKey("XRefStm");
	}

	/**
	 * Finds the last "startxref" keyword in the final 2048 bytes of the file.
	 * 
	 * @return The offset of the keyword, or -1 if it is not found.
	 * @throws IOException
	 */
	private long findStartXref() throws IOException, PDFException {
		// Reads the last 2048 bytes, or the whole file when it is shorter. For a 5000-byte file
		// the window starts at 2952, and for a 1000-byte file it starts at 0.
		final byte[] STARTXREF_BYTES = "startxref".getBytes();
		int startXRefPatternIndex = STARTXREF_BYTES.length - 1;

		long end = content.length();
		int bufferSize = 2048;
		long start = end - 2048;
		if (start < 0) {
			// File is small, just read it all.
			bufferSize = (int) content.length();
			start = 0;
		}
		byte[] buffer = new byte[bufferSize];
		content.read(start, buffer, 0, buffer.length);
		// Work on bytes backward, because we need to find the last
		// occurrence.
		for (int i = buffer.length - 1; i >= 0; i--) {
			if (buffer[i] == STARTXREF_BYTES[startXRefPatternIndex]) {
				// Once every letter has matched, i is the position of the leading 's', and the
				// absolute file offset is returned.
				if (--startXRefPatternIndex < 0)
					return start + i;
			} else if (buffer[i] == STARTXREF_BYTES[STARTXREF_BYTES.length - 1]) {
				startXRefPatternIndex = STARTXREF_BYTES.length - 2;
			} else {
				startXRefPatternIndex = STARTXREF_BYTES.length - 1;
			}
		}

		return -1;
	}

	public PdfCompositeObject getFallbackObject() {
		return null;
	}

	/**
	 * Copies object into this table, unwrapping a proxy first, and maps keyRef to the new
	 * reference so that later foreign references to keyRef reuse the copy. The mapping is stored
	 * before nested references are imported, so a cycle back to keyRef ends.
	 */
	public PdfReference storeReference(PdfReference keyRef, PdfObject object, Hashtable refmap) throws PDFException {
		if (object instanceof PdfProxy) {
			object = ((PdfProxy) object).getTarget();
		}

		PdfReference obj = addObject(object);
		if (keyRef != null) {
			refmap.put(keyRef, obj);
		}

		if (object instanceof PdfCompositeObject) {
			resolveObject(object, refmap);
		}
		return obj;
	}

	/**
	 * Seeds the map with the new object itself, so a foreign reference inside it that resolves to
	 * an equal object is pointed at newRef instead of being copied again.
	 */
	public PdfReference registerObject(PdfObject newObject) throws PDFException {
		PdfReference newRef = addObject(newObject);

		Hashtable refmap = new Hashtable();
		refmap.put(newObject, newRef);
		if (newObject instanceof PdfCompositeObject) {
			resolveReferences(newObject, refmap);
		}

		return newRef;
	}

	/**
	 * Returns null for a reference with no entry. Otherwise the entry reads or returns the object,
	 * getting the security handler, which is null for unencrypted files.
	 */
	public PdfObject getObject(PdfReference ref) throws PDFException {
		XRefEntry entry = (XRefEntry) xrefEntries.get(ref);
		if (entry != null) {
			return entry.readObject(this, securityHandler, ref);
		}
		return null;
	}

	public void setMinorVersion(int minor) {
		minorVersion = minor;
	}

	public void visitDictionary(PdfCompositeObject obj) {
	}

	/**
	 * Replaces any existing entry with an in-memory object and marks the table modified.
	 * maxObjectNumber is not changed, unlike in addObject.
	 */
	public void setObject(PdfReference pdfRef, PdfObject obj) {
		modified = true;
		xrefEntries.put(pdfRef, new DirectEntry(obj));
	}

	public void resolveReferences(PdfObject newObject, Hashtable cloneMap) throws PDFException {
		if (newObject instanceof PdfDictionary) {
			resolveDictionary((PdfDictionary) newObject, cloneMap);
		} else if (newObject instanceof PdfArray) {
			resolveArray((PdfArray) newObject, cloneMap);
		}
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Hands out the next unused number with generation 0. For example, with maxObjectNumber 41 the
	 * new reference is 42 0. A composite object is also told its own reference. The modified flag
	 * is not set here.
	 */
	public PdfReference addObject(PdfObject newObject) {
		maxObjectNumber++;
		PdfReference newRef = new PdfReference(this, maxObjectNumber, 0);
		xrefEntries.put(newRef, new DirectEntry(newObject));

		if (newObject instanceof PdfCompositeObject) {
			((PdfCompositeObject) newObject).setReference(newRef);
		}

		return newRef;
	}

	public void setMajorVersion(int major) {
		majorVersion = major;
	}

	public PDFContent getContent() {
		return content;
	}

	public PdfDictionary getTrailer() {
		return trailer;
	}

	/*
	 * Locates and reads the cross-reference data, rebuilding it by scanning
	 * the file when it cannot be read.
	 */
	protected void loadCrossReferences() throws IOException, PDFException {
		// Tries the classic table first, then an xref stream at the startxref offset. Anything
		// else at that offset triggers a scan.
		long startxref = findStartXref();

		if (startxref == -1) {
			reconstructXRef();
			return;
		}

		// Skips the nine bytes of the keyword so that the next token is the xref offset.
		long trailerOffset = startxref + "startxref".length();

		PdfObject object = Parser.nextToken(new ContentStream(content, trailerOffset));
		if (!(object instanceof PdfInteger2))
			throw new PDFException("Invalid XRef position");

		xrefOffset = object.intValue();

		ContentStream source = new ContentStream(content, xrefOffset);

		// -- XREF TABLE
		object = Parser.nextToken(source);
		if (object.isName("xref")) {//$NON-NLS-1$
			// Try and read the existing xref; if that fails, rebuild it.
			try {
				readXRefTable(source);
				verifyTrailerRefs();
				return;
			} catch (Throwable e) {
				ErrorLogger.report(e);
				reconstructXRef();
				return;
			}
		}

		// -- XREF STREAM
		if (object instanceof PdfInteger2) {

			// Reads object number, generation number and obj keyword
			int objNum = object.intValue();
			object = Parser.nextToken(source);
			if (object instanceof PdfInteger2) {
				int genNum = object.intValue();
				object = Parser.nextToken(source);
				if (object.isName("obj")) {//$NON-NLS-1$
					object = Parser.nextObject(source, this);
					if (object != null && object instanceof PDFStream) {
						PdfObject type = ((PdfDictionary) object).getResolved("Type");

						if (type != null && type.isKey("xref")) {
							// Starts the maximum at the xref stream's own number, and
							// readXRefStream raises it from the rows.
							maxObjectNumber = objNum;
							PDFStream xrefStream = (PDFStream) object;
							trailer = xrefStream;
							xrefSections = new Vector();
							xrefSections.add(new PdfReference(this, objNum, genNum));

							// A PDFException from reading the stream propagates to the caller
							// instead of triggering a scan.
							readXRefStream(xrefStream);
							xrefKind = KIND_TABLE;
							return;
						}
					}
				}
			}
		}

		// Reached when the offset held neither a table nor an xref stream, so the file is scanned,
		// and an error is thrown if even the scan yields no trailer.
		if (trailer == null)
			reconstructXRef();

		if (trailer == null)
			throw new PDFException("Unable to find PDF trailer.");
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Returns the first element of the trailer's ID array when it is a string, and null when there
	 * is no ID array, the array is empty, the element is not a string, or resolving it fails.
	 */
	public PdfString getDocumentId() {
		try {
			PdfObject o = trailer.getResolved("ID"); //$NON-NLS-1$
			if (o != null && o instanceof PdfArray) {
				PdfArray array = (PdfArray) o;
				if (array.size() > 0 && array.resolveElement(0) != null) {
					// first entry of the ID array
					if (array.resolveElement(0) instanceof PdfString)
						return (PdfString) array.resolveElement(0);
				}
			}
		} catch (PDFException e) {
		}
		return null;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public SecurityHandler getSecurityHandler() {
		return securityHandler;
	}
}
