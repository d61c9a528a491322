/*
 * Checks the app's image jobs end to end, each through the screen, writer or script that starts
 * it. The jobs are: a photo picked in the attachments screen, the attachment page of a generated
 * PDF, conversion of other formats to JPEG, and the photo changes a submit script asks for. Every
 * test first loads the native library the same way ImageServiceTest does. Templates, documents and
 * attachments are built through the database classes, and the files the app writes are then read
 * back with ImageIO and checked for size, format and colour.
 */
package net.qualavik.naturalforms.imaging;

import static net.qualavik.naturalforms.imaging.ImageServiceTest.photo;
import static net.qualavik.naturalforms.imaging.ImageServiceTest.reddish;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.widget.ImageView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

import java.awt.image.BufferedImage;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Set;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import net.qualavik.naturalforms.AppTest;
import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.service.PdfWriter;
import net.qualavik.naturalforms.ui.AttachmentsActivity;
import net.qualavik.naturalforms.nfWebView.SubmitContext;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.ImageUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The image jobs of the app on the ImageProcessing library: attachment photos, thumbnails, PDF pages, submit. */
public class ImageJobsTest extends AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The native library must be loaded before any job runs; load() waits until it reports loaded.
     */
    @Before public void load() throws Exception {
        ImageServiceTest.load();
    }

    /**
     * Saves the attachment definitions and reads the template back from the database, so the
     * returned template holds the stored state rather than the object that was edited.
     */
    private static NFXTemplate photoTemplate(String attachments) throws Exception {
        NFXTemplate template = template("Inspection");
        template.setAttachments(attachments);
        NFXTemplate.update(template);
        return NFXTemplate.queryForId(template.getTemplateId(), false);
    }

    /**
     * Runs every task posted to the main looper, so work the activity queued finishes before the
     * next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aChosenPhotoIsTurnedUprightAndListedAsAFittedThumbnail() throws Exception {
        NFXTemplate template = photoTemplate("[{\"name\":\"Site photo\",\"type\":\"Photo\"}]");
        NFXDocument document = document(template, "Site visit");
        File chosen = photo(tmp.newFile("camera.jpg"), 40, 20);
        ExifInterface exif = new ExifInterface(chosen.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6"); // taken turned a quarter clockwise
        exif.saveAttributes();

        Intent open = new Intent().putExtra(AttachmentsActivity.TEMPLATEID, (long) template.getTemplateId())
                .putExtra(AttachmentsActivity.DOCUMENTID, (int) document.getDocumentId());
        // setup() takes the activity through its start-up lifecycle; idle() then lets its queued
        // list loading run.
        AttachmentsActivity activity = Robolectric.buildActivity(AttachmentsActivity.class, open).setup().get();
        idle();
        SwipeListView list = activity.findViewById(R.id.attachment_list);
        list.performItemClick(null, 1, 1); // row 0 is the Photos header
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Choose existing
        // The picker intent the screen started is answered with a result carrying the chosen
        // file's URI, as the system picker would.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        idle();

        NFXDocumentAttachment attachment = NFXDocument.queryForId(document.getDocumentId()).getNamedAttachment("Site photo");
        File stored = new File(attachment.getReferenceURL());
        // The stored copy is named after the attachment id with a .jpg extension, not after the
        // picked file.
        assertEquals(attachment.getAttachmentId() + ".jpg", stored.getName());
        BufferedImage upright = ImageIO.read(stored);
        // The 40x20 photo with orientation 6 is stored turned upright, so it becomes 20x40.
        assertEquals("20x40", upright.getWidth() + "x" + upright.getHeight());
        // Point (10,3) comes from original pixel (3,10), whose brightness is 255*10/20=127, giving
        // colour (255,63,63), which is reddish.
        assertTrue(reddish(upright.getRGB(10, 3))); // the photo's left (red) half is now on top
        assertFalse(reddish(upright.getRGB(10, 36)));
        // Once the pixels are turned, the orientation tag is reset, so viewers don't turn the
        // image a second time.
        assertEquals("1", new ExifInterface(stored.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        // The recorded capture size is the upright one: 40 high, not 20.
        assertEquals(40, attachment.getInstanceData().at("/captureData/size/height").intValue());

        // Row 1 is the Site photo row; its thumbnail is half the upright 20x40 photo in each
        // direction.
        ImageView thumbnail = list.getAdapter().getView(1, null, list).findViewById(R.id.front_attachment_list_icon);
        BitmapDrawable drawable = (BitmapDrawable) thumbnail.getDrawable();
        assertEquals("10x20", drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight());
    }

    /** A photo attachment of the document, stored where AttachmentsActivity keeps them. */
    private static NFXDocumentAttachment attach(NFXDocument document, String name, String file, int w, int h) throws Exception {
        // Attachment photos live in a folder per template id and document id under the secure
        // images path.
        File dir = new File(FileUtil.getSecureImagesPath(), document.getTemplateId() + "/" + document.getDocumentId());
        // mkdirs() returns false when the folder already exists, so an existing folder also
        // passes.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        File photo = photo(new File(dir, file), w, h);
        return NFXDocumentAttachment.createDocumentAttachment(name, null, photo.getPath(), 0, document.getDocumentId(), "image/jpeg");
    }

    @Test public void theAttachmentPageOfThePdfHoldsTheNonJpegPhotoFitted() throws Exception {
        NFXTemplate template = photoTemplate("[{\"name\":\"Site photo\",\"type\":\"Photo\"}]");
        NFXDocument document = document(template, "Site visit");
        // The form PDF is stored under the template's id in the form PDF folder, so the document
        // has a first page to follow.
        Files.copy(Path.of("stubs/formsserver-data/templates/101/form.pdf"), // a one-page 612x792 form
                Path.of(FileUtil.getFormPdfPath(), template.getTemplateId() + ".pdf"));
        File tiff = new File(attach(document, "Site photo", "site.tiff", 60, 30).getReferenceURL());

        StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets(); // as PdfWriter's callers do
        PdfWriter.writeToPdf(document.getDocumentId(), "generated.pdf");
        String pdf = FileUtil.getEmailPdfPath() + "/generated.pdf", out = tmp.getRoot() + "/page";
        // Runs the external pdfimages tool, which must be on the PATH. With -f 2 it extracts
        // images from page 2 onward, and a zero exit code is required.
        assertEquals(0, new ProcessBuilder("pdfimages", "-f", "2", "-png", pdf, out).inheritIO().start().waitFor());
        BufferedImage picture = ImageIO.read(new File(out + "-000.png")); // on the page after the form's
        // Scale is min(260/60, 202/30) = 4.33, so the 60x30 photo becomes 260x130.
        assertEquals("260x130", picture.getWidth() + "x" + picture.getHeight()); // 60x30 fitted into 260x202
        // x=10 maps back to original column 2, in the red half; row 65 maps to original row 15,
        // with brightness 127, so the pixel stays reddish. x=250 maps to column 57, in the blue
        // half.
        assertTrue(reddish(picture.getRGB(10, 65)));
        assertFalse(reddish(picture.getRGB(250, 65)));
        assertFalse("the JPEG copy made for the page is gone", new File(tiff.getParent(), "site.jpg").exists());
    }

    @Test public void onlyOtherFormatsThanJpegAndPngAreConvertedToJpeg() throws Exception {
        // Both files hold the same 24x16 picture, differing only in format.
        File tiff = photo(tmp.newFile("scan.tiff"), 24, 16), png = photo(tmp.newFile("scan.png"), 24, 16);
        String jpeg = ImageUtil.getJpegFileName(tiff.getPath());
        assertEquals(new File(tmp.getRoot(), "scan.jpg").getPath(), jpeg);
        // Byte 1 of a JPEG file is 0xd8, the second byte of the start-of-image marker, so the new
        // file really is a JPEG.
        assertEquals((byte) 0xd8, Files.readAllBytes(Path.of(jpeg))[1]);
        assertEquals(24, ImageIO.read(new File(jpeg)).getWidth());
        // A PNG is left alone: the same path comes back.
        assertEquals(png.getPath(), ImageUtil.getJpegFileName(png.getPath()));
    }

    @Test public void beforeASubmitTheChangesTheSubmitScriptAsksForAreWrittenNextToThePhotos() throws Exception {
        // There are three definitions. Front is gray and filled to 30x30 as PNG; Back is
        // two-colour and fitted to width 20 as TIFF; Side is stretched to 16x12 as JPEG at
        // compression 50.
        NFXTemplate template = photoTemplate("[{\"name\":\"Front\",\"type\":\"Photo\",\"colorFormat\":\"grayscale\","
                + "\"width\":30,\"height\":30,\"sizeType\":\"fill\",\"fileFormat\":\"png\"},"
                + "{\"name\":\"Back\",\"type\":\"Photo\",\"colorFormat\":\"monochrome\",\"width\":20,\"sizeType\":\"fitWidth\",\"fileFormat\":\"tiff\"},"
                + "{\"name\":\"Side\",\"type\":\"Photo\",\"width\":16,\"height\":12,\"sizeType\":\"stretch\",\"compression\":50}]");
        NFXDocument document = document(template, "Site visit");
        // as NFRequestBackground.processSubmit hands them to the submit web view
        ObjectNode templateNode = NaturalFormsApplication.objectMapper.createObjectNode().set("definition", template.getAttachmentsDefsJO());
        ArrayNode instances = templateNode.putArray("attachments");
        HashMap<String, Integer> ids = new HashMap<>();
        for (String name : new String[] {"Front", "Back", "Side"}) {
            NFXDocumentAttachment attachment = attach(document, name, name + ".jpg", 80, 40);
            instances.add(attachment.getInstanceData());
            // Maps instance id to attachment id; this map is handed to SubmitContext below.
            ids.put(attachment.getInstanceId(), attachment.getAttachmentId());
        }
        SubmitContext submit = new SubmitContext();
        submit.setAttachmentIdMap(ids);
        Context js = Context.enter();
        try {
            // Rhino is switched to its ES6 language level before the asset script is evaluated.
            js.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = js.initStandardObjects();
            // The script reaches the Java SubmitContext through the global name
            // submitContextInterface.
            ScriptableObject.putProperty(scope, "submitContextInterface", Context.javaToJS(submit, scope));
            try (Reader script = new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open("submitContext.js"))) {
                js.evaluateReader(scope, script, "submitContext.js", 1, null);
            }
            // The template node is turned into JSON text through toString, so the script receives
            // a one-element array literal.
            js.evaluateString(scope, "modifyAttachments('prepareAttachment', [" + templateNode + "])", "submit", 1, null);
        } finally {
            // Paired with Context.enter(); it releases this thread's Rhino context even when
            // evaluation throws.
            Context.exit();
        }

        String folder = FileUtil.getSecureImagesPath() + template.getTemplateId() + "/" + document.getDocumentId() + "/";
        File back = new File(folder + "BackSubmit.tiff"), front = new File(folder + "FrontSubmit.png"), side = new File(folder + "SideSubmit.jpg");
        // The changes finish after the script returns, so the test polls for up to 1000 × 10 ms
        // until all three files exist and no ImageService session is still open.
        for (int i = 0; i < 1000 && !(front.exists() && back.exists() && side.exists() && !ImageService.getSessionOpen()); i++) Thread.sleep(10);
        BufferedImage gray = ImageIO.read(front), mono = ImageIO.read(back), stretched = ImageIO.read(side);
        assertEquals("30x30", gray.getWidth() + "x" + gray.getHeight());
        int rgb = gray.getRGB(3, 15);
        // Fill scales 80x40 to 60x30 and keeps the centre columns 15 to 44. So x=3 maps to
        // original column 24, on the red side, and gray means red equals blue.
        assertTrue((rgb >> 16 & 255) == (rgb & 255) && (rgb & 255) < 200); // the red side, now gray
        // Width 20 gives scale 0.25, so 80x40 becomes 20x10.
        assertEquals("20x10", mono.getWidth() + "x" + mono.getHeight());
        for (int x = 0; x < 20; x++) assertTrue(Set.of(0, 0xffffff).contains(mono.getRGB(x, 5) & 0xffffff)); // still two colours
        // Stretch ignores the aspect ratio and gives exactly 16x12.
        assertEquals("16x12", stretched.getWidth() + "x" + stretched.getHeight());
        // The Front attachment's stored instance data still records fileFormat png after the
        // submit changes.
        assertEquals("png", NFXDocumentAttachment.queryForId(ids.get(instances.get(0).get("instanceId").textValue())).getInstanceData().get("fileFormat").textValue());
    }
}
