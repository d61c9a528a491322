/*
 * Turns a template's PDF into one PNG per page and reports each page to a Handler. setTemplateId
 * must come first: it records the id and reads the page size from the definition of the template's
 * last page. render uses that id for file paths and that size for the bitmap size. run starts
 * render on a new thread, and render can also be called directly; isAlive reports only on the
 * thread that run started.
 */
package net.qualavik.naturalforms.service;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXTemplatePage;
import net.qualavik.naturalforms.util.FileUtil;

/**
 * Renders the pages of a template's PDF to PNG images on a background thread
 * and reports progress to an optional handler.
 */
public class PdfReader {

    private Long templateId;
    /**
     * Page size from the template definition, 720 by 931 unless the definition gives one.
     */
    private float formPageWidth;
    private float formPageHeight;

    private Handler pdfImageHandler = null;
    private Thread pdfThread = null;

    public PdfReader() {
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
        NFXTemplate template = NFXTemplate.queryForId(templateId);

        ArrayList<NFXTemplatePage> templatePages = new ArrayList<>(template.getTemplatePages());
        NFXTemplatePage templatePage = templatePages.get(template.getTemplatePages().size() - 1);
        JsonNode definition = templatePage.getDefinition();

        formPageWidth = 720.0F;
        formPageHeight = 931.0F;

        try {
            // Only the last template page's definition is read. Missing size, width or height keys
            // throw inside the try and keep the 720 by 931 defaults. Width and height are assigned
            // only after both have been read, so they change together.
            JsonNode size = definition.get("size");
            float width = (float) size.get("width").doubleValue();
            float height = (float) size.get("height").doubleValue();
            formPageWidth = width;
            formPageHeight = height;
        } catch (Exception e) {}
    }

    public void setPdfImageHandler(Handler pdfImageHandler) {
        this.pdfImageHandler = pdfImageHandler;
    }

    public void run() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                render();
            }
        };

        pdfThread = new Thread(r);
        pdfThread.setName("loadPdfImage_" + templateId);
        pdfThread.start();
    }

    /**
     * Split the PDF into pages as PNG images.
     */
    public void render() {
        StandardFontTF.mAssetMgr = NaturalFormsApplication.GetInstance().getAssets();
        File pdfDirectory = new File(FileUtil.getFormPdfPath());
        File imageDirectory = new File(FileUtil.getFormImageFolderPath());

        // Any exception ends rendering with nothing logged and no pdfComplete true message.
        try {
            File pdfFile = new File(pdfDirectory + "/" + templateId + ".pdf");

            File pdfPageDirectory = new File(imageDirectory + "/" + templateId);
            if (!pdfPageDirectory.exists()) {
                pdfPageDirectory.mkdirs();
            }

            // Reads <pdf folder>/<templateId>.pdf and writes page images to <image
            // folder>/<templateId>/<page>.png, with 0-based page numbers.
            PDFDocument pdf = new PDFDocument(pdfDirectory + "/" + pdfFile.getName(), null);
            int countPdfPages = pdf.getPageCount();

            for (int page = 0; page < countPdfPages; page++) {
                PDFPage pdfPage = pdf.getPage(page);

                File file = new File(pdfPageDirectory + "/" + page + ".png");
                if (!file.exists()) {
                    file.createNewFile();
                }

                // The stream truncates any earlier image for this page, so running render again
                // overwrites the PNGs.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // Rendered at twice the form page size, each side rounded up first: the
                    // default 720 by 931 gives 1440 by 1862 pixels. PNG is lossless, so compress
                    // ignores the quality value 90.
                    Bitmap bitmap = pdfPage.getBitmap((int)Math.ceil(formPageWidth) * 2, (int)Math.ceil(formPageHeight) * 2, true);

                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);

                    out.flush();
                } finally {
                    out.close();
                }

                // Requests garbage collection once this page's bitmap is no longer referenced,
                // before the next page is rendered.
                System.gc();

                // After each page the handler gets pdfComplete false with the 0-based page index
                // and the page size. A final message with pdfComplete true follows the last page.
                if (pdfImageHandler != null) {
                    Message msg = pdfImageHandler.obtainMessage();

                    Bundle pdfMsgData = new Bundle();
                    pdfMsgData.putBoolean("pdfComplete", false);
                    pdfMsgData.putInt("pageComplete", page);
                    pdfMsgData.putFloat("formPageWidth", formPageWidth);
                    pdfMsgData.putFloat("formPageHeight", formPageHeight);

                    msg.setData(pdfMsgData);

                    pdfImageHandler.sendMessage(msg);
                }
            }

            if (pdfImageHandler != null) {
                Message msg = pdfImageHandler.obtainMessage();

                Bundle pdfMsgData = new Bundle();
                pdfMsgData.putBoolean("pdfComplete", true);

                msg.setData(pdfMsgData);

                pdfImageHandler.sendMessage(msg);
            }
        } catch (Exception e) {
        }

    }

    public boolean isAlive() {
        return pdfThread != null && pdfThread.isAlive();
    }
}
