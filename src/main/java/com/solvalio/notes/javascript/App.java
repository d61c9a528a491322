/*
 * Script-facing App object. alert creates a fresh Alert for each call and returns its button code,
 * blocking the script until the user answers. beep plays a short notification tone.
 */
package com.solvalio.notes.javascript;

import android.media.AudioManager;
import android.media.ToneGenerator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class App extends ScriptableObject {

	/**
	 * Shared by all calls. Each beep releases the previous generator before creating a new one at
	 * volume 100, so at most one stays allocated.
	 */
	private static ToneGenerator toneG;

	@Override
	public final String getClassName() {
		return "App";
	}

	public void jsConstructor() {
	}

	public static Integer jsFunction_alert(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		return new Alert().getInput(args);
	}

	public static void jsFunction_beep(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		if (toneG != null) {
			toneG.release();
		}
		toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
	}

}
