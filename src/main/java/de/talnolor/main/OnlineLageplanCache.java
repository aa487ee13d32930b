/*
 * Caches a JSON document that maps numeric ids to URLs, both in memory and in the
 * "ONLINELAGEPLANLIST" record store under "LIST". A single instance loads the stored copy when it
 * is created, and store() replaces it. The lookups answer only when the document's "ver" is "1.0"
 * and return false or null on any missing key or parse error.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.RecordStoreCache;

import org.json.JSONObject;

public class OnlineLageplanCache {
	private static OnlineLageplanCache instance = null;
	private JSONObject js = null;
	private AppContext app;
	
	private OnlineLageplanCache(AppContext app) {
		this.app = app;
		load();
	}
	
	/**
	 * With a null context this returns the existing instance unchanged, which is null before the
	 * first call with a real context.
	 */
	public static synchronized OnlineLageplanCache getInstance(AppContext app) {
		if (app != null) {
			if (instance == null)
				instance = new OnlineLageplanCache(app);
			else
				instance.setApp(app);
			}
		return instance;
	}

	private void setApp(AppContext app) {
		this.app = app;
	}

	/**
	 * An unreadable stored copy is deleted, so it is not parsed again on the next start.
	 */
	private void load() {
		RecordStoreCache store = RecordStoreCache.getInstance(app, "ONLINELAGEPLANLIST");
		if (store.contains("LIST")) {
			try {
		        js = new JSONObject(store.getString("LIST"));
			} catch (Exception e) {
				js = null;
				store.remove("LIST");
			}
		}
	}
	
	private synchronized boolean isVersionOk() {
		if (js != null) {
			try {
				return "1.0".equals(js.getString("ver"));
			} catch (Exception e) {
			}
		}
		return false;
	}

	public synchronized boolean hasMapping(int xmlID) {
		if (isVersionOk()) {
	        try {
	        	return js.getJSONObject("mapping").has(""+xmlID);
	        	} catch (Exception e) {
	        	}
		}
		return false;
	}
	
	/**
	 * Bytes that fail to decode as text are read again as Latin-1. Content that is not valid JSON
	 * clears both the memory copy and the stored copy rather than keeping an older one.
	 */
	public synchronized void store(byte[] bytes) {
		String content;
		try {
			content = TalnolorUtils.bytesToString(bytes);
		} catch (Exception e1) {
			content = TalnolorUtils.bytesToLatin1(bytes);
		}
		
		RecordStoreCache store = RecordStoreCache.getInstance(app, "ONLINELAGEPLANLIST");
        try {
        	js = new JSONObject(content);
        	store.putString("LIST", content);
        } catch (Exception e) {
        	js = null;
        	store.remove("LIST");
        }
	}
	
	public synchronized void clear() {
		RecordStoreCache store = RecordStoreCache.getInstance(app, "ONLINELAGEPLANLIST");
    	js = null;
    	store.remove("LIST");
	}

	public String getMappingUrl(int xmlID) {
		if (isVersionOk()) {
	        try {
	        	return js.getJSONObject("mapping").getString(""+xmlID);
	        	} catch (Exception e) {
	        	}
		}
		return null;
	};

	public String getBaseUrl() {
		if (isVersionOk()) {
	        try {
	        	String baseUrl = js.getString("base");
	        	if (!baseUrl.endsWith("/"))
	        		baseUrl += "/";
	        	return baseUrl;
	        	} catch (Exception e) {
	        	}
		}
		return null;
	}

}
