/*
 * Thrown when no row has the requested record id.
 */
package de.talnolor.android.recordstore;

public class RecordNotFoundException extends RecordStoreException { 

	public RecordNotFoundException () {
		super ();
	}
	
	public RecordNotFoundException (String s) {
		super (s);
	}
}
