package com.solvalio.viewer;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.TestPdfs;
import com.solvalio.notes.ExamplePdfs;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.viewer.tile.PageRenderer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** PDFs made for the viewer's tests, and a person's hand: touches, and waiting for the viewer to settle. */
public final class ViewerPdfs {
	private ViewerPdfs() {
	}

	private static String text(String s, int y) {
		return "BT /F1 24 Tf 40 " + y + " Td (" + s + ") Tj ET\n";
	}

	/**
	 * Three pages of 300 x 400 points with text ("hello" on pages 1 and 2); page 1 has a link
	 * (x 40 to 200, 60 to 100 from the top) to page 3.
	 */
	public static File threePages(File dir) throws IOException {
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		String res = "/Resources << /Font << /F1 9 0 R >> >>";
		return TestPdfs.write(dir, "three.pdf", TestPdfs.build("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 300 400] >>",
				"<< /Type /Page /Parent 2 0 R " + res + " /Contents 6 0 R /Annots [10 0 R] >>",
				"<< /Type /Page /Parent 2 0 R " + res + " /Contents 7 0 R >>",
				"<< /Type /Page /Parent 2 0 R " + res + " /Contents 8 0 R >>",
				TestPdfs.stream("", text("Hello World", 360) + text("Go to page three", 310)),
				TestPdfs.stream("", text("Second page", 360) + text("hello again", 200)),
				TestPdfs.stream("", text("Third page", 360)),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Type /Annot /Subtype /Link /Rect [40 300 200 340] /Border [0 0 0] /Dest [5 0 R /XYZ 0 400 0] >>"));
	}

	private static String widget(String rect, String entries) {
		return "<< /Type /Annot /Subtype /Widget /P 3 0 R /Rect [" + rect + "] /DA (/Helv 10 Tf 0 g) " + entries + " >>";
	}

	/**
	 * One page of 300 x 400 points with a form: qty (1) and price (2) text fields and total, read
	 * only, their product (a calculate script); a check box agree; a combo color (Red, Green, Blue);
	 * a signature field sign (x 10 to 110, 160 to 200 from the top).
	 */
	public static File form(File dir) throws IOException {
		String ap = "<< /N << /Yes 10 0 R /Off 11 0 R >> >>";
		return TestPdfs.write(dir, "form.pdf", TestPdfs.build("<< /Type /Catalog /Pages 2 0 R /AcroForm 4 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 400] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << >> /Contents 5 0 R /Annots [6 0 R 7 0 R 8 0 R 12 0 R 13 0 R 14 0 R] >>",
				"<< /Fields [6 0 R 7 0 R 8 0 R 12 0 R 13 0 R 14 0 R] /DA (/Helv 0 Tf 0 g) /DR << /Font << /Helv 9 0 R >> >> /CO [8 0 R] >>",
				TestPdfs.stream("", ""),
				widget("10 340 110 360", "/FT /Tx /T (qty) /V (1)"),
				widget("10 310 110 330", "/FT /Tx /T (price) /V (2)"),
				widget("10 280 110 300", "/FT /Tx /T (total) /Ff 1 /AA << /C " + ExamplePdfs.js("AFSimple_Calculate(\"PRD\", new Array(\"price\", \"qty\"));") + " >>"),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				TestPdfs.stream("/Type /XObject /Subtype /Form /BBox [0 0 15 15]", "0 0 1 rg 2 2 11 11 re f"),
				TestPdfs.stream("/Type /XObject /Subtype /Form /BBox [0 0 15 15]", ""),
				widget("150 340 165 355", "/FT /Btn /T (agree) /V /Off /AS /Off /AP " + ap),
				widget("150 310 250 330", "/FT /Ch /Ff 131072 /T (color) /Opt [(Red) (Green) (Blue)] /V (Green)"),
				widget("10 200 110 240", "/FT /Sig /T (sign)")));
	}

	/** Runs the main looper (and its delayed messages) until the condition holds and the page renderer is idle; fails after 10 s. */
	public static void settle(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (done.getAsBoolean() && !busy())
				return;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("the viewer did not settle");
	}

	private static PageRenderer renderer;

	public static void watch(PageRenderer r) {
		renderer = r;
	}

	private static boolean busy() {
		return renderer != null && renderer.isBusy();
	}

	private static MotionEvent event(long down, int action, float x, float y) {
		return MotionEvent.obtain(down, down + 20, action, x, y, 0);
	}

	/** A finger put down at x, y of the view, moved to x2, y2 in steps and lifted. */
	public static void drag(View view, float x, float y, float x2, float y2) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x, y));
		for (int i = 1; i <= 8; i++)
			view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 8, y + (y2 - y) * i / 8));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, x2, y2));
	}

	/** A tap at x, y of the view (the single tap is confirmed once the double tap time has passed). */
	public static void tap(View view, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x, y));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, x, y));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	private static MotionEvent twoFingers(long down, int action, float cx, float cy, float apart) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -apart : apart) / 2;
			coords[i].y = cy;
		}
		return MotionEvent.obtain(down, down + 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers on x, y of the view, moved from apart to apart2 pixels from each other (a pinch), then lifted. */
	public static void pinch(View view, float x, float y, float apart, float apart2) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - apart / 2, y, 0));
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, apart));
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, x, y, apart + (apart2 - apart) * i / 5));
		view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, apart2));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - apart2 / 2, y, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	/** A finger held on x, y of the view past the long press time, then lifted. */
	public static void longPress(View view, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	/** Two taps in quick succession at x, y of the view. */
	public static void doubleTap(View view, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		for (long at : new long[] { t, t + 100 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, x, y, 0));
		}
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	/** The example host activity of the README, on the given view. */
	public static <T extends View> T show(Activity activity, T view) {
		activity.setContentView(view);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		return view;
	}
}
