/*
 * Turns pen strokes into Base64 PNG text, and decodes, crops, scales and rotates bitmaps or
 * converts image files to JPEG. File edits go through ImageService sessions: a session is opened,
 * loads a file, transforms and saves it, then is closed; when no session opens, the resize and fit
 * methods fall back to BitmapFactory decoding and Bitmap scaling. Resizing and fitting share one
 * temporary file under FileUtil's temp image folder, whose path is fixed when the class loads, so
 * FileUtil must be usable by then.
 */
package net.qualavik.naturalforms.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.media.ExifInterface;
import android.util.Base64;

import com.zensatro.msat.common.VOStroke;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.imaging.ImageService;
import net.qualavik.naturalforms.service.StrokeRenderer;

public class ImageUtil {

    /**
     * Draws the strokes on an ARGB_4444 bitmap, which keeps transparency at 16 bits per pixel,
     * sized maxWidth and maxHeight times deviceScale; e.g. 300 x 200 at 1.5 gives 450 x 300 after
     * the int cast. The renderer gets the unscaled size plus the scale. Any exception, such as one
     * from a zero size, is swallowed and yields null.
     */
    public static String convertStrokesToPng(List<VOStroke> voStrokes, int maxWidth, int maxHeight, float deviceScale) {
        String base64Image = null;
        int scaledWidth = (int) (maxWidth * deviceScale);
        int scaledHeight = (int) (maxHeight * deviceScale);
        try {
            // Create a Bitmap
            Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_4444);
            if (bitmap != null) {
                // Save how the surface is draw in the bitmap
                Canvas canvas = new Canvas(bitmap);

                StrokeRenderer.renderStrokes(canvas, voStrokes, (float) maxWidth, (float) maxHeight, deviceScale);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality of 100 has no effect; the bitmap is recycled
                // right away because only the encoded bytes are kept.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bitmap.recycle();

                base64Image = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            }

        } catch (Exception e) {
        }
        return base64Image;
    }

    /**
     * Like convertStrokesToPng, but the sizes are scaled in place and the renderer gets only the
     * scaled size. The compound multiply truncates: a width of 101 at 1.5 gives 151.5, stored as
     * 151. Errors are printed and yield null.
     */
    public static String convertSignatureStrokesToPng(List<VOStroke> voStrokes, int maxWidth, int maxHeight, float deviceScale) {
        String base64Image = null;
        maxWidth *= deviceScale;
        maxHeight *= deviceScale;
        try {
            // Create a Bitmap
            Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_4444);
            if (bitmap != null) {
                // Save how the surface is draw in the bitmap
                Canvas canvas = new Canvas(bitmap);

                StrokeRenderer.renderSignature(canvas, voStrokes, maxWidth, maxHeight);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bitmap.recycle();

                base64Image = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64Image;
    }

    /**
     * Encodes as lossless PNG and leaves the bitmap alive; the caller still owns it.
     */
    public static String encodeImageToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Crops a region given in displayed coordinates from the full-size file without decoding the
     * rest. The factors map display pixels to file pixels: a 2000-pixel-wide file shown 500 wide
     * gives 4, so x 10 and width 100 become a region from 40 to 440. Returns null on any failure.
     */
    public static Bitmap DecodeBitmapRegion(String path, float currentWidth, float currentHeight, int x, int y, int width, int height) {
        Bitmap bitmap = null;
        try {
            BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(path, false);

            float widthFactor = brd.getWidth() / currentWidth;
            float heightFactor = brd.getHeight() / currentHeight;

            // Scale the region to the decoder's image size
            int startX = (int) (x * widthFactor);
            int startY = (int) (y * heightFactor);

            int regionWidth = (int) (width * widthFactor);
            int regionHeight = (int) (height * heightFactor);

            Rect selection = new Rect(startX, startY, startX + regionWidth, startY + regionHeight);
            BitmapFactory.Options options = new BitmapFactory.Options();

            bitmap = brd.decodeRegion(selection, options);
            // The decoder holds native memory, so it is released as soon as the region is decoded.
            brd.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns a drawable of the given size filled with one opaque colour; a zero or negative size
     * makes createBitmap throw.
     */
    public static BitmapDrawable getDrawableBackground(int width, int height) {

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        // Fill the bitmap with the background colour
        Paint background = new Paint();
        background.setColor(Color.argb(255, 235, 234, 173));
        canvas.drawRect(0, 0, width, height, background);

        return new BitmapDrawable(NaturalFormsApplication.GetInstance().getResources(), bitmap);

    }

    /**
     * A file that cannot be decoded gives a drawable wrapping a null bitmap rather than null, so
     * callers always get an object back.
     */
    public static BitmapDrawable getBitmapDrawable(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap defaultImage = null;

        try {
            defaultImage = BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
        }

        return new BitmapDrawable(NaturalFormsApplication.GetInstance().getResources(), defaultImage);
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated; the size comes
     * back through the options and is returned as {width, height}.
     */
    public static int[] getBitmapSize(String path) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        int[] result = new int[2];

        BitmapFactory.decodeFile(path, bmOptions);

        result[0] = bmOptions.outWidth;
        result[1] = bmOptions.outHeight;

        System.gc();
        return result;
    }

    /**
     * Stretches to exactly the given size, ignoring aspect ratio, with filtering on, and recycles
     * the source, so callers must not use the original bitmap afterwards.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        bitmap.recycle();

        return resizedBitmap;
    }

    /**
     * Bakes the EXIF orientation into the pixels and rewrites the file in place. EXIF orientation
     * values 6, 3 and 8 call for turns of 90, 180 and 270 degrees; other values leave the file
     * untouched. After a rotation the tag is set to 1, meaning normal, so viewers do not turn the
     * image a second time.
     */
    public static void rotateBitmapImage(String path) {
        ImageService imageService = ImageService.openSession();
        // Without an image session the file is left unchanged.
        if (imageService == null) {
            return;
        }
        imageService.loadImageFile(path);

        try {

            ExifInterface exif = new ExifInterface(path);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            boolean rotationOccurred = false;

            switch (orientation) {
                case "6":
                    rotationOccurred = imageService.rotateImage(90.0);
                    break;
                case "3":
                    rotationOccurred = imageService.rotateImage(180.0);
                    break;
                case "8":
                    rotationOccurred = imageService.rotateImage(270.0);
                    break;
                default:
                    break;

            }
            if (rotationOccurred) {
                imageService.saveImageFile(path);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
                exif.saveAttributes();
            }

        } catch (IOException e) {
        }

        imageService.close();
    }

    /**
     * Both paths are resolved once, when the class first loads, which creates the folders through
     * FileUtil and needs the application instance. tempPhotoPath is one shared file for every
     * resize and fit.
     */
    private static final String imagesFolder = FileUtil.getSecureImagesPath();
    private static final String tempPhotoPath = FileUtil.getTempImagesPath() + "/tempResize.jpg";

    /**
     * Returns the image scaled to width x height. With a session, the file is resized on disk into
     * the shared temp file, decoded, and the temp file deleted; without one, the whole image is
     * decoded and then scaled in memory.
     */
    public static Bitmap getResizedBitmap(String path, int width, int height) {
        Bitmap bmp;

        // The session opened here is closed inside resizeBitmap, not by this method.
        ImageService imageService = ImageService.openSession();
        if (imageService != null) {

            // A leftover temp file from an earlier call is removed first, so a failed save cannot
            // lead to decoding stale output.
            File tempResize = new File(tempPhotoPath);
            if (tempResize.exists()) {
                tempResize.delete();
            }

            // Create images folder if necessary
            File imgFolder = new File(imagesFolder);
            if (!imgFolder.exists()) {
                imgFolder.mkdirs();
            }

            // Resize and decode into a bitmap
            ImageUtil.resizeBitmap(path, tempPhotoPath, width, height, imageService);
            bmp = BitmapFactory.decodeFile(tempPhotoPath);

            tempResize.delete();
        } else {
            Bitmap orig = ImageUtil.getBitmap(path);
            bmp = ImageUtil.getResizedBitmap(orig, width, height);
        }

        return bmp;
    }

    /**
     * Opens its own session when passed null; whichever session it uses, it closes at the end,
     * including one handed in by the caller.
     */
    private static void resizeBitmap(String path, String resizedPath, int targetWidth, int targetHeight, ImageService imageService) {
        // Open the image service if necessary
        if (imageService == null) {
            imageService = ImageService.openSession();
        }

        if (null != imageService) {
            // Load the image, resize it, and save the resized version.
            imageService.loadImageFile(path);

            imageService.resizeImage(targetWidth, targetHeight);
            imageService.saveImageFile(resizedPath);

            // All the image processing is finished, close the session.
            imageService.close();
        }
    }

    /**
     * Same flow as getResizedBitmap, but the session fits the image to the target instead of
     * resizing it; the fallback without a session still stretches to the exact size.
     */
    public static Bitmap getFittedBitmap(String path, int width, int height) {
        Bitmap bmp;

        ImageService imageService = ImageService.openSession();
        if (imageService != null) {

            File tempResize = new File(tempPhotoPath);
            if (tempResize.exists()) {
                tempResize.delete();
            }

            // Create images folder if necessary
            File imgFolder = new File(imagesFolder);
            if (!imgFolder.exists()) {
                imgFolder.mkdirs();
            }

            // Fit and decode into a bitmap
            ImageUtil.fitBitmap(path, tempPhotoPath, width, height, imageService);
            bmp = BitmapFactory.decodeFile(tempPhotoPath);

            tempResize.delete();
        } else {
            Bitmap orig = ImageUtil.getBitmap(path);
            bmp = ImageUtil.getResizedBitmap(orig, width, height);
        }

        return bmp;
    }

    private static void fitBitmap(String path, String resizedPath, int targetWidth, int targetHeight, ImageService imageService) {
        // Open the image service if necessary
        if (imageService == null) {
            imageService = ImageService.openSession();
        }

        if (null != imageService) {
            // Load the image, fit it, and save the fitted version.
            imageService.loadImageFile(path);

            imageService.fitImage(targetWidth, targetHeight);
            imageService.saveImageFile(resizedPath);

            // All the image processing is finished, close the session.
            imageService.close();
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Names ending in jpg or png, in any case, pass through unchanged; others are re-encoded as
     * JPEG at quality 90 next to the original with the extension swapped, so scan.tif becomes
     * scan.jpg and photo.jpeg becomes photo.jpg. Returns null if conversion is needed but no
     * session opens.
     */
    public static String getJpegFileName(String path) {
        if (!(path.toLowerCase().endsWith("jpg") || path.toLowerCase().endsWith("png"))) {
            ImageService imageService = ImageService.openSession();
            if (imageService != null) {
                int index = path.lastIndexOf(".");
                String exportFileName = path.substring(0, index) + ".jpg";
                File exportFile = new File(exportFileName);
                // An existing file with the target name is deleted first, so the converted image
                // replaces it.
                if (exportFile.exists()) {
                    exportFile.delete();
                }
                imageService.loadImageFile(path);
                imageService.setFormatToJPEG(90);
                imageService.saveImageFile(exportFileName);
                imageService.close();
                path = exportFileName;
            } else
                return null;
        }
        return path;
    }

}
