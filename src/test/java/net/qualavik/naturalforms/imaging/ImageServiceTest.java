/*
 * Exercises the ImageService session methods on the native ImageProcessing library, loaded first
 * through ImageService.preload. photo() draws test pictures whose colours a check can locate after
 * a resize or rotation, and process() runs one job in a session: open, load, change, save, close.
 * The tests cover the resize modes, colour conversion, output format and JPEG quality, rotation,
 * and the false returns for bad input. ImageJobsTest reuses load(), photo() and reddish().
 */
package net.qualavik.naturalforms.imaging;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ImageService on libImageProcessing.so, loaded the app's way (preload through ReLinker). */
@RunWith(RobolectricTestRunner.class)
public class ImageServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void preload() throws Exception {
        load();
    }

    /** Loads the library as MainActivity does and waits for ReLinker's thread. */
    public static void load() throws Exception {
        // Preload starts loading on another thread, so the private static "loaded" flag is polled
        // by reflection for up to 500 × 10 ms.
        ImageService.preload(RuntimeEnvironment.getApplication());
        Field loaded = ImageService.class.getDeclaredField("loaded"); // set by ReLinker's thread
        loaded.setAccessible(true);
        for (int i = 0; i < 500 && !loaded.getBoolean(null); i++) Thread.sleep(10);
        assertTrue("ReLinker loaded ImageProcessing", loaded.getBoolean(null));
    }

    /** A w x h photo: red left half, blue right half, brightening downwards. */
    private File photo(String name, int w, int h) throws Exception {
        return photo(tmp.newFile(name), w, h);
    }

    public static File photo(File f, int w, int h) throws Exception {
        String name = f.getName();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Brightness grows with the row: for h=20, row 10 gives v=127, so the red half
                // there is (255,63,63). Near the bottom, v/2 reaches 121, which reddish() rejects.
                int v = 255 * y / h;
                img.setRGB(x, y, x < w / 2 ? new Color(255, v / 2, v / 2).getRGB() : new Color(v / 2, v / 2, 255).getRGB());
            }
        // The extension picks the ImageIO writer; write returns false when there is no writer for
        // it, and the assert then fails.
        assertTrue(ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), f));
        return f;
    }

    /**
     * One step run inside an open session; the step's boolean result is asserted true.
     */
    private interface Job { boolean run(ImageService s); }

    /** Loads the photo, runs the job, saves to out and answers what was written. */
    private BufferedImage process(File in, String out, Job job) throws Exception {
        ImageService s = ImageService.openSession();
        try {
            // A new session has a positive id.
            assertTrue(s.getSessionId() > 0);
            assertTrue(s.loadImageFile(in.getPath()));
            assertTrue(job.run(s));
            assertTrue(s.saveImageFile(new File(tmp.getRoot(), out).getPath()));
        } finally {
            // Closing happens in finally, so a failed step does not leave the session open.
            s.close();
        }
        // After close() the id is 0 and no session reports open.
        assertEquals(0, s.getSessionId());
        assertFalse(ImageService.getSessionOpen());
        return ImageIO.read(new File(tmp.getRoot(), out));
    }

    private static void assertSize(int w, int h, BufferedImage img) {
        assertEquals(w + "x" + h, img.getWidth() + "x" + img.getHeight());
    }

    /**
     * Strong red with little blue, which holds only on the red half's upper rows, where v/2 stays
     * under 100.
     */
    static boolean reddish(int rgb) { return (rgb >> 16 & 255) > 200 && (rgb & 255) < 100; }

    @Test public void sizesAfterFitFillFitWidthAndStretch() throws Exception {
        File in = photo("in.png", 40, 20);
        // Fit keeps the aspect ratio: min(10/40, 10/20) = 0.25, giving 10x5.
        assertSize(10, 5, process(in, "fit.png", s -> s.fitImage(10, 10)));
        // Fit also enlarges: min(100/40, 30/20) = 1.5, giving 60x30.
        assertSize(60, 30, process(in, "fitUp.png", s -> s.fitImage(100, 30)));
        assertSize(20, 10, process(in, "fitWidth.png", s -> s.fitWidthImage(20)));
        // A height of 0 fits by width alone: 20/40 gives 20x10.
        assertSize(20, 10, process(in, "fitNoHeight.png", s -> s.fitImage(20, 0)));
        // Resize ignores the aspect ratio.
        assertSize(7, 30, process(in, "stretch.png", s -> s.resizeImage(7, 30)));
        BufferedImage fill = process(in, "fill.png", s -> s.fillImage(10, 10));
        assertSize(10, 10, fill); // covers 10x10 (20x10) and keeps the centre: red left, blue right
        // The 20x10 cover keeps columns 5 to 14, so x=1 maps to original column 12 (red) and x=8
        // to column 26 (blue).
        assertTrue(reddish(fill.getRGB(1, 5)));
        assertFalse(reddish(fill.getRGB(8, 5)));
        // The cover scale is max(30/40, 8/20) = 0.75, giving 30x15, which is cropped to 30x8.
        assertSize(30, 8, process(in, "fillWide.png", s -> s.fillImage(30, 8)));
    }

    @Test public void grayscaleAndMonochrome() throws Exception {
        File in = photo("in.jpg", 32, 32);
        BufferedImage gray = process(in, "gray.png", ImageService::convertToGrayscale);
        BufferedImage mono = process(in, "mono.png", ImageService::convertToMonochrome);
        boolean black = false, white = false;
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) {
                // The mask drops alpha, so only the colour channels are compared.
                int g = gray.getRGB(x, y), m = mono.getRGB(x, y) & 0xffffff;
                assertTrue((g >> 16 & 255) == (g & 255) && (g >> 8 & 255) == (g & 255));
                assertTrue(m == 0 || m == 0xffffff);
                black |= m == 0;
                white |= m != 0;
            }
        // Monochrome must have kept both colours rather than turning the picture one flat colour.
        assertTrue(black && white);
    }

    private byte[] head(String name) throws Exception {
        // The first four bytes; copyOf pads with zeros if the file is shorter.
        return Arrays.copyOf(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), 4);
    }

    @Test public void writesTheChosenFormatWhateverTheName() throws Exception {
        File in = photo("in.png", 24, 16);
        assertSize(24, 16, process(in, "out.png", s -> s.setFormatToJPEG(0.9f)));
        // The file starts with the JPEG start-of-image marker and an APP0 marker, despite its .png
        // name.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0}, head("out.png"));
        process(in, "out.jpg", ImageService::setFormatToPNG);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head("out.jpg"));
        assertSize(24, 16, process(in, "out.tiff", ImageService::setFormatToTiff));
        byte[] tiff = head("out.tiff");
        // A TIFF header may be written in either byte order.
        assertTrue(Arrays.equals(tiff, new byte[] {'I', 'I', 42, 0}) || Arrays.equals(tiff, new byte[] {'M', 'M', 0, 42}));
        process(in, "byName.jpg", s -> true); // no format chosen: the extension decides
        assertEquals((byte) 0xd8, head("byName.jpg")[1]);
    }

    @Test public void jpegQualityAsFractionOrPercent() throws Exception {
        File in = photo("in.png", 64, 64);
        process(in, "q90.jpg", s -> s.setFormatToJPEG(0.9f));
        process(in, "q90pct.jpg", s -> s.setFormatToJPEG(90)); // ImageUtil/SubmitContext pass 90
        process(in, "q10.jpg", s -> s.setFormatToJPEG(0.1f));
        byte[] q90 = Files.readAllBytes(new File(tmp.getRoot(), "q90.jpg").toPath());
        // Identical bytes show that 90 is read as a percentage, the same as 0.9.
        assertArrayEquals(q90, Files.readAllBytes(new File(tmp.getRoot(), "q90pct.jpg").toPath()));
        // Lower quality must give a smaller file.
        assertTrue(new File(tmp.getRoot(), "q10.jpg").length() < q90.length);
    }

    @Test public void rotatesClockwise() throws Exception {
        File in = photo("in.png", 40, 20);
        BufferedImage r = process(in, "r90.png", s -> s.rotateImage(90));
        assertSize(20, 40, r);
        // A clockwise turn puts original column x at row x, so (10,2) comes from original (2,9),
        // which is red.
        assertTrue(reddish(r.getRGB(10, 2)));  // the red left half is now on top
        assertFalse(reddish(r.getRGB(10, 37)));
        // A half turn keeps the size.
        assertSize(40, 20, process(in, "r180.png", s -> s.rotateImage(180)));
    }

    @Test public void unreadableFilesGiveFalse() throws Exception {
        File text = tmp.newFile("notes.jpg");
        Files.write(text.toPath(), "not a photo".getBytes());
        ImageService s = ImageService.openSession();
        try {
            // Both a missing file and a file that isn't a picture fail to load.
            assertFalse(s.loadImageFile(new File(tmp.getRoot(), "missing.jpg").getPath()));
            assertFalse(s.loadImageFile(text.getPath()));
            // With nothing loaded, every later step returns false.
            assertFalse(s.fitImage(10, 10));
            assertFalse(s.setFormatToPNG());
            assertFalse(s.saveImageFile(new File(tmp.getRoot(), "out.png").getPath()));
            // The same session still works once a real picture loads.
            assertTrue(s.loadImageFile(photo("in.png", 8, 8).getPath()));
            // A zero target size is refused.
            assertFalse(s.fitImage(0, 0));
            // Saving into a folder that doesn't exist fails.
            assertFalse(s.saveImageFile(new File(tmp.getRoot(), "no/such/dir/out.png").getPath()));
        } finally {
            s.close();
        }
    }
}
