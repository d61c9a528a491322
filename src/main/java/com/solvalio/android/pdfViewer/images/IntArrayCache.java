package com.solvalio.android.pdfViewer.images;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple LRU cache of Integer values keyed by int[]. Keys are compared by
 * value using Arrays.equals.
 */
@SuppressWarnings("rawtypes")
public class IntArrayCache {
	private LruMap cache;
	
	public IntArrayCache(int cacheSize) {
		cache = new LruMap(cacheSize);
	}

	public Integer get(int[] t_key) {
		return (Integer) cache.get(new IntArrayKey(t_key));
	}
	
	public void put(int[] t_key, int t_value) {
		int[] copiedKey = new int[t_key.length];
		
		System.arraycopy(t_key, 0, copiedKey, 0, t_key.length);
		
		cache.put(new IntArrayKey(copiedKey), new Integer(t_value));
	}
	
	/**
	 * An LRU Map using LinkedHashMap
	 */
	@SuppressWarnings("unchecked")
	private static class LruMap extends LinkedHashMap {
		int capacity;
		
		public LruMap(int t_capacity) {
			super(t_capacity, .75f, true);
			
			capacity = t_capacity;
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry t_eldest) {
			return size() > capacity;
        }
	}

	/**
	 * Allows an int[] to serve as a hash key.
	 */
	private static class IntArrayKey {
		int[] values;

		public IntArrayKey(int[] t_values) {
			values = t_values;
		}

		@Override
		public boolean equals(Object t_rhs) {
			IntArrayKey rhs = (IntArrayKey) t_rhs;
			return Arrays.equals(values, rhs.values);
		}

		@Override
		public int hashCode() {
			int hash = values[0];
			for (int i = 1; i < values.length; i++) {
				hash ^= values[i];
			}
			return hash;
		}
	}

}
