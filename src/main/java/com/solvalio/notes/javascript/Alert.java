/*
 * Shows an alert for a script on the UI thread while the calling thread blocks until a button
 * press sets the return code. getInput clears the done flag, posts buildDialog to the activity's
 * UI thread, then waits on this object's monitor. Each button listener calls setRetValue, which
 * stores the code and notifies the waiting thread. buildDialog also calls it directly when popups
 * are disabled. Arguments arrive either positionally or as one options object, which
 * argsFromOptions flattens into the same order.
 */
package com.solvalio.notes.javascript;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;
import com.solvalio.notes.settings.JavaScriptSettings;

import java.util.Vector;

import org.mozilla.javascript.NativeObject;

public class Alert {

	/**
	 * Button code handed back to the script: 1 for OK, 2 for Cancel, 3 for No and 4 for Yes, as
	 * set by the listeners below.
	 */
	private int result;

	/**
	 * Condition for the wait loop in getInput; only written while holding this object's monitor.
	 */
	private boolean done;

	/**
	 * Returns null when popups are disabled, after setting the result to 1, so the waiting thread
	 * is released without any dialog being shown.
	 */
	private AlertDialog buildDialog(Object[] params) {
		AlertDialog.Builder builder = new AlertDialog.Builder(FieldEventDispatcher.getActivity());
		builder.setCancelable(false);

		// An options object replaces the positional arguments entirely, so later index checks read
		// cMsg, nIcon and nType from it.
		if (params.length > 0 && (params[0] instanceof NativeObject)) {
			NativeObject nobj = (NativeObject) params[0];
			params = argsFromOptions(nobj);
		}

		// cMsg
		String message = "";
		if (params.length > 0 && params[0] != null)
			message = params[0].toString();

		builder.setMessage(message);

		// Button types
		int type = 0;
		if (params.length > 2 && params[2] != null) {
			try {
				// Parsing through Double accepts both "2" and 2.0 as type 2; unparsable text
				// leaves type 0, which gives a plain OK alert.
				type = Double.valueOf(params[2].toString()).intValue();
			} catch (NumberFormatException e) {
			}
		}

		if (!JavaScriptSettings.isAllowPopups()) {
			if (type != 0) {
				Log.e("JSException", "'type' parameter " + type + " is not supported in App.alert.");
				setRetValue(1);
				return null;
			}

			Log.e("Alert", message);
			setRetValue(1);
			return null;
		}

		DialogInterface.OnClickListener listener;
		String label;

		// Type 0 gives OK; 1 gives OK and Cancel; 2 gives Yes and No; 3 gives Yes, No and Cancel.
		if (type == 2 || type == 3) {
			label = FieldEventDispatcher.getActivity().getString(android.R.string.yes);
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setRetValue(4);
				}
			};
		} else {
			label = FieldEventDispatcher.getActivity().getString(android.R.string.ok);
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setRetValue(1);
				}
			};
		}
		builder.setPositiveButton(label, listener);

		if (type == 2 || type == 3) {
			builder.setNegativeButton(FieldEventDispatcher.getActivity().getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setRetValue(3);
						}
					});
		}

		if (type == 1 || type == 3) {
			builder.setNeutralButton(FieldEventDispatcher.getActivity().getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setRetValue(2);
						}
					});
		}

		return builder.create();
	}

	/**
	 * Pads missing cMsg, nIcon and nType with null so nType always lands at index 2, where
	 * buildDialog reads it. cTitle is appended only when present.
	 */
	private static Object[] argsFromOptions(NativeObject nobj) {
		Vector<Object> args = new Vector<Object>();

		if (nobj.get("cMsg") != null)
			args.add(nobj.get("cMsg"));
		else
			args.add(null);

		if (nobj.get("nIcon") != null)
			args.add(nobj.get("nIcon"));
		else
			args.add(null);

		if (nobj.get("nType") != null)
			args.add(nobj.get("nType"));
		else
			args.add(null);

		if (nobj.get("cTitle") != null)
			args.add(nobj.get("cTitle"));

		return args.toArray();
	}

	/**
	 * With popups enabled, this must not run on the UI thread: it would block the very thread that
	 * delivers the button click.
	 */
	public int getInput(final Object[] params) {
		synchronized (this) {
			done = false;
		}
		FieldEventDispatcher.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = buildDialog(params);
				if (dialog != null) {
					dialog.show();
				}
			}
		});

		try {
			synchronized (this) {
				// Looping on done, rather than waiting once, absorbs spurious wakeups.
				while (!done) {
					wait();
				}
			}
		} catch (InterruptedException ex) {
			// If interrupted, the method returns whatever result holds, which is 0 if no button
			// was pressed.
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * result is written before done is set under the monitor, so the waiter sees the code once it
	 * wakes.
	 */
	public void setRetValue(int v) {
		result = v;

		synchronized (this) {
			done = true;
			notify();
		}
	}
}
