package com.solvalio.android.pdfProcess.decoding;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.render.XRefTable;
import com.solvalio.android.pdf.support.ByteWriter;
import com.solvalio.android.pdf.support.CountingOutputStream;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Vector;

/**
 * This class collects the cross-reference entries of a PDF file and writes
 *  them either as a classic xref table or as an xref stream.
 *
 */
public class XrefTable {
    /**
     * This is the format used for writing offsets in the xref table
     */
    private static final DecimalFormat offsetFormat = new DecimalFormat("0000000000");

    /**
     * This is the format used for writing generation numbers in the xref table
     */
    private static final DecimalFormat generationFormat = new DecimalFormat("00000");

    /**
     * This tells us whether we need to format the xref table for an incremental
     * update to a PDF file. The format is slightly different in that case.
     */
    private boolean incremental;

    /**
     * This contains all of the entries for the xref table. Each enrty jumps to
     *  one object in the PDF file
     */
    private Vector entries;

    /**
     * Initializes the table and creates the initial entry
     * in it if this is not a incremental table.
     * 
     * @param incremental Sets whether the construction of
     * this xref table is for an incremental update to the
     * file.
     */
    public XrefTable(boolean incremental) {
        this.incremental = incremental;

        this.entries = new Vector();

        /* The first entry in xref will always reference a 'free' object.
         * The object number will be 0 with a generation number of 65535
         */
        if (!this.incremental) {
            this.entries.addElement(new FreeXrefEntry(0, 65535));
        }
    }

    /**
     * Estimate how many bytes will be required for a given value
     * 
     * @param offset
     *      The offset to be written
     * 
     * @return The number of bytes required to write this value
     */
    private int byteCount(long offset) {
        for (int i = 1; i < 8; i++) {
            if (offset < Math.pow(256, i)) {
                return i;
            }
        }

        return 8;
    }

    /**
     * This method writes a long value to the result buffer
     * 
     * @param buffer
     *      The buffer into which to write the value
     * 
     * @param value
     *      The value to be written
     * 
     * @param count
     *      The number of bytes to write
     */
    private void writeBigEndian(ByteWriter buffer, long value, int count) {
        int shift = 8 * (count - 1);

        for (int i = 0; i < count; i++) {
            buffer.write((byte) ((value >> shift) & 0xFF));
            shift -= 8;
        }
    }

    /**
     * This writes the string representation of a subsection to the
     * file. The Subsection is where a continuous number set of objects
     * in the xref are stored
     * 
     * @param out
     *      The output stream to which to write the result
     * 
     * @param start
     *      The index in the Vector of the first entry in this subsection
     * 
     * @param end
     *      The index in the Vector of the last entry in this subsection
     * 
     * @param baseOffset
     *      The offset added to every stored object offset
     * 
     * @throws IOException
     */
    private void writeSubsection(CountingOutputStream out, int start, int end, long baseOffset) throws IOException {
        XrefEntry curEntry = (XrefEntry) entries.get(start);

        int firstObjectNumber = curEntry.getObjectNumber();

        out.writeString(firstObjectNumber + " " + (end - start + 1) + "\n");

        for (; start <= end; start++) {
            curEntry = (XrefEntry) entries.get(start);

            if (curEntry.getObjectNumber() == 0) {
                out.writeString(offsetFormat.format(0) + " " + 65535 + " f " + "\n");
            } else {
                out.writeString(offsetFormat.format(curEntry.getOffset() + baseOffset) + " " +
                        generationFormat.format(curEntry.getGeneration()) + " n " + "\n");
            }
        }
    }

    /**
     * Return the highest object number known to the table.
     * 
     * @return the largest object number stored in the table.
     */
    public int getMaxObjectNumber() {
        int maxObj = 0;
        for (int i = 0; i < entries.size(); i++) {
            XrefEntry curEntry = (XrefEntry) entries.get(i);
            if (curEntry.getObjectNumber() > maxObj) {
                maxObj = curEntry.getObjectNumber();
            }
        }
        return maxObj;
    }

    /**
     * Write the xref stream for the current PDF file
     * 
     * @param curTable
     *      The XRefTable which stores the location of all of the
     *      objects in this PDF file
     * 
     * @param out
     *      The output stream to which to write the xref stream
     * 
     * @param baseOffset
     *      The offset added to every stored object offset
     * 
     * @param prevOffset
     *      The offset in the original file of the preceeding xref
     * 
     * @param dense
     *      Tells whether the xref stream should be dense
     * 
     * @return The offset from the beginning of the file of this xref stream
     * @throws IOException
     * @throws PDFException
     */
    public long writeXRefStream(XRefTable curTable, CountingOutputStream out, long baseOffset, long prevOffset, boolean dense) throws IOException, PDFException {
        PdfDictionary streamDict = curTable.getTrailer();
        PDFStream stream = new PDFStream(streamDict);

        PdfReference streamRef = curTable.addObject(stream);

        stream.put("Type", new PdfName("XRef"));
        stream.put("Size", new PdfInteger2(streamRef.getObjectNumber() + 1));
        if (!incremental) {
            stream.removeKey("Prev");
        } else {
            stream.put("Prev", new PdfInteger(prevOffset));
        }

        Collections.sort(entries);
        long maxOffset = 0;

        if (dense) {
            stream.removeKey("Index");

            maxOffset = ((XrefEntry) entries.get(0)).getOffset() + baseOffset;

            for (int i = 1; i < entries.size(); i++) {
                XrefEntry curEntry = (XrefEntry) entries.get(i);

                maxOffset = Math.max(maxOffset, curEntry.getOffset() + baseOffset);
            }
        } else {
            XrefEntry curEntry = (XrefEntry) entries.get(0);
            int startNum = curEntry.getObjectNumber();
            int prevNum = startNum;
            maxOffset = curEntry.getOffset() + baseOffset;

            PdfArray indexArray = new PdfArray();

            for (int i = 1; i < entries.size(); i++) {
                curEntry = (XrefEntry) entries.get(i);

                maxOffset = Math.max(maxOffset, curEntry.getOffset() + baseOffset);

                if (curEntry.getObjectNumber() != prevNum + 1) {
                    // Close the current run of consecutive object numbers
                    indexArray.addElement(new PdfInteger2(startNum));
                    indexArray.addElement(new PdfInteger2(prevNum - startNum + 1));

                    startNum = curEntry.getObjectNumber();
                }

                prevNum = curEntry.getObjectNumber();
            }

            // The xref stream object either extends the last run or gets a run of its own
            PdfInteger2 newNumberObject = null;
            if (streamRef.getObjectNumber() == (prevNum + 1)) {
                indexArray.addElement(new PdfInteger2(startNum));
                newNumberObject = new PdfInteger2(prevNum + 1 - startNum + 1);
            } else {
                indexArray.addElement(new PdfInteger2(startNum));
                indexArray.addElement(new PdfInteger2(prevNum - startNum + 1));
                indexArray.addElement(new PdfInteger2(streamRef.getObjectNumber()));
                newNumberObject = new PdfInteger2(1);
            }
            indexArray.addElement(newNumberObject);
            stream.put("Index", indexArray);
        }

        int width = byteCount(Math.max(maxOffset, out.getCount() + baseOffset));
        PdfArray widthArray = new PdfArray();
        widthArray.addElement(new PdfInteger2(1));
        widthArray.addElement(new PdfInteger2(width));
        widthArray.addElement(new PdfInteger2(1));
        stream.put("W", widthArray);

        ByteWriter buffer = new ByteWriter();

        if (dense) {
            /* The first entry in xref will always reference a 'free' object.
             * The object number will be 0 with a generation number of 65535
             */
            FreeXrefEntry curElem = new FreeXrefEntry(0, 65535);
            Vector<XrefEntry> xRefVector = new Vector<XrefEntry>();
            xRefVector.add(curElem);

            int startNum = 0;

            for (int i = 1; i < entries.size(); i++) {
                XrefEntry curEntry = (XrefEntry) entries.get(i);

                while (curEntry.getObjectNumber() > ++startNum) {
                    FreeXrefEntry newElem = new FreeXrefEntry(startNum, 0);
                    xRefVector.add(newElem);

                    /* The free list needs to be connected together. The entry
                     * for the current object number points to the oen for the
                     * next  object number
                     */
                    curElem.setNextFree(startNum);

                    curElem = newElem;
                }

                xRefVector.add(curEntry);
                startNum = curEntry.getObjectNumber();
            }

            // Fill the gap up to the xref stream's own object number with free entries
            while (streamRef.getObjectNumber() > ++startNum) {
                xRefVector.add(new FreeXrefEntry(startNum, 0));
            }

            for (int i = 0; i < xRefVector.size(); i++) {
                XrefEntry curEntry = xRefVector.get(i);
                long value = 0;

                if (curEntry instanceof FreeXrefEntry) {
                    buffer.write((byte) 0);

                    value = ((FreeXrefEntry) curEntry).getNextFree();
                } else {
                    buffer.write((byte) 1);

                    value = curEntry.getOffset() + baseOffset;
                }

                writeBigEndian(buffer, value, width);
                buffer.write((byte) curEntry.getGeneration());
            }
        } else {
            for (int i = 0; i < entries.size(); i++) {
                XrefEntry curEntry = (XrefEntry) entries.get(i);

                if (curEntry.getObjectNumber() == 0) {
                    buffer.write((byte) 0);
                } else {
                    buffer.write((byte) 1);
                }

                long offset = curEntry.getObjectNumber() == 0 ? 0 : curEntry.getOffset() + baseOffset;
                writeBigEndian(buffer, offset, width);
                buffer.write((byte) curEntry.getGeneration());
            }
        }

        /* This last entry is the pointer to this stream itself */
        buffer.write((byte) 1);

        long streamOffset = out.getCount() + baseOffset;

        writeBigEndian(buffer, streamOffset, width);

        buffer.write((byte) 0);

        stream.setData(buffer.toByteArray());

        // Drop any DecodeParms entry taken over from the trailer
        stream.removeKey("DecodeParms");

        out.writeString(streamRef.getObjectNumber() + " " +
                streamRef.getGeneration() + " obj" + "\n");

        stream.writeTo(out, null, streamRef.getObjectNumber(), streamRef.getGeneration());

        out.writeString("\n" + "endobj" + "\n");

        return streamOffset;
    }

    /**
     * Add an entry to the xref table for an object that exists within the
     *  document's PDF file. When the document is saved, the data for the 
     *  object will be written to the file and a reference to it will be
     *  added to the xref table
     * 
     * @param ref
     *      The reference of the object to add to the table
     * 
     * @param offset
     *      The offset from the beginning of the output file to the object
     */
    public void recordOffset(PdfReference ref, long offset) {
        entries.addElement(new XrefEntry(ref.getObjectNumber(),
                ref.getGeneration(), offset));
    }

    /**
     * Write the xref table for the current PDF file
     * 
     * @param out
     *      The output stream to which to write the xref table
     * 
     * @param baseOffset
     *      The offset added to every stored object offset
     * 
     * @param dense
     *      Tells whether the xref table should be dense
     * 
     * @throws IOException
     */
    public void write(CountingOutputStream out, long baseOffset, boolean dense) throws IOException {
        Collections.sort(entries);

        out.writeString("xref" + "\n");

        if (dense) {
            out.writeString("0" + " " + (getMaxObjectNumber() + 1) + "\n");

            /* The first entry in xref will always reference a 'free' object.
             * The object number will be 0 with a generation number of 65535
             */
            Vector<XrefEntry> freeList = new Vector<XrefEntry>();
            FreeXrefEntry curElem = new FreeXrefEntry(0, 65535);
            freeList.add(curElem);

            int startNum = 0;

            for (int i = 1; i < entries.size(); i++) {
                XrefEntry curEntry = (XrefEntry) entries.get(i);

                while (curEntry.getObjectNumber() > ++startNum) {
                    FreeXrefEntry newElem = new FreeXrefEntry(startNum, 0);
                    freeList.add(newElem);

                    /* The free list needs to be connected together. The entry
                     * for the current object number points to the one for the
                     * next object number
                     */
                    curElem.setNextFree(startNum);

                    curElem = newElem;
                }

                freeList.add(curEntry);
                startNum = curEntry.getObjectNumber();
            }

            for (int i = 0; i < freeList.size(); i++) {
                out.writeString(freeList.get(i).formatEntry(baseOffset));
            }
        } else {
            XrefEntry curEntry = (XrefEntry) entries.get(0);
            int startNum = curEntry.getObjectNumber();
            int subSecStart = 0;

            for (int i = 1; i < entries.size(); i++) {
                curEntry = (XrefEntry) entries.get(i);

                if (curEntry.getObjectNumber() != startNum + 1) {
                    writeSubsection(out, subSecStart, i - 1, baseOffset);
                    subSecStart = i;
                }

                startNum = curEntry.getObjectNumber();
            }

            writeSubsection(out, subSecStart, entries.size() - 1, baseOffset);
        }
    }
}
