/*
 * Thrown by addRecord when SQLite reports no new row id.
 */
package de.talnolor.android.recordstore;

public class RecordInsertException extends RecordStoreException { 

	public RecordInsertException () {
		super ();
	}
	
	public RecordInsertException (String s) {
		super (s);
	}
}
