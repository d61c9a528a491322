/*
 * Writes a PDF document back out as bytes, whether it was built in memory or loaded from a source.
 * Edits made through setObject, addObject and encrypt are collected in modifiedObjects. save,
 * commitChanges and saveWithSignature then take one of three paths: copy the original bytes
 * unchanged, append a revision holding only the modified objects plus a new cross-reference
 * section and trailer, or write a full file of the objects reachable from the trailer. The form of
 * the cross-reference section follows xrefKind: 1 or 2 write a cross-reference stream, and 0
 * writes a classic table followed by a trailer dictionary. A CountingOutputStream count plus a
 * base equal to the original content length makes every recorded offset absolute within the final
 * file.
 */
package com.solvalio.android.pdfProcess.writer;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.security.Encryption;
import com.solvalio.android.pdf.security.SecurityHandler;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.render.EncryptDictionaryLoader;
import com.solvalio.android.pdf.render.ObjectLoader;
import com.solvalio.android.pdf.render.RandomAccessContent;
import com.solvalio.android.pdf.render.XRefTable;
import com.solvalio.android.pdf.source.EmptyPDFSource;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdfProcess.decoding.XrefTable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Reuses the inherited xrefEntries, trailer, content, source and xrefOffset state, so reading and
 * writing share one object table.
 */
public class PdfWriter2 extends XRefTable {

    /**
     * Maps each edited or added PdfReference to its new PdfObject. It is created lazily on the
     * first edit, and null or empty means there is nothing new to write; commitChanges resets it
     * to null.
     */
    private Hashtable modifiedObjects;
    /**
     * Handler used to encrypt objects as they are written. For a loaded document it starts as the
     * handler found when reading; encrypt replaces it and removeEncryption clears it.
     */
    private SecurityHandler encryption = null;
    private String header = "%PDF-";

    /**
     * Because this is true, the null check in saveWithSignature never fires.
     */
    private static final boolean assertionsOff = true;

    /**
     * Builds an empty document. The catalog goes through addObject so it also lands in
     * modifiedObjects, and the Size of 0 is only a placeholder that the writers correct from the
     * highest object number.
     */
    public PdfWriter2(PdfArray id) {
        source = new EmptyPDFSource();

        xrefEntries = new Hashtable();
        maxObjectNumber = 0;

        PdfDictionary root = new PdfDictionary();
        root.put("Type", new PdfName("Catalog"));

        PdfReference rootref = addObject(root);
        trailer = new PdfDictionary();
        trailer.put("Size", new PdfInteger2(0));
        trailer.put("Root", rootref);
        trailer.put("ID", id);
    }

    /**
     * Writing reuses the security handler the superclass built while reading, so rewritten objects
     * keep the document's existing encryption.
     */
    public PdfWriter2(PDFSource source, IPassword aPasswordProvider) throws PDFException, IOException {
        super(source, aPasswordProvider);
        this.encryption = securityHandler;
    }

    /**
     * Appends every modified object and a new cross-reference section after existing bytes, where
     * base is the number of bytes already in front of the stream; base is forced to 0 when there
     * is no content. Returns the offset of the new section, for example 1000 bytes of content plus
     * 250 bytes of objects gives 1250 for a table.
     */
    private long writeNewRevision(CountingOutputStream stream, long base) throws PDFException {
        try {
            if (content == null)
                base = 0;

            XrefTable xrefTable = new XrefTable(true);
            writeObjectTable(modifiedObjects, stream, xrefTable);

            // For a table the section starts right after the objects; for the stream kinds the
            // offset is replaced by the value writeXRefStream returns.
            long xrefoffset = stream.getCount() + base;
            // kinds 1 and 2 are written as a cross-reference stream, kind 0 as a table
            if (xrefKind == 1 || xrefKind == 2) {
                xrefoffset = xrefTable.writeXRefStream(this, stream, base, xrefOffset, false);
            } else if (xrefKind == 0) {
                xrefTable.write(stream, base, false);

                // Size must cover both old and new object numbers: an old Size of 40 and a highest
                // new object 42 give 43.
                int size = Math.max(trailer.getResolved("Size").intValue(), xrefTable.getMaxObjectNumber() + 1);
                trailer.put("Size", new PdfInteger2(size));

                // Prev points at the previous section (the xrefOffset field) so readers can still
                // reach unchanged objects.
                trailer.put("Prev", new PdfInteger(xrefOffset));
                stream.writeString("trailer\n");
                // The trailer is written with no security handler, so it is never encrypted.
                trailer.write(stream, null, -1, -1);
                stream.writeString("\n");
            }

            stream.writeString("startxref\n" + xrefoffset + "\n");
            stream.writeString("%%EOF\n");
            stream.flush();

            return xrefoffset;
        } catch (IOException e) {
            ErrorLogger.log(e);
            throw new PDFException("Error creating new content: " + e.getMessage());
        }
    }

    private void writeIndirectObject(PdfReference ref, PdfObject obj, CountingOutputStream stream, XrefTable xref) throws IOException, PDFException {
        // The offset is recorded before the "n g obj" header, so the cross-reference entry points
        // at the start of the object.
        xref.recordOffset(ref, stream.getCount());
        stream.writeString(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n");
        // Object and generation numbers are passed so the handler can derive a per-object key.
        obj.write(stream, encryption, ref.getObjectNumber(), ref.getGeneration());
        stream.writeString("\nendobj\n");
    }

    private void writeHeader(CountingOutputStream stream) throws IOException {
        stream.writeString(header + getMajorVersion() + "." + getMinorVersion());
        stream.writeString("\n");
        // A comment line of high-valued bytes follows the version line, the usual PDF marker that
        // the file holds binary data.
        stream.writeString("%âãÏÓ\n");
    }

    /**
     * Writes every entry of xrefEntries in Hashtable order, not by object number; entries whose
     * loader yields null are skipped.
     */
    private void writeAllObjects(CountingOutputStream stream, XrefTable xref) throws IOException, PDFException {
        for (Enumeration refs = xrefEntries.keys(); refs.hasMoreElements();) {
            PdfReference ref = (PdfReference) refs.nextElement();

            ObjectLoader loader = (ObjectLoader) xrefEntries.get(ref);
            PdfObject obj = loader.load(this, securityHandler, ref);
            if (obj == null)
                continue;

            writeIndirectObject(ref, obj, stream, xref);
        }
    }

    /**
     * Depth-first walk that writes each indirect object reachable from object. The written set
     * stops duplicates and cycles, and references listed in xrefSections are skipped. Direct
     * composite values are searched inline because they can hold further references.
     */
    private void writeReachableObjects(CountingOutputStream stream, XrefTable xref, PdfCompositeObject object, Set<PdfReference> written) throws PDFException, IOException {
        for (PdfCompositeObject.ElementCursor cr = object.cursor(); cr.hasNext();) {
            PdfObject next = cr.next();
            if (next instanceof PdfReference) {
                PdfReference ref = (PdfReference) next;
                if (written.contains(ref))
                    continue;

                if ((xrefSections != null) && xrefSections.contains(ref))
                    continue;

                // The reference is marked before it is loaded and recursed into, so a cycle
                // leading back to it ends here.
                written.add(ref);

                ObjectLoader loader = (ObjectLoader) xrefEntries.get(ref);
                if (loader == null)
                    continue;

                PdfObject loaded = loader.load(this, securityHandler, ref);
                if (loaded == null)
                    continue;

                writeIndirectObject(ref, loaded, stream, xref);
                if (loaded instanceof PdfCompositeObject)
                    writeReachableObjects(stream, xref, (PdfCompositeObject) loaded, written);
            } else if (next instanceof PdfCompositeObject) {
                writeReachableObjects(stream, xref, (PdfCompositeObject) next, written);
            }
        }
    }

    /**
     * Write trailer information
     */
    private void writeTrailer(XrefTable xref, CountingOutputStream stream, boolean incremental, long offset) throws IOException, PDFException {
        // In incremental mode the new section links to the old one via xrefOffset; otherwise 0 is
        // passed as the previous offset. Either way the xrefOffset field ends up holding the new
        // section's position.
        if (xrefKind == 1 || xrefKind == 2) {
            xrefOffset = xref.writeXRefStream(this, stream, offset, (incremental) ? xrefOffset : 0, !incremental);

        } else if (xrefKind == 0) {
            // Size is one more than the highest object number written, and in incremental mode the
            // larger of that and the old Size.
            int size = xref.getMaxObjectNumber() + 1;

            if (incremental) {
                size = Math.max(trailer.getResolved("Size").intValue(), size);
                trailer.put("Prev", new PdfInteger(xrefOffset));
            } else {
                trailer.removeKey("prev");
            }

            trailer.put("Size", new PdfInteger2(size));

            // current stream count will be the offset for xref table
            xrefOffset = stream.getCount() + offset;

            // write xref table
            xref.write(stream, offset, !incremental);

            // The trailer follows the table directly, before startxref.
            stream.writeString("trailer\n");
            trailer.write(stream, null, -1, -1);
            stream.writeString("\n");
        }

        stream.writeString("startxref\n" + xrefOffset + "\n");
        stream.writeString("%%EOF\n");
        stream.flush();
    }

    /**
     * Writes the modified objects in Hashtable order with the same layout as writeIndirectObject,
     * recording each offset in xref.
     */
    private void writeObjectTable(Hashtable table, CountingOutputStream stream, XrefTable xref) throws IOException, PDFException {
        for (Enumeration refs = table.keys(); refs.hasMoreElements();) {
            PdfReference ref = (PdfReference) refs.nextElement();

            PdfObject obj = (PdfObject) table.get(ref);

            xref.recordOffset(ref, stream.getCount());
            stream.writeString(ref.getObjectNumber() + " " + ref.getGeneration() + " obj\n");
            obj.write(stream, encryption, ref.getObjectNumber(), ref.getGeneration());
            stream.writeString("\nendobj\n");
        }
    }

    @Override
    public void setObject(PdfReference ref, PdfObject obj) {
        // The change is also remembered in modifiedObjects, so the next save or commit writes it.
        super.setObject(ref, obj);

        if (modifiedObjects == null)
            modifiedObjects = new Hashtable();

        modifiedObjects.put(ref, obj);
    }

    public void writeUnmodified(OutputStream outputStream) throws IOException {
        content.writeContents(outputStream);
    }

    /**
     * Fails when the document has no objects. With no edits and existing content the bytes are
     * copied as they are; with no content the code falls through to a full write.
     */
    public void save(OutputStream outputStream, boolean useXRefStreams, boolean append) throws IOException, PDFException {

        if (xrefEntries == null || xrefEntries.size() == 0)
            throw new PDFException("Empty PDF document.");

        if (modifiedObjects == null || modifiedObjects.size() == 0) {
            // we have not modified anything, just write it out
            if (content != null) {
                content.writeContents(outputStream);
                return;
            }
        }

        // Incremental save: the original bytes go first, and the new revision's offsets are
        // shifted by their length. The xrefOffset field is updated so a later revision can chain
        // to this one.
        if (append && content != null) {
            // append to current file
            content.writeContents(outputStream);

            CountingOutputStream stream = new CountingOutputStream(outputStream);
            long base = content.length();
            xrefOffset = writeNewRevision(stream, base);
            stream.flush();
            stream.close();

        } else {
            // write a new file (non-incremental update)
            CountingOutputStream stream = new CountingOutputStream(outputStream);

            // A full write emits only the version line, without the binary marker comment.
            stream.writeString(header + getMajorVersion() + "." + getMinorVersion());
            stream.writeString("\n");

            XrefTable xref = new XrefTable(false);
            // Starting the walk from the trailer means only objects reachable from its entries are
            // written, and unreachable ones are dropped.
            writeReachableObjects(stream, xref, trailer, new HashSet());

            long xrefoffset = 0;
            if (xrefKind == 1 || xrefKind == 2) {
                xrefoffset = xref.writeXRefStream(this, stream, 0, 0, true);
            } else if (xrefKind == 0) {
                xrefoffset = stream.getCount();
                xref.write(stream, 0, true);
                // A shallow copy gets the new Size, leaving the live trailer and the xrefOffset
                // field untouched.
                PdfDictionary trailerCopy = (PdfDictionary) trailer.shallowCopy();
                trailerCopy.put("Size", new PdfInteger2(xref.getMaxObjectNumber() + 1));
                trailerCopy.removeKey("prev");

                stream.writeString("trailer\n");
                trailerCopy.write(stream, null, -1, -1);
                stream.writeString("\n");
            }
            stream.writeString("startxref\n" + xrefoffset + "\n");
            stream.writeString("%%EOF\n");
            stream.flush();
        }
    }

    /**
     * Writes the document to a file, then reopens it read-write so info can fill in signature
     * bytes. base is where the newly written bytes begin: the original length, or 0.
     */
    public void saveWithSignature(String filename, SignatureFiller info) throws IOException, PDFException {
        if (!assertionsOff && info == null)
            throw new AssertionError("Signature information is null.");

        if (content == null && modifiedObjects == null)
            throw new PDFException("Empty PDF document.");

        // With no edits the file is a plain copy and info is never called.
        if (modifiedObjects == null || modifiedObjects.size() == 0) {
            // we have not modified anything, just write it out
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filename));
            try {
                content.writeContents(outputStream);
            } finally {
                outputStream.close();
            }
        } else {
            OutputStream fileStream = new BufferedOutputStream(new FileOutputStream(filename));
            long base = 0;
            try {
                CountingOutputStream stream = new CountingOutputStream(fileStream);

                if (content != null) {
                    base = content.length();
                    // The original bytes bypass the CountingOutputStream, so its count starts at
                    // zero for the new revision and base supplies the shift.
                    content.writeContents(fileStream);

                    writeNewRevision(stream, content.length());
                } else {
                    // Write header.
                    writeHeader(stream);

                    // Write all objects.
                    XrefTable xRefTable = new XrefTable(false);
                    writeAllObjects(stream, xRefTable);

                    // Write xref.
                    writeTrailer(xRefTable, stream, false, base);
                }
            } finally {
                fileStream.close();
            }

            // The file is reopened only after fileStream is closed, so every written byte is on
            // disk.
            PDFContent source = new RandomAccessContent(new File(filename), "rw");
            try {
                if (info != null)
                    info.fillSignatureBytes(base, source);
            } finally {
                source.close();
            }
        }
    }

    /**
     * Installs a new Encryption handler. Without an Encrypt reference in the trailer, its
     * dictionary is added as a new object; otherwise it replaces the object under the existing
     * reference, both in xrefEntries and in modifiedObjects.
     */
    public void encrypt(String userPW, String ownerPW, PDFPermissions permissions, byte[] id, int keylen) {
        encryption = new Encryption(userPW, ownerPW, permissions, id, keylen);

        PdfObject encryptref = trailer.getIgnoreCase("Encrypt");
        if (encryptref == null || !(encryptref instanceof PdfReference)) {
            PdfReference eref = addObject(encryption.getDictionary());
            trailer.put("Encrypt", eref);
        } else {
            PdfDictionary dict = encryption.getDictionary();

            xrefEntries.put(encryptref, new EncryptDictionaryLoader(dict));

            if (modifiedObjects == null)
                modifiedObjects = new Hashtable();

            modifiedObjects.put(encryptref, dict);
        }
    }

    @Override
    public PdfReference addObject(PdfObject obj) {
        // New objects are recorded as modified so they are written on the next save or commit.
        PdfReference ref = super.addObject(obj);

        if (modifiedObjects == null)
            modifiedObjects = new Hashtable();

        modifiedObjects.put(ref, obj);

        return ref;
    }

    @Override
    public SecurityHandler getSecurityHandler() {
        // Returns the handler used for writing, which encrypt and removeEncryption may have
        // changed since loading.
        return encryption;
    }

    public boolean isEncrypted() {
        return encryption != null;
    }

    /**
     * After this, objects are written unencrypted; the old dictionary object is dropped only when
     * Encrypt was a reference.
     */
    public void removeEncryption() {
        encryption = null;
        PdfObject encryptref = trailer.getIgnoreCase("Encrypt");
        if (encryptref != null && encryptref instanceof PdfReference) {
            xrefEntries.remove(encryptref);

            if (modifiedObjects != null)
                modifiedObjects.remove(encryptref);
        }

        trailer.removeKey("Encrypt");
    }

    /**
     * Appends the pending edits as a new revision to the source's output stream, then reloads
     * content and clears modifiedObjects, so the next commit holds only later edits and chains to
     * this revision through xrefOffset.
     */
    public void commitChanges() throws IOException, PDFException {
        if (xrefEntries == null || xrefEntries.size() == 0)
            throw new PDFException("Empty PDF document.");

        if (modifiedObjects == null || modifiedObjects.size() == 0)
            return;

        long base = (content != null) ? content.length() : 0;
        CountingOutputStream stream = new CountingOutputStream(source.getOutputStream(true));
        try {
            xrefOffset = writeNewRevision(stream, base);
            stream.flush();
        } finally {
            stream.close();
        }

        content = source.getContent();
        modifiedObjects = null;
    }

    public PDFSource getSource() {
        return source;
    }
}
