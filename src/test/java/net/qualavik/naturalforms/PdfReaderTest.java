package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.solvalio.android.pdf.AwtCanvas;
import com.solvalio.android.pdf.TestPdfs;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.service.PdfReader;
import net.qualavik.naturalforms.util.FileUtil;

import org.junit.Test;

/**
 * A template's PDF becomes page images (PdfReader). The template PDF, made for the test,
 * has a letter-size page (the form page is 612 x 792, so 1 pt is 2 px) with text in two
 * standard fonts, a red line, a blue rectangle and a green JPEG image. Robolectric's legacy
 * graphics keep bitmaps blank, so what the page draws is checked on an AwtCanvas of the image's
 * size, drawn the way PdfReader's getBitmap draws.
 */
public class PdfReaderTest extends AppTest {
    static byte[] templatePdf() {
        Bitmap green = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.rgb(0, 160, 0));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String content = "BT /F1 48 Tf 50 400 Td (Hello) Tj /F2 36 Tf 0 -100 Td (Form) Tj ET "
                + "1 0 0 RG 4 w 50 700 m 550 700 l S 0 0 1 rg 50 500 150 100 re f "
                + "q 100 0 0 80 350 450 cm /Im1 Do Q";
        return TestPdfs.build("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R"
                        + " /F2 6 0 R >> /XObject << /Im1 7 0 R >> >> >>",
                TestPdfs.stream("", content),
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Times-Bold >>",
                TestPdfs.stream("/Type /XObject /Subtype /Image /Width 20 /Height 20 /ColorSpace /DeviceRGB"
                        + " /BitsPerComponent 8 /Filter /DCTDecode", new String(jpeg.toByteArray(), StandardCharsets.ISO_8859_1)));
    }

    /** How many pixels of a box (in points) are dark. */
    static int dark(AwtCanvas page, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = 2 * (792 - y1); y < 2 * (792 - y0); y++)
            for (int x = 2 * x0; x < 2 * x1; x++)
                n += Color.red(page.pixel(x, y)) < 128 ? 1 : 0;
        return n;
    }

    @Test
    public void rendersTemplatePagesToImages() throws Exception {
        NFXTemplate template = template("Rendered");
        long id = template.getTemplateId();
        new File(FileUtil.getFormPdfPath()).mkdirs();
        TestPdfs.write(new File(FileUtil.getFormPdfPath()), id + ".pdf", templatePdf());

        PdfReader reader = new PdfReader();
        reader.setTemplateId(id);
        reader.render();

        byte[] png = Files.readAllBytes(new File(FileUtil.getFormImageFolderPath() + id + "/0.png").toPath());
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(1224, image.getWidth());
        assertEquals(1584, image.getHeight());

        AwtCanvas page = new AwtCanvas(1224, 1584);
        new PDFDocument(FileUtil.getFormPdfPath() + "/" + id + ".pdf", null).getPage(0).draw(page, 1224, 1584, true);
        assertEquals(Color.WHITE, page.pixel(20, 20));
        assertEquals(Color.RED, page.pixel(600, 2 * (792 - 700)));
        assertEquals(Color.BLUE, page.pixel(250, 2 * (792 - 550)));
        int photo = page.pixel(800, 2 * (792 - 490));
        assertTrue(Integer.toHexString(photo), Color.green(photo) > 130 && Color.red(photo) < 30 && Color.blue(photo) < 30);
        // "Hello" (Helvetica 48: 109 pt wide) and "Form" (Times-Bold 36: 86 pt) below it
        assertTrue(dark(page, 50, 400, 160, 435) > 3000);
        assertEquals(0, dark(page, 162, 395, 300, 440));
        assertTrue(dark(page, 50, 300, 136, 325) > 2000);
        assertEquals(0, dark(page, 139, 295, 300, 330));
    }
}
