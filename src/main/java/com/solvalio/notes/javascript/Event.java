/*
 * Script event object holding the state of one form event, filled once from a Hashtable keyed by
 * the string constants. Scripts can read every property but can write back only change, rc,
 * selStart, selEnd and value. After the script runs, the caller reads the results through the same
 * getters. toString dumps every property on its own line.
 */
package com.solvalio.notes.javascript;

import java.util.Hashtable;

import org.mozilla.javascript.ScriptableObject;

public class Event extends ScriptableObject {
	public static final String CHANGE = "change";
	public static final String CHANGE_EX = "changeEx";
	public static final String COMMIT_KEY = "commitKey";
	public static final String KEY_DOWN = "keyDown";
	public static final String MODIFIER = "modifier";
	public static final String NAME = "name";
	public static final String RC = "rc";
	public static final String SEL_END = "selEnd";
	public static final String SEL_START = "selStart";
	public static final String SHIFT = "shift";
	public static final String SILENCE_ERRORS = "silenceErrors";
	public static final String SOURCE = "source";
	public static final String TARGET = "target";
	public static final String TARGET_NAME = "targetName";
	public static final String TYPE = "type";
	public static final String VALUE = "value";
	public static final String WILL_COMMIT = "willCommit";

	private String change;
	private Object changeEx;
	private Integer commitKey;
	private Boolean keyDown;
	private Boolean modifier;
	private String name;
	/**
	 * Defaults to true, so the event is accepted unless the table or a script supplies false.
	 */
	private Boolean rc = true;
	private Integer selEnd;
	private Integer selStart;
	private Boolean shift;
	/**
	 * Defaults to false unless the table supplies a value.
	 */
	private Boolean silenceErrors = false;
	private Object source;
	private Object target;
	private String targetName;
	private String type;
	private Object value;
	private Boolean willCommit;

	@Override
	public String getClassName() {
		return "Event";
	}

	/**
	 * Each value must have the type cast here, or a ClassCastException is thrown. A Hashtable
	 * cannot hold null values, so an absent key is the only way to leave a property unset. Absent
	 * keys leave fields null, except rc and silenceErrors, which keep their defaults because they
	 * are assigned only when present.
	 */
	public void jsConstructor(Object obj) {
		Hashtable<?, ?> data = (Hashtable<?, ?>) obj;

		change = (String) data.get(CHANGE);
		// changeEx, source, target and value are stored untyped, exactly as given, and returned
		// unchanged by their getters.
		changeEx = data.get(CHANGE_EX);
		commitKey = (Integer) data.get(COMMIT_KEY);
		keyDown = (Boolean) data.get(KEY_DOWN);
		modifier = (Boolean) data.get(MODIFIER);
		name = (String) data.get(NAME);
		if (data.get(RC) != null)
			rc = (Boolean) data.get(RC);
		selEnd = (Integer) data.get(SEL_END);
		selStart = (Integer) data.get(SEL_START);
		shift = (Boolean) data.get(SHIFT);
		if (data.get(SILENCE_ERRORS) != null)
			silenceErrors = (Boolean) data.get(SILENCE_ERRORS);
		source = data.get(SOURCE);
		target = data.get(TARGET);
		targetName = (String) data.get(TARGET_NAME);
		type = (String) data.get(TYPE);
		value = data.get(VALUE);
		willCommit = (Boolean) data.get(WILL_COMMIT);
	}

	public String jsGet_change() {
		return change;
	}

	public Object jsGet_changeEx() {
		return changeEx;
	}

	public Integer jsGet_commitKey() {
		return commitKey;
	}

	public Boolean jsGet_keyDown() {
		return keyDown;
	}

	public Boolean jsGet_modifier() {
		return modifier;
	}

	public String jsGet_name() {
		return name;
	}

	public Boolean jsGet_rc() {
		return rc;
	}

	public Integer jsGet_selEnd() {
		return selEnd;
	}

	public Integer jsGet_selStart() {
		return selStart;
	}

	public Boolean jsGet_shift() {
		return shift;
	}

	public Boolean jsGet_silenceErrors() {
		return silenceErrors;
	}

	public Object jsGet_source() {
		return source;
	}

	public Object jsGet_target() {
		return target;
	}

	public String jsGet_targetName() {
		return targetName;
	}

	public String jsGet_type() {
		return type;
	}

	public Object jsGet_value() {
		return value;
	}

	public Boolean jsGet_willCommit() {
		return willCommit;
	}

	/**
	 * A script's replacement for the pending change text, read back by the caller through
	 * jsGet_change.
	 */
	public void jsSet_change(String newValue) {
		change = newValue;
	}

	/**
	 * Whatever a script assigns here, including null, is what jsGet_rc later returns to the
	 * caller.
	 */
	public void jsSet_rc(Boolean newValue) {
		rc = newValue;
	}

	/**
	 * selStart and selEnd can be set independently; no check ensures that start stays at or below
	 * end.
	 */
	public void jsSet_selEnd(Integer newValue) {
		selEnd = newValue;
	}

	public void jsSet_selStart(Integer newValue) {
		selStart = newValue;
	}

	/**
	 * Accepts any value, replacing the one from the table; the caller reads it back through
	 * jsGet_value.
	 */
	public void jsSet_value(Object newValue) {
		value = newValue;
	}

	@Override
	public String toString() {
		// Unset properties print as "null". The final line has no trailing newline.
		StringBuffer buf = new StringBuffer();
		buf.append(CHANGE + ": ").append(change).append("\n");
		buf.append(CHANGE_EX + ": ").append(changeEx).append("\n");
		buf.append(COMMIT_KEY + ": ").append(commitKey).append("\n");
		buf.append(KEY_DOWN + ": ").append(keyDown).append("\n");
		buf.append(MODIFIER + ": ").append(modifier).append("\n");
		buf.append(NAME + ": ").append(name).append("\n");
		buf.append(RC + ": ").append(rc).append("\n");
		buf.append(SEL_END + ": ").append(selEnd).append("\n");
		buf.append(SEL_START + ": ").append(selStart).append("\n");
		buf.append(SHIFT + ": ").append(shift).append("\n");
		buf.append(SILENCE_ERRORS + ": ").append(silenceErrors).append("\n");
		buf.append(SOURCE + ": ").append(source).append("\n");
		buf.append(TARGET + ": ").append(target).append("\n");
		buf.append(TARGET_NAME + ": ").append(targetName).append("\n");
		buf.append(TYPE + ": ").append(type).append("\n");
		buf.append(VALUE + ": ").append(value).append("\n");
		buf.append(WILL_COMMIT + ": ").append(willCommit);

		return buf.toString();
	}
}
