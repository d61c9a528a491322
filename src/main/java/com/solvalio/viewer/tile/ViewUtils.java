package com.solvalio.viewer.tile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.solvalio.android.logging.ErrorLogger;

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

	/** Where the icons lie on the class path: one PNG a name, drawn for a medium-density screen. */
	private static final String ICON_FOLDER = "/com/solvalio/viewer/icons/";

	private ViewUtils() {
	}

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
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
