/*
 * A background thread that starts as soon as it is built, then keeps sleeping for waitTimeOut
 * millis and sweeping the shared cache map until it is interrupted. Each sweep holds the map's
 * monitor, which ServerEventListener also takes. It drops entries whose CacheValue holds null or
 * has gone unused longer than an age limit. While the map still holds maxCacheSize entries or
 * more, it halves that limit and sweeps again.
 */
package com.braritro.framework.client.cache;

import com.braritro.framework.cache.client.CacheObject;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class CachePurgeThread extends Thread {
	private final static Logger logger = Logger.getLogger(CachePurgeThread.class);
	private Map<CacheObject, CacheValue> cacheMap;
	private long waitTimeOut;
	
	/**
	 * Starts the thread immediately.
	 * @param waitTimeOut time in millis between cache purges
	 */
	public CachePurgeThread(Map<CacheObject, CacheValue> cacheMap, long waitTimeOut) {
		super("Cache purge thread");
		this.cacheMap = cacheMap;
		this.waitTimeOut = waitTimeOut;
		start();
	}
	
	@Override
	public void run() {
		// An interrupt during the sleep ends the thread through the catch below, while any
		// exception from a sweep is only printed and the loop goes on.
		while (!this.isInterrupted()) {
			try {
				Thread.sleep(waitTimeOut);
				try {
					clearTrashInCache();
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			} catch (InterruptedException iex) {
				return;
			}
		}
	}
	
	private long maxCacheSize = 150000;
	
	/**
	 * Age limit in minutes for the first pass of each sweep, compared against
	 * CacheValue.isExpired.
	 */
	private int timeOut = 24 * 60; //24 hours
	 
	/**
	 * Removes null and expired entries; while the cache is still too large,
	 * the timeout is halved and the purge repeated.
	 */
	protected void clearTrashInCache() {
		int workTimeOut = timeOut;
		synchronized (cacheMap) {
			int size = cacheMap.size();
			// With the default 1440 the passes run at 1440, 720, 360 and so on down to 2 minutes,
			// stopping as soon as fewer than maxCacheSize entries remain; a timeOut of 1 or less
			// runs no pass at all.
			while (workTimeOut > 1) {
				Iterator<CacheObject> it = cacheMap.keySet().iterator();
				while (it.hasNext()) {
					CacheObject co;
					try {
						co = it.next();
					} catch (ClassCastException cce) {
						continue;
					}
					CacheValue cv = cacheMap.get(co);
					// Keys mapped to a null value are skipped and stay in the map.
					if (cv == null) {
						continue;
					}
					if (cv.isNull()) {
						// Removing through the iterator keeps the key-set iteration valid while
						// the map shrinks.
						it.remove();
					} else if (cv.isExpired(workTimeOut)) {
						it.remove();
					}
				}
				if (cacheMap.size() < maxCacheSize) {
					break;
				}
				workTimeOut /= 2;
			}
			if (cacheMap.size() != size) {
				logger.debug(String.format("%1$d remaining objects in cache", cacheMap.size()));
			}
		}
	}

	public void setMaxCacheSize(long maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public long getMaxCacheSize() {
		return maxCacheSize;
	}

	public int getTimeOut() {
		return timeOut;
	}

	
}
