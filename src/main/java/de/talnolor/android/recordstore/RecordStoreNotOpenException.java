/*
 * Thrown when a store's database or name is unset, or when unsupported enumeration options are
 * given.
 */
package de.talnolor.android.recordstore;

public class RecordStoreNotOpenException extends RecordStoreException { 

	public RecordStoreNotOpenException () {
		super ();
	}

	public RecordStoreNotOpenException (String s) {
		super (s);
	}
}
