/*
 * Tests the form screen's Share action. The template gets an added check box, and the form PDF is
 * a blank one-page letter sheet written with TestPdfs. A text value, a check and a signature
 * stroke are stored, then Share is tapped. The PDF is read through the FileProvider URI of the
 * send intent and checked with three poppler-utils tools: pdfinfo for the page count, pdftotext
 * -bbox for where the words sit, and pdftoppm for a grey raster that shows where the ink falls. A
 * second test checks that without a form PDF an alert appears and no intent is started.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solvalio.android.pdf.TestPdfs;
import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.VOStroke;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXTemplatePage;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.ui.FormActivity;
import net.qualavik.naturalforms.util.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The form screen's Share gives a PDF of the filled document, read back with poppler-utils. */
public class ShareTest extends AppTest {
    /**
     * A fresh folder per test, removed afterwards, holding the shared copy and the raster image.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Standard error is merged into the output, and all of it is read before waitFor so that a
     * full pipe cannot stall the process. A non-zero exit fails the test with the tool's output as
     * the message.
     */
    private String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void sharedPdfCarriesTheDocument() throws Exception {
        NFXTemplate template = template("Inspection"); // Name at (10,10), Signature at (10,100) 200x60
        NFXTemplatePage page = template.getTemplatePages().iterator().next();
        ObjectNode layout = page.getDefinition();
        // Adds a 20 by 20 check box named "Done" at (300,10), to the right of the text field and
        // on the same line.
        layout.withArray("controls").addObject().put("type", "CheckBox").put("fieldName", "Done").put("sequenceNum", 6)
                .putObject("inputRect").put("x", 300).put("y", 10).put("width", 20).put("height", 20);
        page.setDefinition(layout);
        // The changed layout must be stored before the form screen loads the template.
        NFXTemplatePage.update(page);
        // Four objects: the catalog, the page tree, one 612 by 792 point page, and an empty
        // content stream. The page therefore starts with no ink on it.
        TestPdfs.write(new File(FileUtil.getFormPdfPath()), template.getTemplateId() + ".pdf", TestPdfs.build( // a blank letter page
                "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << >> /Contents 4 0 R >>", TestPdfs.stream("", "")));

        NFXDocument document = document(template, "Site visit");
        int id = document.getDocumentId();
        NFXValue.createValue(id, "Name", "Ann Smith");
        NFXValue.createValue(id, "Done", "true");
        // One black stroke 15 wide zigzags through four points between x 0 and 300 and between y 0
        // and 30. It is stored under the Signature field.
        NFXValue.storeValueStrokes(id, List.of(new VOStroke(List.of(new VOPoint(0, 0, 1), new VOPoint(100, 30, 1),
                new VOPoint(200, 0, 1), new VOPoint(300, 30, 1)), 15, Color.BLACK)), "Signature");

        Intent open = new Intent().putExtra(FormActivity.TEMPLATE_ID, (long) template.getTemplateId())
                .putExtra(FormActivity.DOCUMENT_ID, id).putExtra(FormActivity.DOCUMENT_NAME, "Site visit");
        FormActivity form = Robolectric.buildActivity(FormActivity.class, open).setup().get();
        shadowOf(form).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF is shared through the app's FileProvider rather than as a plain file path.
        assertEquals("net.qualavik.naturalforms.fileprovider", uri.getAuthority());
        File pdf = tmp.newFile("shared.pdf");
        // The content resolver reads the shared bytes through the URI, as a receiving app would.
        try (InputStream in = form.getContentResolver().openInputStream(uri)) {
            Files.write(pdf.toPath(), in.readAllBytes());
        }

        // (?s) lets .* run across lines, so the "Pages:" line may sit anywhere in pdfinfo's
        // output.
        assertTrue(run("pdfinfo", pdf.getPath()).matches("(?s).*Pages: +1\n.*"));
        // the typed value in the text field's box and the check mark in the check box's (top-left coordinates, pt)
        String words = run("pdftotext", "-f", "1", "-l", "1", "-bbox", pdf.getPath(), "-");
        // The name field's box is 200 wide from (10,10). The word must lie between x 10 and 210
        // and between y 10 and 30, give or take 2 pt.
        assertTrue(words, box(words, "Ann", 10, 10, 210, 30));
        // A checked box is drawn as the letter X inside the check box's 20-point square.
        assertTrue(words, box(words, "X", 300, 10, 320, 30));
        // the signature's ink is dark inside its box (10,100 200x60) and nowhere below it
        run("pdftoppm", "-r", "36", "-gray", "-singlefile", pdf.getPath(), tmp.getRoot() + "/page");
        byte[] pgm = Files.readAllBytes(tmp.getRoot().toPath().resolve("page.pgm"));
        // The 8-bit grey pixels take the last 306 × 396 bytes, so counting back from the end skips
        // the PGM header.
        int start = pgm.length - 306 * 396; // 612x792 pt at half a pixel a point
        int inBox = 0, below = 0;
        for (int y = 0; y < 396; y++)
            for (int x = 0; x < 306; x++)
                if ((pgm[start + y * 306 + x] & 255) < 160)
                    if (x >= 5 && x < 105 && y >= 50 && y < 80) inBox++; else if (y >= 80) below++;
        assertTrue("signature pixels " + inBox, inBox > 40);
        assertEquals(0, below);
    }

    @Test
    public void withoutTheFormPdfShareSaysSoAndSendsNothing() throws Exception {
        NFXTemplate template = template("Inspection"); // no form PDF stored for it
        NFXDocument document = document(template, "Site visit");
        Intent open = new Intent().putExtra(FormActivity.TEMPLATE_ID, (long) template.getTemplateId())
                .putExtra(FormActivity.DOCUMENT_ID, document.getDocumentId()).putExtra(FormActivity.DOCUMENT_NAME, "Site visit");
        FormActivity form = Robolectric.buildActivity(FormActivity.class, open).setup().get();
        shadowOf(form).clickMenuItem(R.id.share);
        shadowOf(Looper.getMainLooper()).idle();
        // No intent may be started when the form PDF is missing.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(form.getString(R.string.output_unabletoshare_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Whether the word's box from pdftotext -bbox lies within the given box. */
    private static boolean box(String bbox, String word, double x0, double y0, double x1, double y1) {
        // Captures the four coordinates of each word element in the pdftotext -bbox output. The
        // word is quoted so that its characters match literally.
        Matcher m = Pattern.compile("xMin=\"([\\d.]+)\" yMin=\"([\\d.]+)\" xMax=\"([\\d.]+)\" yMax=\"([\\d.]+)\">"
                + Pattern.quote(word) + "</word>").matcher(bbox);
        while (m.find())
            if (Double.parseDouble(m.group(1)) >= x0 && Double.parseDouble(m.group(2)) >= y0 - 2
                    && Double.parseDouble(m.group(3)) <= x1 && Double.parseDouble(m.group(4)) <= y1 + 2) return true;
        return false;
    }
}
