package net.qualavik.naturalforms.service;

import android.content.res.AssetManager;

/**
 * Reaches PdfReader and PdfWriter by name. Both are built on the com.solvalio PDF core
 * (PDFDocument, PDFPage, PDFCanvas, PDFFont..., StandardFontTF), which is not in the build yet, so
 * they are left out of the compile (pom.xml excludes) and their callers (FormActivity, the sync's
 * page-image step) call them through here. Without the PDF core the call fails and is logged, and
 * the caller goes on as when the PDF library fails. Once the PDF core is in, the callers can call
 * PdfReader/PdfWriter directly again and this class goes.
 */
public final class PdfLibrary {
    private PdfLibrary() {
    }

    /** PdfWriter.writeToPdf(documentId, fileName), with the fonts read from the app's assets. */
    public static void writeToPdf(AssetManager assets, Integer documentId, String fileName) {
        try {
            Class.forName("com.solvalio.android.pdfViewer.fonts.StandardFontTF").getField("mAssetMgr").set(null, assets);
            Class.forName("net.qualavik.naturalforms.service.PdfWriter")
                    .getMethod("writeToPdf", Integer.class, String.class).invoke(null, documentId, fileName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Renders the template's pages to PNGs with PdfReader: render() here, or run() on its own thread. */
    public static void renderPages(Long templateId, boolean onOwnThread) {
        try {
            Class<?> readerClass = Class.forName("net.qualavik.naturalforms.service.PdfReader");
            Object reader = readerClass.getConstructor().newInstance();
            readerClass.getMethod("setTemplateId", Long.class).invoke(reader, templateId);
            readerClass.getMethod(onOwnThread ? "run" : "render").invoke(reader);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
