/*
 * Keeps a persistent first-in-first-out queue of log lines for each target URL in the
 * "LoggingQueue" record store, under keys that join a sequence id with the URL. Three in-memory
 * tables mirror that store once it is loaded: each URL's ordinal, and the lowest and highest
 * pending ids. enqueue appends, dequeue removes the entry just handled and returns the next one,
 * and retryAfter skips a failing URL. peekNext serves URLs in ordinal order, with a shared cursor
 * marking the URL currently being worked on. Every public method is synchronized on the class
 * because all of this state is static.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.RecordStoreCache;

import java.util.Enumeration;
import java.util.Hashtable;

public class LogQueue {
	/**
	 * Maps each URL to an ordinal taken from idCounter, which fixes the order in which peekNext
	 * visits URLs.
	 */
	private static Hashtable urlIds = null;
	private static Hashtable firstIds = null;
	private static Hashtable lastIds = null;
	private static int idCounter = 0;
	/**
	 * Smallest URL ordinal that peekNext may pick; 0 lets it pick any URL.
	 */
	private static int cursor = 0;

	/**
	 * Builds the tables from the store's keys only when urlIds is still null, so this runs once
	 * after startup or after clear. The lowest and highest id found for each URL become its
	 * pending range. URLs get ordinals in the order the store enumerates its keys.
	 */
	private static void loadQueue(AppContext app) {
		if (urlIds == null) {
			urlIds = new Hashtable();
			firstIds = new Hashtable();
			lastIds = new Hashtable();
			RecordStoreCache store = RecordStoreCache.getInstance(app, "LoggingQueue");
			for (Enumeration e = store.keys(); e.hasMoreElements();) {
				String[] key = TalnolorUtils.split((String)e.nextElement());
				String url = key[1];
				int id = Integer.parseInt(key[0]);
				if (firstIds.containsKey(url)) {
					int firstId = ((Integer)firstIds.get(url)).intValue();
					int lastId = ((Integer)lastIds.get(url)).intValue();
					if (id < firstId) {
						firstIds.put(url, new Integer(id));
					} else if (id > lastId) {
						lastIds.put(url, new Integer(id));
					}
				} else {
					idCounter++;
					urlIds.put(url, new Integer(idCounter));
					firstIds.put(url, new Integer(id));
					lastIds.put(url, new Integer(id));
				}
			}
			cursor = 0;
		}
	}
	
	public static synchronized void enqueue(AppContext app, String onlineLogUrl, String appendString, int type) {
		loadQueue(app);

		if (onlineLogUrl == null)
			throw new IllegalArgumentException("URL is null");
		
		String append = (appendString == null) ? "" : appendString.trim();

		// A URL that is new or was fully drained starts again at id 1; otherwise the new entry
		// goes one past the current last id.
		int lastId = 1;
		if (firstIds.containsKey(onlineLogUrl)) {
			lastId = ((Integer)lastIds.get(onlineLogUrl)).intValue() + 1;
		} else {
			idCounter++;
			urlIds.put(onlineLogUrl, new Integer(idCounter));
			firstIds.put(onlineLogUrl, new Integer(1));
		}
		lastIds.put(onlineLogUrl, new Integer(lastId));

		String key = TalnolorUtils.join(new String[] {""+lastId, onlineLogUrl});
		String content = TalnolorUtils.join(new String[] {append, ""+type});
		
		RecordStoreCache.getInstance(app, "LoggingQueue").putString(key, content);
		
		// More than 50 pending entries for this URL: drop the oldest 25
		int firstId = ((Integer)firstIds.get(onlineLogUrl)).intValue();
		// Example: with pending ids 1 to 51, enqueuing id 52 gives 52 - 1 = 51, which is more than
		// 50, so ids 1 to 25 are removed and the first id becomes 26. The notice about the dropped
		// entries goes through LogUploader.log, which enqueues it on its own URL.
		if (((Integer)lastIds.get(onlineLogUrl)).intValue() - firstId > 50) {
			for (int i = firstId; i < firstId + 25; i++) {
				String k = TalnolorUtils.join(new String[] {""+i, onlineLogUrl});
				RecordStoreCache.getInstance(app, "LoggingQueue").remove(k);
			}
			firstId += 25;
			firstIds.put(onlineLogUrl, new Integer(firstId));
			LogUploader.log(app, "ERROR: ---- Service:\""+onlineLogUrl+"\" not reachable, 25 entries deleted ----");
		}	
	}
	
	/**
	 * Passing null only resets the cursor and returns the first pending entry without removing
	 * anything. Passing an entry deletes it from the store and moves its URL's first id forward;
	 * once first passes last, the URL is removed from all three tables.
	 */
	public static synchronized LogEntry dequeue(AppContext app, LogEntry e) {
		loadQueue(app);
		
		if (e != null) {
			String onlineLogUrl = e.getUrl();
			int firstId = e.getId();
			String key = TalnolorUtils.join(new String[] {""+firstId, onlineLogUrl});
			RecordStoreCache.getInstance(app, "LoggingQueue").remove(key);
			// max keeps the first id from moving back when trimming in enqueue has already passed
			// this entry; e.g. an entry with id 3 after a trim to 26 leaves the first id at 26.
			firstId = Math.max(firstId + 1, ((Integer)firstIds.get(onlineLogUrl)).intValue());
			if (firstId > ((Integer)lastIds.get(onlineLogUrl)).intValue()) {
				urlIds.remove(onlineLogUrl);
				firstIds.remove(onlineLogUrl);
				lastIds.remove(onlineLogUrl);
			} else {
				firstIds.put(onlineLogUrl, new Integer(firstId));
			}
		} else {
			cursor = 0;
		}
		return peekNext(app);
	}

	/**
	 * Moves the cursor one past the failed entry's URL ordinal, so peekNext goes on with the next
	 * URL and the failed entries stay stored. It returns null when no URL has a higher ordinal, or
	 * when the queue has not been loaded yet.
	 */
	public static synchronized LogEntry retryAfter(AppContext app, LogEntry e) {
		if (e == null)
			throw new IllegalArgumentException("OnlineLogURL is null");

		if (urlIds != null) {
			cursor = ((Integer)(urlIds.get(e.getUrl()))).intValue() + 1;
			return peekNext(app);
		}
		return null;
	}
	
	/**
	 * Picks the URL with the smallest ordinal that is at least the cursor; e.g. with ordinals 1, 2
	 * and 3 and a cursor of 2, it picks ordinal 2. It then stores that ordinal in the cursor, so
	 * repeated calls stay on the same URL until dequeue or retryAfter changes the tables or the
	 * cursor.
	 */
	private static LogEntry peekNext(AppContext app) {
		String nextService = null;
		int minOrdinary = Integer.MAX_VALUE;

		for (Enumeration e = urlIds.keys(); e.hasMoreElements();) {
			String service = (String)e.nextElement();
			int id = ((Integer)(urlIds.get(service))).intValue();
			if (minOrdinary > id && id >= cursor) {
				minOrdinary = id;
				nextService = service;
			}
		}

		String nextEntry;
		String nextContent;
		int type;

		if (nextService != null) {
			cursor = minOrdinary;
			int firstId = ((Integer)firstIds.get(nextService)).intValue();
			String key = TalnolorUtils.join(new String[] {""+firstId, nextService});
			nextEntry = RecordStoreCache.getInstance(app, "LoggingQueue").getString(key);
			String[] content = TalnolorUtils.split(nextEntry);
			nextContent = content[0];
			type = Integer.parseInt(content[1]);
			return new LogEntry(nextService, nextContent, type, firstId);
		}
		return null;
	}
	
	/**
	 * Drops the in-memory tables and deletes the store, so the next call rebuilds an empty queue
	 * through loadQueue.
	 */
	public static synchronized void clear(AppContext app) {
		urlIds = null;
		firstIds = null;
		lastIds = null;
		idCounter = 0;
		cursor = 0;
		RecordStoreCache.deleteStore(app,"LoggingQueue");
	}
	
}
