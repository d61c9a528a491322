package net.qualavik.naturalforms.service;

/**
 * Reaches PdfReader by name. It renders pages with PDFPage.getBitmap, which the com.solvalio PDF core
 * does not have yet, so PdfReader is left out of the compile (pom.xml excludes) and its callers
 * (FormActivity, the sync's page-image step) call it through here. Without it the call fails and is
 * logged, and the caller goes on as when the PDF library fails. Once page rendering is in, the
 * callers call PdfReader directly again and this class goes.
 */
public final class PdfLibrary {
    private PdfLibrary() {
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
