/*
 * Keeps named stores of byte-array records in one SQLite database: each store is a table of
 * integer _id and blob data, and the table record_store_list registers every store name. openStore
 * checks and sanitizes the name, registers it and creates its table, then returns an instance
 * whose package-private database and storeName fields the record methods and RecordEnumerationImpl
 * use. closeStore ends that connection, while deleteStore and listStores open and close their own.
 * Every public method but getName locks on RecordStore.class, so only one thread at a time works
 * on any store.
 */
package de.talnolor.android.recordstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.talnolor.framework.AppContext;

import java.io.File;

public class RecordStore {

	/**
	 * Read on each openStore, deleteStore and listStores call, so changing it only affects
	 * connections opened afterwards.
	 */
	public static File baseDirectory = null;									// null ==> Datenbank im App-Kontext,
																				//      ansonsten Pfad der Datenbankdatei

	SQLiteDatabase		database = null;
	/**
	 * Sanitized name, used directly as the table name; a null or empty value counts as not open.
	 */
	String				storeName = null;
	
	/**
	 * Instances come only from the static methods, which fill in the connection and name
	 * themselves.
	 */
	private RecordStore() {
	}

	/**
	 * Any character that is not a letter or digit becomes '_', so the result, in double quotes, can
	 * be spliced into SQL as a table name. Distinct names can collide, e.g. "a-b" and "a.b" both
	 * give "a_b"; the registry's own name is refused.
	 */
	private static String sanitizeName (String name) {
		StringBuffer	b = new StringBuffer (name);
		int n = b.length();
		for (int i = 0; i < n; i++)
			if (!Character.isLetterOrDigit (b.charAt (i)))
				b.setCharAt (i, '_');
		return b.toString();
	}

	/**
	 * Each call builds a new RecordStore and opens the database again, so two opens of one name
	 * give two handles on the same table.
	 */
	static public RecordStore openStore (AppContext appContext, String recordStoreName, boolean createIfNotExist) throws RecordStoreException {

		Cursor 	recordStores = null;

	    synchronized (RecordStore.class) {
	            	
	    	RecordStore r = new RecordStore ();
	    	
	    	if (recordStoreName == null || recordStoreName.length() <= 0)
	    		throw new RecordStoreException ("Invalid parameter");
	    	r.storeName = sanitizeName (recordStoreName);
	    	// Compared ignoring case because SQLite table names are case-insensitive, so
	    	// "Record_Store_List" would also hit the registry.
	    	if (r.storeName.equalsIgnoreCase ("record_store_list"))
	    		throw new RecordStoreException ("Invalid parameter");

			try {
				if (baseDirectory != null)
					r.database = SQLiteDatabase.openDatabase (baseDirectory.getPath (), null, SQLiteDatabase.CREATE_IF_NECESSARY);
				else
					r.database = appContext.getContext().openOrCreateDatabase ("talnolor_android.db", 0, null);
				if (r.database == null)
					throw new RecordStoreIOException ("Open database failed");
	
				// Idempotent, so the first open of any store also sets up the registry.
				r.database.execSQL ("CREATE TABLE IF NOT EXISTS record_store_list (_id INTEGER PRIMARY KEY,name TEXT);");
				
				recordStores = 
					r.database.query ("record_store_list", new String[] {"_id", "name"}, 
                                      "name='" + r.storeName + "'", null, null, null, null);
				// Zero matches registers a new store, one means it already exists, and more than
				// one means duplicate registry rows and becomes a database error.
				int nRecordStores = recordStores.getCount();
				if (nRecordStores == 0) {
					ContentValues values = new ContentValues();
					values.put ("name", r.storeName); 
					// SQLiteDatabase.insert returns -1 on failure, which the <= 0 test catches.
					if ((int) r.database.insert ("record_store_list", "name", values) <= 0)
						throw new RecordStoreException ("Insert failed");
				}
				if (nRecordStores < 0 || nRecordStores > 1)
					throw new RecordStoreException ("Database error");
				// IF NOT EXISTS keeps the records of a store that is reopened; the table is
				// created only after its name is registered.
				r.database.execSQL ("CREATE TABLE IF NOT EXISTS \"" + r.storeName + "\" (_id INTEGER PRIMARY KEY,data BLOB);");
			}
			catch (SQLException ex) {
				// SQLException is unchecked and propagates as is, not wrapped in a
				// RecordStoreException; the other methods rethrow it the same way.
				throw ex;
			}
			
			finally {
				if (recordStores != null)
					try {
						recordStores.close ();
					} catch (Exception ex) {
					}
			}
			
			return r;
	    }
	}
	
	
	public RecordEnumeration enumerateRecords (RecordFilter filter,
										       RecordComparator comparator,
										       boolean keepUpdated) 
		throws RecordStoreNotOpenException {
	
	    synchronized (RecordStore.class) {
	            	
	    	// Only the plain call (null, null, false) is accepted; anything else raises
	    	// RecordStoreNotOpenException.
	    	if (filter != null || comparator != null || keepUpdated)		// filter, comparator and keepUpdated are not supported
				throw new RecordStoreNotOpenException ("Invalid parameter");
			if (database == null || storeName == null || storeName.length() <= 0)
				throw new RecordStoreNotOpenException ("Database not open");
				
	    	// The enumeration is a snapshot of the table at this moment.
	    	return new RecordEnumerationImpl (this);
	    }
	}
	
	
	public int addRecord (byte[] data, int offset, int numBytes) throws RecordStoreException {

    	long		rowId = 0;
    	
	    synchronized (RecordStore.class) {
	            	
	    	// Null data is allowed only with numBytes 0 and then inserts a row whose data is NULL
	    	// via the nullColumnHack; non-null data with numBytes 0 stores an empty blob.
	    	if (data == null && numBytes != 0 || offset < 0 || numBytes < 0)
	    		throw new RecordStoreException ("Invalid parameter");
			if (database == null || storeName == null || storeName.length() <= 0)
				throw new RecordStoreNotOpenException ("Database not open");

			try {
				if (data != null)
				{
					byte[]	newData = new byte [numBytes];
					// Copies the slice starting at offset, e.g. length 10, offset 4, numBytes 6
					// takes bytes 4 to 9; a slice past the end throws IndexOutOfBoundsException.
					System.arraycopy (data, offset, newData, 0, numBytes);

			    	ContentValues	values = new ContentValues();
			    	values.put ("data", newData);
			    	rowId = database.insert ("\"" + storeName + "\"", "data", values);
				}
				else
					rowId = database.insert ("\"" + storeName + "\"", "data", null);
				
				// Since _id is an INTEGER PRIMARY KEY, the row id is the new record's id, and -1
				// signals a failed insert.
				if ((int) rowId <= 0)
					throw new RecordInsertException ("Insert failed");
			} catch (SQLException ex) {
				throw ex;
			}

			return (int) rowId;	    }
	}
	
	
	public void closeStore () throws RecordStoreNotOpenException {
	    synchronized (RecordStore.class) {
			if (database == null || storeName == null || storeName.length() <= 0)
				throw new RecordStoreNotOpenException ("Database not open");
			// Closes only the connection; database and storeName keep their values.
			database.close ();
	    }
	}
	
	
	public void setRecord (int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
		int rowsAffected;
	    synchronized (RecordStore.class) {
	    	// Unlike addRecord, numBytes must be positive here, so a record cannot be set to an
	    	// empty blob.
	    	if (recordId <= 0 || newData == null || offset < 0 || numBytes <= 0)
	    		throw new RecordStoreException ("Invalid parameter");
			if (database == null || storeName == null || storeName.length() <= 0)
				throw new RecordStoreNotOpenException ("Database not open");
	
			try {
				byte[]	updateData = new byte [numBytes];
				System.arraycopy (newData, offset, updateData, 0, numBytes);
				
		    	ContentValues	values = new ContentValues();
		    	values.put ("data", updateData);
		    	rowsAffected = database.update ("\"" + storeName + "\"", values, "_id=" + recordId, null);
		    	
		    	// No row with that id becomes RecordNotFoundException.
		    	if (rowsAffected <= 0)
		    		throw new RecordNotFoundException ("Update failed");
		    	if (rowsAffected > 1)
		    		throw new RecordStoreException ("Database error");
			} catch (SQLException ex) {
				throw ex;
			}
	    }
	}
	
	
	/**
	 * Other records keep their ids; nothing is renumbered.
	 */
	public void deleteRecord (int recordId) throws RecordStoreException {
		int rowsAffected;
	    synchronized (RecordStore.class) {
	    	if (recordId <= 0)
	    		throw new RecordStoreException ("Invalid parameter");
			try {
				if (database == null || storeName == null || storeName.length() <= 0)
					throw new RecordStoreNotOpenException ("Database not open");
				
		    	rowsAffected = database.delete ("\"" + storeName + "\"", "_id=" + recordId, null);
		    	
		    	if (rowsAffected <= 0)
		    		throw new RecordNotFoundException ("Delete failed");
		    	if (rowsAffected > 1)
		    		throw new RecordStoreException ("Database error");
			} catch (SQLException ex) {
				throw ex;
			}
	    }
	}
	
	
	/**
	 * Needs no open instance: opens its own connection, drops the store's table, then removes its
	 * registry row, closing the connection on each path once it is open.
	 */
	static public void deleteStore (AppContext appContext, String recordStoreName) throws RecordStoreException {

		String sName;
	    synchronized (RecordStore.class) {

	    	RecordStore r = new RecordStore ();
	    	
	    	if (recordStoreName == null || recordStoreName.length() <= 0)
	    		throw new RecordStoreException ("Invalid parameter");
	        // Same sanitizing as openStore, so passing "a-b" deletes the store opened as "a-b".
	        sName = sanitizeName (recordStoreName);
	        if (sName.equalsIgnoreCase ("record_store_list"))
	        	throw new RecordStoreException ("Invalid parameter");

			try {
				if (baseDirectory != null)
					r.database = SQLiteDatabase.openDatabase (baseDirectory.getPath (), null, SQLiteDatabase.CREATE_IF_NECESSARY);
				else
					r.database = appContext.getContext().openOrCreateDatabase ("talnolor_android.db", 0, null);
				if (r.database == null)
					throw new RecordStoreIOException ("Open database failed");
			} catch (SQLException ex) {
				throw ex;
			}

			try {
				// sName is sanitized and quoted, so it is one identifier inlined into DDL.
				r.database.execSQL ("DROP TABLE IF EXISTS \"" + sName + "\"");
			}
			catch (SQLException ex) {
				r.database.close ();
				throw ex;
			}

			try {
				// A name that was never registered removes 0 rows and is not an error.
				int i = r.database.delete ("record_store_list", "name='" + sName + "'", null);
				if (i < 0)
					throw new RecordStoreIOException ("Delete failed");
				if (i > 1)
					throw new RecordStoreException ("Database error");
			}
			catch (SQLException ex) {
				r.database.close ();
				throw ex;
			}
			finally {
				r.database.close ();
			}
	    }
	}

	
	/**
	 * Not synchronized; returns the sanitized name, so a store opened as "my-store" reports
	 * "my_store".
	 */
	public String getName () throws RecordStoreNotOpenException {
		if (database == null || storeName == null || storeName.length() <= 0)
			throw new RecordStoreNotOpenException ("Database not open");
		return storeName;
	}
	
	
	/**
	 * Scans every row for the highest _id and adds one: ids 3, 7 and 5 give 8, and an empty table
	 * skips the loop and gives 1.
	 */
	public int getNextRecordId () throws RecordStoreException {

	    synchronized (RecordStore.class) {
			if (database == null || storeName == null || storeName.length() <= 0)
				throw new RecordStoreNotOpenException ("Database not open");
			
			int 	nextRecordId = 0;
			int 	numberOfRecords;
			int 	id;
			Cursor 	cursor = null;
			
			try {
				cursor = database.query ("\"" + storeName + "\"", new String[] {"_id", "data"}, null, null, null, null, null);
				
				numberOfRecords = cursor.getCount();
				if (numberOfRecords < 0)
		    		throw new RecordStoreException ("Query failed");
				cursor.moveToFirst ();
				for (int i = 0; i < numberOfRecords; ++i) {
					if (nextRecordId < (id = cursor.getInt (0)))
						nextRecordId = id;
					cursor.moveToNext ();
				}
				++nextRecordId;
			} catch (SQLException ex) {
				throw ex;
			}
			finally {
				if (cursor != null)
					try {
						cursor.close ();
					} catch (Exception ex) {
					}
			}
	    	return nextRecordId;
	    }
	}
	
	
	public byte[] getRecord (int recordId) throws RecordStoreException {

	    synchronized (RecordStore.class) {
	    	
			if (recordId <= 0)
	    		throw new RecordStoreException ("Invalid parameter");
			if (database == null || storeName == null || storeName.length() <= 0)
				throw new RecordStoreNotOpenException ("Database not open");

			Cursor 	cursor = null;
			try {
				// _id is the primary key, so at most one row should match; none becomes
				// RecordNotFoundException.
				cursor = database.query ("\"" + storeName + "\"", new String[] {"_id", "data"}, "_id=" + recordId, null, null, null, null);
				int nRecords = cursor.getCount();
				if (nRecords <= 0)
		    		throw new RecordNotFoundException ("Query failed");
				else if (nRecords > 1)
		    		throw new RecordStoreException ("Database error");
				cursor.moveToFirst ();
				// Column 1 is data, as ordered in the projection.
				return cursor.getBlob (1);
			}
			catch (SQLException ex) {
				throw ex;
			}
			finally {
				if (cursor != null)
					try {
						cursor.close ();
					} catch (Exception ex) {
					}
			}
	    }
	}
	
	
	/**
	 * Returns the registered sanitized names in query order, or null instead of an empty array
	 * when there are none, the database cannot be opened, or the query fails.
	 */
	static public String[] listStores (AppContext appContext) {

		String[] 	result = null;
		Cursor 		recordStores = null;;

	    synchronized (RecordStore.class) {
	    	
	    	RecordStore r = new RecordStore ();
			try {
				if (baseDirectory != null)
					r.database = SQLiteDatabase.openDatabase (baseDirectory.getPath (), null, SQLiteDatabase.CREATE_IF_NECESSARY);
				else
					r.database = appContext.getContext().openOrCreateDatabase ("talnolor_android.db", 0, null);
				if (r.database == null)
					return null;

				recordStores = r.database.query ("record_store_list", new String[] {"_id", "name"}, 
                                                 null, null, null, null, null);
				int nRecordStores = recordStores.getCount();
				if (nRecordStores <= 0)
					return null;
				
				result = new String [nRecordStores];
				recordStores.moveToFirst();
				for (int i = 0; i < nRecordStores; i++) {
					result[i] = recordStores.getString (1);
					recordStores.moveToNext ();
				}
			}
			catch (SQLException ex) {
				return null;
			}
			finally {
				if (recordStores != null)
					try {
						recordStores.close ();
					} catch (Exception ex) {
					}
				// The cursor is closed before its database, and the connection is closed even on
				// the early null returns.
				if (r.database != null)
					r.database.close ();
			}
			
			return result;
	    }
	}
}
