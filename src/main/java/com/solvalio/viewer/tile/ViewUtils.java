package com.solvalio.viewer.tile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.util.StringLookup;
import com.solvalio.viewer.QPDFViewerView;

import java.io.File;
import java.io.InputStream;

/**
 * Static helpers of the viewer's screens, which are built in code: sizes in dp, messages, the default folder
 * and the icons.
 */
public final class ViewUtils {
	/** Height of a form row's value, space below a row and the rows' side margins, in dp. */
	public static final int ROW_HEIGHT = 48;
	public static final int ROW_SPACE = 8;
	public static final int SIDE_MARGIN = 16;

	/** Size of the colour buttons of the annotation dialogs, in dp. */
	public static final int BUTTON_WIDTH = 48;
	public static final int BUTTON_HEIGHT = 32;
	public static final int COLOR_BUTTON_WIDTH_DP = 40;
	public static final int COLOR_BUTTON_HEIGHT_DP = 28;

	/** Where the icons lie on the class path: one PNG a name, drawn for a medium-density screen. */
	private static final String ICON_FOLDER = "/com/solvalio/viewer/icons/";

	private ViewUtils() {
	}

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isEmpty(String s) {
		return GeometryUtils.isBlank(s);
	}

	/** Whether the screen is large or extra large (room for a list beside the content). */
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void showError(Activity activity, Throwable e) {
		ErrorLogger.logError(e);
		showMessage(activity, e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/** Shows a message with an OK button; without a running activity it is only logged. */
	public static void showMessage(Activity activity, String message) {
		if (activity == null || activity.isFinishing()) {
			ErrorLogger.log(message);
			return;
		}
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showException(Activity activity, Throwable e) {
		showError(activity, e);
	}

	public static void showError(Activity activity, String message) {
		showMessage(activity, message);
	}

	/** An error met while drawing: only logged. */
	public static void handleException(Exception e) {
		ErrorLogger.logError(e);
	}

	/** Whether the document's permissions let the user fill its form fields. */
	public static boolean canEditFields(PDFDocument doc) {
		try {
			return doc == null || doc.getPermissions().isFillFormFieldsAllowed();
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the document's permissions let the user add and change annotations. */
	public static boolean canEditAnnotations(PDFDocument doc) {
		try {
			PDFPermissions p = doc == null ? null : doc.getPermissions();
			return p == null || p.ownerPasswordEntered() || (p.getPermFlag() & PDFPermissions.ANNOTATE) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static void showFieldsLockedMessage(Activity activity) {
		showMessage(activity, StringLookup.getString("fieldslocked"));
	}

	public static void showAnnotationsLockedMessage(Activity activity) {
		showMessage(activity, StringLookup.getString("annotationslocked"));
	}

	public static void showCannotEditMessage(Activity activity) {
		showMessage(activity, StringLookup.getString("annotationslocked"));
	}

	/**
	 * Turns a rectangle of the page's annotations' space into pixels of its page view at the
	 * viewer's zoom.
	 */
	public static void convertToViewRect(RectF rect, PDFPage page, QPDFViewerView viewer) {
		Matrix m = page.getAnnotationMatrix();
		float zoom = viewer.getDocumentController().getZoomScale();
		m.postScale(zoom, zoom);
		m.mapRect(rect);
	}

	/** As convertToViewRect, grown by padding pixels on each side (room for a finger). */
	public static void toScreenRect(RectF rect, PDFPage page, QPDFViewerView viewer, int padding) {
		convertToViewRect(rect, page, viewer);
		rect.inset(-padding, -padding);
	}

	public static Rect toRect(RectF rect) {
		Rect r = new Rect();
		rect.roundOut(r);
		return r;
	}

	/** The folder actions' absolute file paths are resolved in. */
	public static File getStorageDirectory() {
		return getDefaultDirectory();
	}

	/** Makes the view take the given fraction of the window's width. */
	public static void fitToWindow(View view, Window window, float fraction) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = Math.round(window.getContext().getResources().getDisplayMetrics().widthPixels * fraction);
		view.setLayoutParams(lp);
	}

	/** The folder the file dialogs open first: the device's shared storage. */
	public static File getDefaultDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * Loads the icon of the given name through the class's loader, scaled to the screen's density; null when
	 * there is none.
	 */
	public static Bitmap loadIcon(String name, Context context, Class<?> cls) {
		try (InputStream in = cls.getResourceAsStream(ICON_FOLDER + name + ".png")) {
			if (in == null) {
				ErrorLogger.log("No icon " + name);
				return null;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDensity = DisplayMetrics.DENSITY_MEDIUM;
			opts.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (Exception e) {
			ErrorLogger.logError(e);
			return null;
		}
	}
}
