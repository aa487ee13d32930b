/*
 * Reads every _id and data blob of the store's table into a Hashtable once, in the constructor,
 * then hands the ids out one at a time, so later changes to the table are not seen.
 */
package de.talnolor.android.recordstore;

import android.database.Cursor;
import android.database.SQLException;

import java.util.Enumeration;
import java.util.Hashtable;

class RecordEnumerationImpl implements RecordEnumeration {
	
	final RecordStore store;
	
	private Hashtable<Integer, byte[]> 			records;
	private Enumeration<Integer> 				ids;
	
	
	RecordEnumerationImpl (RecordStore r) {
		
    	Cursor 	cursor = null;
    	int 	numberOfRecords;
		byte[] 	data;
		Integer	id;
		
		store = r;
        records = new Hashtable<Integer, byte[]> ();
		// Set before any early return, so hasNextElement answers false instead of failing when the
		// store is not open or the query finds nothing.
		ids = records.keys ();
		
    	if (r.database == null || r.storeName == null || r.storeName.length() <= 0)
    		return;
    	
		try {
			cursor = r.database.query ("\"" + r.storeName + "\"", new String[] {"_id", "data"}, null, null, null, null, null);
			
			numberOfRecords = cursor.getCount ();
			if (numberOfRecords <= 0)
				return;
			cursor.moveToFirst ();
			for (int i = 0; i < numberOfRecords; ++i) {
				id = cursor.getInt (0);
				data = cursor.getBlob (1);
				
				records.put (id, data);					

				cursor.moveToNext ();
			}
			// Taken again after the loop so the enumeration covers the rows just loaded.
			ids = records.keys ();
		}
		catch (SQLException ex) {
     	}
		finally {
			if (cursor != null)
				try {
					cursor.close ();
				} catch (Exception ex) {
				}
		}
	}

	
	@Override
	public void destroy () {
	}
    
	
	@Override
	public boolean hasNextElement () {
		return ids.hasMoreElements ();
	}
	
	
	@Override			
	public int nextRecordId () {
		// Ids come in Hashtable key order, not ascending order, and past the end this throws
		// NoSuchElementException.
		return ids.nextElement ();
	}
}
