/*
 * Script console whose println writes each line to the Android log at info level; clear and hide
 * do nothing.
 */
package com.solvalio.notes.javascript;

import android.util.Log;

import org.mozilla.javascript.ScriptableObject;

public class Console extends ScriptableObject {

	@Override
	public String getClassName() {
		return "Console";
	}

	public void jsConstructor() {
	}

	public void jsFunction_println(String s) {
		Log.i("JS_CONSOLE", s);
	}

	public void clear() {
	}

	public void hide() {
	}

}
