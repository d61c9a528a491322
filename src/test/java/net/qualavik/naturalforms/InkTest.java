/*
 * Tests the annotation screen's ink pad by dispatching synthetic touch sequences through drag(),
 * which FormTest also uses for its signature pad. The first test writes a blank page image, loads
 * the page layout and opens AnnotationActivity through annotate(). It then draws a stroke and runs
 * undo, redo, erase and a second draw. Finally it presses home, which stores the strokes, and
 * reopens the screen to check they are loaded again. The second test stores a stroke directly and
 * checks the width it gets in a serialised SubmitRequest.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zensatro.aileronim.AileronIM;
import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.VOStroke;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.nfRequest.nfSubmit.model.requests.SubmitRequest;
import net.qualavik.naturalforms.ui.AnnotationActivity;
import net.qualavik.naturalforms.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Ink: a graphics annotation drawn with touch events is stored as strokes and comes back; undo, redo, erase. */
public class InkTest extends AppTest {

    /**
     * Every event shares one down time and is stamped 20 ms after the one before. The first point
     * is DOWN, the last is UP and the rest are MOVE. A single point sends only DOWN; two points
     * send DOWN then UP. Each event is recycled once dispatched.
     */
    static void drag(View view, float[][] points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A frame drawn on screen: in erase mode the stroke views draw clipped by the eraser. */
    private static void render(AnnotationActivity activity) {
        // createBitmap throws on a zero width or height, so this works only once the decor view
        // has been laid out, which setup() does.
        View root = activity.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Six points from (20, 60) to (220, 110). The line crosses x = 100 at y = 80, inside the
     * vertical eraser drag from y 20 to 140.
     */
    private static final float[][] LINE = {{20, 60}, {60, 70}, {100, 80}, {140, 90}, {180, 100}, {220, 110}};

    /**
     * Extras give a 200 × 100 area on page 0 of the document, storing under the field Sketch. The
     * looper is drained so loading finishes before the activity is returned.
     */
    private AnnotationActivity annotate(NFXDocument document) {
        Intent intent = new Intent().putExtra("width", 200).putExtra("height", 100)
                .putExtra("documentId", (int) document.getDocumentId()).putExtra("pageId", 0).putExtra("fieldName", "Sketch");
        AnnotationActivity activity = Robolectric.buildActivity(AnnotationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void graphicsStrokesAreStoredAndComeBack() throws Exception {
        NFXTemplate template = template("Sketches");
        NFXDocument document = document(template, "Drawing");
        // Writes a blank 1224 × 1584 PNG as the template's page 0, where the annotation screen
        // looks for the page image.
        File page = new File(FileUtil.getFormImageFolderPath() + template.getTemplateId() + "/0.png");
        page.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(page)) {
            Bitmap.createBitmap(1224, 1584, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NFXTemplate.loadPageLayout(template.getTemplateId());

        AnnotationActivity activity = annotate(document);
        AileronIM ink = activity.findViewById(R.id.aileronim);
        View pad = activity.findViewById(R.id.inkCaptureView);
        View undo = activity.findViewById(R.id.undoButton);
        assertFalse(undo.isEnabled());

        drag(pad, LINE);
        assertEquals(1, ink.getStrokes().size());
        // More than the DOWN and UP points are kept, so MOVE points are recorded as well.
        assertTrue(ink.getStrokes().get(0).getPoints().size() > 2);
        undo.performClick();
        assertEquals(0, ink.getStrokes().size());
        activity.findViewById(R.id.redoButton).performClick();
        assertEquals(1, ink.getStrokes().size());

        activity.findViewById(R.id.eraseButton).performClick();
        // The erase button is clicked and a frame is drawn before the eraser drag.
        render(activity);
        int before = ink.getStrokes().get(0).getPoints().size();
        drag(pad, new float[][]{{100, 20}, {100, 60}, {100, 80}, {100, 100}, {100, 140}});
        List<VOStroke> erased = ink.getStrokes();
        // The stroke's point count must change. If the stroke is gone entirely, 0 is used, so
        // removal also passes.
        assertNotEquals("the eraser cut the stroke", before, erased.isEmpty() ? 0 : erased.get(0).getPoints().size());
        activity.findViewById(R.id.drawButton).performClick();
        drag(pad, LINE);
        // The count after erasing and drawing again is read back, not fixed, because the erase may
        // split or remove strokes.
        int drawn = ink.getStrokes().size();

        activity.findViewById(R.id.homeButton).performClick();
        assertTrue(activity.isFinishing());
        // A result code of 1 equals Activity.RESULT_FIRST_USER.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(drawn, NFXValue.getValueStrokesList(document.getDocumentId(), "Sketch").size());

        // A new activity on the same document and field must load the stored strokes back.
        AileronIM reopened = annotate(document).findViewById(R.id.aileronim);
        assertEquals(drawn, reopened.getStrokes().size());
    }

    @Test
    public void aGraphicsStrokeGoesToTheServerWithItsWidth() throws Exception {
        NFXDocument document = document(template("Sketches"), "Yard plan");
        // One two-point stroke of width 12, in opaque black, stored under Sketch.
        NFXValue.storeValueStrokes(document.getDocumentId(), List.of(new VOStroke(List.of(new VOPoint(0, 0, 1), new VOPoint(50, 20, 1)),
                12, 0xFF000000)), "Sketch");
        String sent = NaturalFormsApplication.objectMapper.writeValueAsString(new SubmitRequest(null, List.of(document.getDocumentId())));
        // The width is checked in the JSON text, where it appears as the float 9.0.
        assertTrue(sent, sent.contains("\"width\":9.0")); // 12 maps to 9, as an annotation's does
    }
}
