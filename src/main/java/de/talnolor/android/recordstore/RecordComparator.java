package de.talnolor.android.recordstore;

/**
 * Placeholder type; enumerateRecords rejects any non-null instance.
 */
public class RecordComparator {
	// not used
}
