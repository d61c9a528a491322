package com.solvalio.android.pdfProcess;

import android.content.Context;

/**
 * A PDF document: the entry point of the library.
 */
public class PDFDocument {

    /**
     * Licence check of the library: a host registers its licence key before it opens documents.
     * No key is issued with this library, so every key is refused.
     */
    public static boolean setKey(String key, Context context) {
        return false;
    }
}
