/*
 * Reports that the SQLite database could not be opened or changed.
 */
package de.talnolor.android.recordstore;

public class RecordStoreIOException extends RecordStoreException { 

	public RecordStoreIOException () {
		super ();
	}
	
	public RecordStoreIOException (String s) {
		super (s);
	}
}
