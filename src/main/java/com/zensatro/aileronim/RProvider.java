/*
 * Looks up Android resource ids by name at run time through reflection rather than through
 * compile-time R fields. setInstance receives the generated R class once, scans its public nested
 * classes, and for each one named array, attr, color, dimen, drawable, id, layout, raw, string or
 * xml builds a name-to-int map from its fields. The getters read those maps, logging and throwing
 * ResourceNotFoundException for unknown names. Calling a getter before setInstance, or for a type
 * the R class lacked, throws NullPointerException because that map is still null.
 */
package com.zensatro.aileronim;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class RProvider {

	final public static class ResourceNotFoundException extends RuntimeException {
		public ResourceNotFoundException(String t) {
			super(t);
		}
	}

	/**
	 * Non-null once set, which makes every later setInstance call do nothing.
	 */
	private static Class<?> resourceClass;

	/**
	 * One map per resource type, each left null until setInstance finds a nested class with the
	 * matching simple name.
	 */
	private static HashMap<String, Integer> drawableIds;
	private static HashMap<String, Integer> stringIds;
	private static HashMap<String, Integer> viewIds;
	private static HashMap<String, Integer> layoutIds;
	private static HashMap<String, Integer> attrIds;
	private static HashMap<String, Integer> xmlIds;
	private static HashMap<String, Integer> rawIds;
	private static HashMap<String, Integer> arrayIds;
	private static HashMap<String, Integer> colorIds;
	private static HashMap<String, Integer> dimenIds;

	/**
	 * Prefix for the error log line written before each ResourceNotFoundException.
	 */
	private static String notFoundMessage = "Ressource not found : ";

	/**
	 * Synchronized so two concurrent first calls cannot both scan; only the first class passed is
	 * ever used.
	 */
	public static synchronized void setInstance(Class<?> c) {
		if (resourceClass == null) {
			resourceClass = c;
			final Class<?>[] classes = c.getClasses();

			// Captures the text after the last dot, so a canonical name ending in R.drawable
			// yields drawable.
			final Pattern pattern = Pattern.compile("([^\\.]*)$");
			Matcher matcher;
			String name = new String("");

			for (int i = 0; i < classes.length; i++) {
				matcher = pattern.matcher(classes[i].getCanonicalName());

				if (matcher.find()) {
					name = matcher.group();
				}

				// Nested classes with any other name are skipped and get no map.
				if (name.equals("array")) {
					arrayIds = buildIdMap(classes[i]);
				} else if (name.equals("attr")) {
					attrIds = buildIdMap(classes[i]);
				} else if (name.equals("color")) {
					colorIds = buildIdMap(classes[i]);
				} else if (name.equals("dimen")) {
					dimenIds = buildIdMap(classes[i]);
				} else if (name.equals("drawable")) {
					drawableIds = buildIdMap(classes[i]);
				} else if (name.equals("id")) {
					viewIds = buildIdMap(classes[i]);
				} else if (name.equals("layout")) {
					layoutIds = buildIdMap(classes[i]);
				} else if (name.equals("raw")) {
					rawIds = buildIdMap(classes[i]);
				} else if (name.equals("string")) {
					stringIds = buildIdMap(classes[i]);
				} else if (name.equals("xml")) {
					xmlIds = buildIdMap(classes[i]);
				}
			}
		}
	}

	/**
	 * Reads each public field with getInt(null), which works for static int fields; a field that
	 * is not an int, such as an int[] array, throws IllegalArgumentException, whose stack trace is
	 * printed and the field left out, so the map holds only the int fields.
	 */
	private static HashMap<String, Integer> buildIdMap(Class<?> c) {
		final Field[] fields = c.getFields();
		final HashMap<String, Integer> map = new HashMap<String, Integer>();
		
		for (int i = 0; i < fields.length; i++) {
			try {
				map.put(fields[i].getName(), fields[i].getInt(null));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return map;
	}
	
	/**
	 * Every getter follows this pattern: look the name up in its type's map, log an error tagged
	 * ResourceProvider and throw ResourceNotFoundException when it is absent, otherwise unbox the
	 * id.
	 */
	public static int getArray(String name) {
		final Integer res = arrayIds.get(name);
		
		if (res == null) {
			Log.e("ResourceProvider", "getArray : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}
		
		return res.intValue();
	}

	public static int getAttr(String name) {
		final Integer res = attrIds.get(name);
		
		if (res == null) {
			Log.e("ResourceProvider", "getAttr : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}
		
		return res.intValue();
	}
	
	public static int getColor(String name) {
		final Integer res = colorIds.get(name);
		
		if (res == null) {
			Log.e("ResourceProvider", "getColor : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}

		return res.intValue();
	}
	
	public static int getDimen(String name) {
		final Integer res = dimenIds.get(name);
		
		if (res == null) {
			Log.e("ResourceProvider", "getDimen : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}
		
		return res.intValue();
	}
	
	public static int getDrawable(String name) {
		final Integer res = drawableIds.get(name);

		if (res == null) {
			Log.e("ResourceProvider", "getDrawable : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}
		
		return res.intValue();
	}
	
	/**
	 * AileronIM calls this for each view it wires, so a missing id name throws out of
	 * setBackgroundImage.
	 */
	public static int getId(String name) {
		final Integer res = viewIds.get(name);
		
		if (res == null) {
			Log.e("ResourceProvider", "getId : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}
		
		return res.intValue();
	}
	
	public static int getLayout(String name) {
		final Integer res = layoutIds.get(name);
		
		if (res == null) {
			Log.e("ResourceProvider", "getLayout : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}
		
		return res.intValue();
	}
	
	public static int getRaw(String name) {
		final Integer res = rawIds.get(name);
		
		if (res == null) {
			Log.e("ResourceProvider", "getRaw : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}
		
		return res.intValue();
	}
	
	public static int getString(String name) {
		final Integer res = stringIds.get(name);
		
		if (res == null) {
			Log.e("ResourceProvider", "getString : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}
		
		return res.intValue();
	}
	
	public static int getXml(String name) {
		final Integer res= xmlIds.get(name);
		
		if (res == null) {
			Log.e("ResourceProvider", "getXml : " + notFoundMessage + name);
			throw new ResourceNotFoundException(name);
		}
		
		return res.intValue();
	}

}
