/*
 * Iterates a store's record ids; check hasNextElement before each nextRecordId call.
 */
package de.talnolor.android.recordstore;

public interface RecordEnumeration {
	public void destroy ();
	public boolean hasNextElement ();
	public int nextRecordId ();
}
