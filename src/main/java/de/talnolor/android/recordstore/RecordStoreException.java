/*
 * Checked base of every record store error; SQLite's SQLException passes through unwrapped.
 */
package de.talnolor.android.recordstore;

public class RecordStoreException extends Exception { 

	public RecordStoreException () {
		super ();
	}
	
	public RecordStoreException (String s) {
		super (s);
	}
}
