/*
 * Empty script object called Global, with a no-argument constructor and no properties.
 */
package com.solvalio.notes.javascript;

import org.mozilla.javascript.ScriptableObject;

public class Global extends ScriptableObject {

	@Override
	public String getClassName() {
		return "Global";
	}

	public void jsConstructor() {
	}

}
