package com.solvalio.android.pdfProcess.decoding;

/**
 * This class is used for entries in the xref table that represent
 * free objects
 * 
 */
public class FreeXrefEntry extends XrefEntry {
    /**
     * This stores the next free object number
     */
    private int nextFree = 0;

    /**
     * @param objectNumber
     * @param generation
     */
    public FreeXrefEntry(int objectNumber, int generation) {
        super(objectNumber, generation, 0);
    }

    /**
     * Formats this entry as a free line of the xref table, pointing
     * to the next free object
     */
    @Override
    public String formatEntry(long offset) {
        return OFFSET_FORMAT.format(nextFree) + " " +
                GENERATION_FORMAT.format(generation) + " f " + "\n";
    }

    /**
     * Set the next free object in the free list
     * 
     * @param nextFree
     *      The object number of the next free object
     */
    public void setNextFree(int nextFree) {
        this.nextFree = nextFree;
    }

    /**
     * @return The object number after this object in the free list
     */
    public int getNextFree() {
        return this.nextFree;
    }
}
