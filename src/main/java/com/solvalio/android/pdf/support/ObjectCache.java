package com.solvalio.android.pdf.support;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Objects made from document objects (images, JBIG2 globals), kept while their key (the
 * object's reference) is in use; null keys are not kept.
 */
public class ObjectCache {
	private final Map<Object, Object> map = new WeakHashMap<Object, Object>();

	public synchronized Object get(Object key) {
		return key != null ? map.get(key) : null;
	}

	public synchronized void put(Object key, Object value) {
		if (key != null)
			map.put(key, value);
	}
}
