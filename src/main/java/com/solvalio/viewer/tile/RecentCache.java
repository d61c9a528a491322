/*
 * A fixed-size recency list compared by identity: the newest entry sits in the last slot, and
 * older ones move toward slot 0 and fall out from there. Every method locks the instance, so a
 * caller can synchronize on it to join several calls into one step.
 */
package com.solvalio.viewer.tile;

import java.util.Vector;

public class RecentCache {
	protected Object[] items;
	
	public RecentCache (int size) {
		items = new Object[size];
	}
	
	public synchronized Object insert (Object data) {
		synchronized (items) {
			Object ret = null;
			
			if (!promote(data)) {
				//item is not in array
				ret = items[0];
				
				int firstFree = -1;
				
				//reverse loop
				for (int i = items.length - 1; i >= 1; i--) {
					if (items[i] == null) {
						ret = null;
						firstFree = i + 1;
						break;
					}
				}
				
				if (firstFree == -1)
					firstFree = 1;
				
				for (int i = firstFree; i < items.length; i++) {
					items[i-1] = items[i];
				}
				
				items[items.length - 1] = data;
			}
			
			return ret;
		}
	}
	
	public synchronized void remove (Vector<Object> removed) {
		for (Object item : removed) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] == item) {
					items[i] = null;
					break;
				}
			}
		}
	}
	
	public synchronized boolean isFull () {
		for (int i = 0; i < items.length; i++)
			if (items[i] == null)
				return false;
		
		return true;
	}
	
	public synchronized boolean promote (Object data) {
		synchronized (items) {
			int dataIndex = -1;
			
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null && items[i] == data) {
					dataIndex = i;
					break;
				}
			}
			
			if (dataIndex > -1) {
				for (int i = dataIndex + 1; i < items.length; i++) {
					items[i - 1] = items[i];
				}
			
				items[items.length - 1] = data;
			}
			
			return dataIndex > -1;
		}
	}
	
	public synchronized Object[] snapshot() {
		return items.clone();
	}
}
