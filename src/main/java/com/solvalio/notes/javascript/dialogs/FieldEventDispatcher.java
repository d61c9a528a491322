package com.solvalio.notes.javascript.dialogs;

import android.app.Activity;
import android.util.Log;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.javascript.App;
import com.solvalio.notes.javascript.Color;
import com.solvalio.notes.javascript.Console;
import com.solvalio.notes.javascript.Doc;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.Field;
import com.solvalio.notes.javascript.Global;
import com.solvalio.notes.javascript.QJavaScript;
import com.solvalio.notes.javascript.Util;
import com.solvalio.notes.settings.JavaScriptSettings;
import com.solvalio.viewer.tile.ViewUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class FieldEventDispatcher {

	private static Activity activity = null;

	private PDFDocument document;
	private Doc doc;
	private ScriptableObject scope;

	private static boolean useDynamicScope = false;

	public static final String EVENT_CALCULATE = "Calculate"; //$NON-NLS-1$
	public static final String EVENT_KEYSTROKE = "Keystroke"; //$NON-NLS-1$
	public static final String EVENT_FORMAT = "Format"; //$NON-NLS-1$
	public static final String EVENT_VALIDATE = "Validate"; //$NON-NLS-1$
	public static final String EVENT_OPEN = "Open"; //$NON-NLS-1$
	public static final String EVENT_MOUSE_DOWN = "MouseDown"; //$NON-NLS-1$
	public static final String EVENT_MOUSE_UP = "MouseUp"; //$NON-NLS-1$
	public static final String EVENT_BLUR = "Blur"; //$NON-NLS-1$
	public static final String EVENT_FOCUS = "Focus"; //$NON-NLS-1$
	public static final String EVENT_MOUSE_EXIT = "MouseExit"; //$NON-NLS-1$
	public static final String EVENT_MOUSE_ENTER = "MouseEnter"; //$NON-NLS-1$

	public static final String TYPE_FIELD = "Field"; //$NON-NLS-1$
	public static final String TYPE_DOC = "Doc"; //$NON-NLS-1$

	static {
		// setup a custom ContextFactory that overrides DYNAMIC_SCOPE
		ContextFactory.initGlobal(new FeatureContextFactory());
	}

	public FieldEventDispatcher(PDFDocument doc, Activity acty) {
		this.document = doc;
		FieldEventDispatcher.activity = acty;
		initScope();
	}

	/**
	 * Convenience method to provide basic mechanism for creating and populating an event object that
	 * is used on inner dispatchs handling.
	 * 
	 * @param eventProps - a hash table of event attribute names and their corresponding values
	 * @param scope - the scope that this object is executed in
	 * @return - An event constructed as a javascript Event object that corresponds to the object type provided.	 
	 */
	private Event createEventObject(Hashtable eventProps, Scriptable scope) {
		Context cx = enterContext();
		
		try {
			eventProps.put("silenceErrors", JavaScriptSettings.isSilenceErrors());  //$NON-NLS-1$
			return (com.solvalio.notes.javascript.Event)cx.newObject(scope, "Event", new Object[] {eventProps}); //$NON-NLS-1$
		} finally {
			Context.exit();
		}
	}

	/**
	 * Dispatches an event to the javascript processing system
	 * 
	 * @param eventProps - a basic array of properties which represent the event state
	 * @return - a representative event object returned by the javascript interpretted script executed
	 */
	private Event dispatchEvent(JSAction event, Hashtable eventProps, String propName) {
		Event retVal = null;
		
		if (useDynamicScope) {
			retVal = dispatchInScope(event, eventProps, propName);
		} else {
			retVal = createEventObject(eventProps, scope);
			
			scope.put("event", scope, retVal); //$NON-NLS-1$
			
			evaluateScript(doc, event, propName);
		}
		return retVal;
	}

	/**
	 * Creates a scope and evaluates a script in the scope
	 * 
	 * @param event - the javascript action whose script will be evaluated
	 * @param eventProps - a basic array of properties which represent the event state
	 * @param propName - the source name reported for the script
	 * @return - a representative event object returned by the javascript interpretted script executed
	 */
	private Event dispatchInScope(JSAction event, Hashtable eventProps, String propName) {
		Context cx = enterContext();
		Event fieldEvent = null;
		try {
			Scriptable targetScope = cx.newObject(scope);
			targetScope.setPrototype(scope);
			targetScope.setParentScope(null);

			fieldEvent = createEventObject(eventProps, targetScope);
			targetScope.put("event", targetScope, fieldEvent); //$NON-NLS-1$

			Scriptable docObj = cx.newObject(doc, "Doc", new Object[]{document}); //$NON-NLS-1$
			docObj.setPrototype(doc);
			docObj.setParentScope(targetScope);

			evaluateScript(docObj, event, propName);

		} finally {
			Context.exit();
		}
		return fieldEvent;
	}

	/**
	 * Evaluates script object in a target scope
	 * 
	 * @param scope - The scope to evaluate the script
	 * @param js - the javascript action containing the script
	 * @param propName - the source name reported for the script
	 */
	private void evaluateScript(Scriptable scope, JSAction js, String propName) {
		if (js == null)
			return;

		Context cx = enterContext();
		try {
			cx.evaluateString(scope, js.getJavascript(), propName, 1, null);
		} catch (RhinoException err) {
			Log.e("RHINO_EXCEPTION", err.getMessage());	 //$NON-NLS-1$
		} catch (PDFException e) {
			e.printStackTrace();
		} catch (Exception e) {
			if (activity != null) {
				ViewUtils.showError(activity, e);
			}
		} finally {
			Context.exit();
		}
	}

	/**
	 * Initializes global javascript outlining the global, doc, and associate application objects used
	 * with javascript and their associated properties.
	 */
	private void initScope() {
		useDynamicScope = false;

		Context cx = enterContext();

		scope = cx.initStandardObjects();

		try {			
			ScriptableObject.defineClass(scope, com.solvalio.notes.javascript.Field.class);
			ScriptableObject.defineClass(scope, com.solvalio.notes.javascript.Event.class);
			ScriptableObject.defineClass(scope, com.solvalio.notes.javascript.Color.class);
			ScriptableObject.defineClass(scope, com.solvalio.notes.javascript.Doc.class);

			doc = (Doc) cx.newObject(scope, "Doc", new Object[] {document}); //$NON-NLS-1$
			scope.put("doc", scope, doc); //$NON-NLS-1$
			ScriptableObject.defineClass(scope, Global.class);
			
			
			Scriptable global = cx.newObject(scope, "Global"); //$NON-NLS-1$
			scope.put("global", scope, global); //$NON-NLS-1$
			ScriptableObject.defineClass(scope, App.class);
			
			Scriptable app = cx.newObject(scope, "App"); //$NON-NLS-1$
			scope.put("app", scope, app); //$NON-NLS-1$

			ScriptableObject.defineClass(scope, Util.class);
			Scriptable util = cx.newObject(scope, "Util"); //$NON-NLS-1$
			scope.put("util",  scope, util); //$NON-NLS-1$
			
			ScriptableObject.defineClass(scope, Console.class);
			Scriptable console = cx.newObject(scope, "Console"); //$NON-NLS-1$
			scope.put("console", scope, console); //$NON-NLS-1$

			ScriptableObject.defineClass(scope, Field.Display.class);
			Scriptable display = cx.newObject(scope, "Field.Display"); //$NON-NLS-1$
			scope.put("display", scope, display); //$NON-NLS-1$

			ScriptableObject.defineClass(scope, Field.Border.class);
			Scriptable border = cx.newObject(scope, "Field.Border"); //$NON-NLS-1$
			scope.put("border", scope, border); //$NON-NLS-1$

			ScriptableObject.defineClass(scope, Color.class);
			Scriptable color = cx.newObject(scope, "Color"); //$NON-NLS-1$
			scope.put("color", scope, color); //$NON-NLS-1$

			scope.put("xfa_installed", scope, false); //$NON-NLS-1$
			scope.put("xfa_version", scope, 10); //$NON-NLS-1$

		} catch (IllegalAccessException e) {
			if (ErrorLogger.isDebug()) {
				e.printStackTrace();
			}
		} catch (InstantiationException e) {
			if (ErrorLogger.isDebug()) {
				e.printStackTrace();
			}
		} catch (InvocationTargetException e) {
			if (ErrorLogger.isDebug()) {
				e.printStackTrace();
			}
		} finally {
			Context.exit();
		}

		Method[] methods = QJavaScript.class.getDeclaredMethods();
		Vector funNames = new Vector();
		for (int i = 0; i < methods.length; ++i) {
			if (Modifier.isPublic(methods[i].getModifiers()) && Modifier.isStatic(methods[i].getModifiers()))
				funNames.add(methods[i].getName());
		}

		String methodNames[] = new String[funNames.size()];
		funNames.toArray(methodNames);
		scope.defineFunctionProperties(methodNames, QJavaScript.class,	ScriptableObject.DONTENUM);

		//add the localized strings to be used by the app or global objects
		scope.put("IDS_GT_AND_LT", scope, QJavaScript.IDS_GT_AND_LT); //$NON-NLS-1$
		scope.put("IDS_LESS_THAN", scope, QJavaScript.IDS_LESS_THAN); //$NON-NLS-1$
		scope.put("IDS_GREATER_THAN", scope, QJavaScript.IDS_GREATER_THAN); //$NON-NLS-1$
		scope.put("IDS_PM", scope, QJavaScript.IDS_PM); //$NON-NLS-1$
		scope.put("IDS_AM", scope,  QJavaScript.IDS_AM); //$NON-NLS-1$
		scope.put("IDS_MONTH_INFO", scope, QJavaScript.IDS_MONTH_INFO); //$NON-NLS-1$
		scope.put("IDS_INVALID_VALUE", scope, QJavaScript.IDS_INVALID_VALUE); //$NON-NLS-1$
		scope.put("IDS_INVALID_DATE", scope, QJavaScript.IDS_INVALID_DATE); //$NON-NLS-1$
	}

	public static Activity getActivity() {
		return activity;
	}

	public static Context enterContext() {
		Context context = Context.enter();
		context.setOptimizationLevel(-1);
		return context;
	}

	public Event dispatchCalculate(JSAction event, Field target,
			Field source, String propName) {
		useDynamicScope = true;

		Hashtable eventProps = new Hashtable();

		eventProps.put("type", TYPE_FIELD); //$NON-NLS-1$
		eventProps.put("name", EVENT_CALCULATE); //$NON-NLS-1$
		eventProps.put("target", target); //$NON-NLS-1$

		if (source != null)
			eventProps.put("source", source); //$NON-NLS-1$

		eventProps.put("targetName", propName); //$NON-NLS-1$

		return dispatchEvent(event, eventProps, EVENT_CALCULATE);
	}

	public Event dispatchFormat(JSAction event, Field target,
			Integer keyPressed, String targetName, Boolean willCommit, String value) {
		useDynamicScope = true;

		Hashtable eventProps = new Hashtable();

		eventProps.put("type", TYPE_FIELD); //$NON-NLS-1$
		eventProps.put("name", EVENT_FORMAT); //$NON-NLS-1$
		eventProps.put("target", target); //$NON-NLS-1$
		eventProps.put("commitKey", keyPressed); //$NON-NLS-1$
		eventProps.put("targetName", targetName); //$NON-NLS-1$
		eventProps.put("willCommit", willCommit); //$NON-NLS-1$

		if (value != null)
			eventProps.put("value", value); //$NON-NLS-1$

		return dispatchEvent(event, eventProps, EVENT_FORMAT);
	}

	public Event dispatchKeystroke(JSAction event, Field target,
			Integer keyCode, String keyValue, String selectedText, Boolean isDown, Boolean modifier, Boolean shift, Integer selStart, Integer selEnd, String propName, String value, Boolean willCommit) {
		useDynamicScope = true;

		Hashtable eventProps = new Hashtable();

		eventProps.put("type", TYPE_FIELD); //$NON-NLS-1$
		eventProps.put("name", EVENT_KEYSTROKE); //$NON-NLS-1$
		eventProps.put("target", target); //$NON-NLS-1$
		eventProps.put("commitKey", keyCode); //$NON-NLS-1$
		eventProps.put("change", keyValue); //$NON-NLS-1$
		eventProps.put("changeEx", selectedText); //$NON-NLS-1$
		eventProps.put("keyDown", isDown); //$NON-NLS-1$
		eventProps.put("modifier", modifier); //$NON-NLS-1$
		eventProps.put("shift", shift); //$NON-NLS-1$
		eventProps.put("selStart", selStart); //$NON-NLS-1$
		eventProps.put("selEnd", selEnd); //$NON-NLS-1$
		eventProps.put("targetName", propName); //$NON-NLS-1$
		eventProps.put("value", value); //$NON-NLS-1$
		eventProps.put("willCommit", willCommit); //$NON-NLS-1$


		return dispatchEvent(event, eventProps, EVENT_KEYSTROKE);
	}

	public Event dispatchValidate(JSAction event, Field target,
			String keyValue, String selectedText, Boolean isDown, Boolean modifier, Boolean shift, String propName, String value) {

		useDynamicScope = true;

		Hashtable eventProps = new Hashtable();

		eventProps.put("type", TYPE_FIELD); //$NON-NLS-1$
		eventProps.put("name", EVENT_VALIDATE); //$NON-NLS-1$
		eventProps.put("target", target); //$NON-NLS-1$
		eventProps.put("change", keyValue); //$NON-NLS-1$
		eventProps.put("changeEx", selectedText); //$NON-NLS-1$
		eventProps.put("keyDown", isDown); //$NON-NLS-1$
		eventProps.put("modifier", modifier); //$NON-NLS-1$
		eventProps.put("shift", shift); //$NON-NLS-1$
		eventProps.put("targetName", propName); //$NON-NLS-1$
		eventProps.put("value", value); //$NON-NLS-1$

		return dispatchEvent(event, eventProps, EVENT_VALIDATE);
	}

	public Field createField(Widget widget) {
		Context cx = enterContext();
		try {
			return (Field)cx.newObject(scope, "Field", new Object[] {widget});
		} finally {
			Context.exit();
		}
	}

	public Field createField(FormField field) {
		Context cx = enterContext();
		try {
			return (Field)cx.newObject(scope, "Field", new Object[] {field});
		} finally {
			Context.exit();
		}
	}

	public void dispatchDocOpen(JSAction event) {
		useDynamicScope = false;

		Hashtable eventProps = new Hashtable();

		eventProps.put("type", TYPE_DOC); //$NON-NLS-1$
		eventProps.put("name", EVENT_OPEN); //$NON-NLS-1$
		eventProps.put("target", doc); //$NON-NLS-1$
		eventProps.put("targetName", "OpenAction"); //$NON-NLS-1$

		dispatchEvent(event, eventProps, EVENT_OPEN);
	}

	private void dispatchMouseEvent(JSAction event, Field target, Boolean modifier, Boolean shift, String targetName, String name, String eventName) {
		useDynamicScope = true;

		Hashtable eventProps = new Hashtable();

		eventProps.put("type", TYPE_FIELD); //$NON-NLS-1$
		eventProps.put("name", name); //$NON-NLS-1$
		eventProps.put("target", target); //$NON-NLS-1$
		eventProps.put("modifier", modifier); //$NON-NLS-1$
		eventProps.put("shift", shift); //$NON-NLS-1$
		eventProps.put("targetName", targetName); //$NON-NLS-1$

		dispatchEvent(event, eventProps, eventName);
	}

	public void dispatchMouseDown(JSAction event, Field target, Boolean modifier, Boolean shift, String propName) {
		dispatchMouseEvent(event, target, modifier, shift, propName, EVENT_MOUSE_DOWN, EVENT_MOUSE_DOWN);
	}
	
	public void dispatchMouseUp(JSAction event, Field target, Boolean modifier, Boolean shift, String propName) {
		dispatchMouseEvent(event, target, modifier, shift, propName, EVENT_MOUSE_UP, EVENT_MOUSE_UP);
	}

	public void dispatchMouseEnter(JSAction event, Field target, Boolean modifier, Boolean shift, String propName) {
		dispatchMouseEvent(event, target, modifier, shift, propName, EVENT_MOUSE_ENTER, EVENT_MOUSE_ENTER);
	}

	public void dispatchMouseExit(JSAction event, Field target, Boolean modifier, Boolean shift, String propName) {
		dispatchMouseEvent(event, target, modifier, shift, propName, EVENT_MOUSE_EXIT, EVENT_MOUSE_EXIT);
	}

	public void dispatchFocus(JSAction event, Field target, Boolean modifier, Boolean shift, String propName) {
		useDynamicScope = true;

		Hashtable eventProps = new Hashtable();

		eventProps.put("type", TYPE_FIELD); //$NON-NLS-1$
		eventProps.put("name", EVENT_FOCUS); //$NON-NLS-1$
		eventProps.put("target", target); //$NON-NLS-1$
		eventProps.put("modifier", modifier); //$NON-NLS-1$
		eventProps.put("shift", shift); //$NON-NLS-1$
		eventProps.put("targetName", propName); //$NON-NLS-1$

		if (target.jsGet_value() != null) {
			eventProps.put("value", target.jsGet_value()); //$NON-NLS-1$
		}
		
		dispatchEvent(event, eventProps, EVENT_FOCUS);
	}
	
	public void dispatchBlur(JSAction event, Field target, Boolean modifier, Boolean shift, String propName) {
		useDynamicScope = true;

		Hashtable eventProps = new Hashtable();

		eventProps.put("type", TYPE_FIELD); //$NON-NLS-1$
		eventProps.put("name", EVENT_BLUR); //$NON-NLS-1$
		eventProps.put("target", target); //$NON-NLS-1$
		eventProps.put("modifier", modifier); //$NON-NLS-1$
		eventProps.put("shift", shift); //$NON-NLS-1$
		eventProps.put("targetName", propName); //$NON-NLS-1$

		if (target.jsGet_value() != null) {
			eventProps.put("value", target.jsGet_value()); //$NON-NLS-1$
		}
		
		dispatchEvent(event, eventProps, EVENT_BLUR);
	}

	static class FeatureContextFactory extends ContextFactory {
		// document scripts may only reach the javascript object classes of this package tree
		private static final String SCRIPT_CLASS_PREFIX = "com.solvalio.notes.javascript."; //$NON-NLS-1$

		@Override
		protected Context makeContext() {
			Context cx = super.makeContext();
			cx.setClassShutter(new ClassShutter() {
				public boolean visibleToScripts(String className) {
					return className.startsWith(SCRIPT_CLASS_PREFIX);
				}
			});
			return cx;
		}

		@Override
		protected boolean hasFeature(Context cx, int featureIndex) {
			if (featureIndex == Context.FEATURE_DYNAMIC_SCOPE)
				return useDynamicScope;
			else
				return super.hasFeature(cx, featureIndex);
		}
	}

}
