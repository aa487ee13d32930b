/*
 * Keeps an in-memory map from string keys to byte arrays, mirrored in a named record store where
 * each record is the key bytes, one zero byte, then the value bytes. Maps are shared per store
 * name through static tables, so every instance for the same name sees the same data and locks on
 * the same map. Only the first getInstance for a name loads from disk. put and remove touch single
 * records, while populate, clear and a load that repaired a key rewrite the whole store through
 * persist, renumbering every record.
 */
package de.talnolor.framework;

import java.util.Enumeration;
import java.util.Hashtable;

import de.talnolor.android.recordstore.RecordEnumeration;
import de.talnolor.android.recordstore.RecordStore;
import de.talnolor.android.recordstore.RecordStoreException;
import de.talnolor.android.recordstore.RecordStoreIOException;
import de.talnolor.main.TalnolorUtils;

public final class RecordStoreCache
{

	/**
	 * Per store name: stores maps to the key-to-value table and recordIds to the key-to-record-id
	 * table. Both are null until first use and reset by deleteAll and deleteStore, so the next
	 * getInstance reloads from disk.
	 */
	private static Hashtable<String, Hashtable> stores = null;
	private static Hashtable<String, Hashtable> recordIds = null;

	private Hashtable values;
	private Hashtable<String, Integer> recordIndexes;
	private String storeName;
    private AppContext context;
	
	/**
	 * Each call returns a new object, but calls with the same name share maps: two calls for "a"
	 * give two instances with one data set and a single load.
	 */
	public static synchronized RecordStoreCache getInstance(AppContext context, String storeName)
	{
		RecordStoreCache ret = null;

		if (stores == null)
		{
			stores = new Hashtable<String, Hashtable>();
			recordIds = new Hashtable<String, Hashtable>();
		}
		Hashtable h1 = (Hashtable) stores.get(storeName);
		if (h1 == null)
		{
			h1 = new Hashtable();
			Hashtable h2 = new Hashtable();
			stores.put(storeName, h1);
			recordIds.put(storeName, h2);
			ret = new RecordStoreCache(context, storeName, h1, h2, true);

		}
		else
		{
			Hashtable h2 = (Hashtable) recordIds.get(storeName);
			ret = new RecordStoreCache(context, storeName, h1, h2, false);

		}

		return ret;
	}

	private RecordStoreCache(AppContext context, String storeName, Hashtable h, Hashtable h2, boolean load)
	{

		this.values = h;
		this.recordIndexes = h2;
		this.storeName = storeName;
        this.context = context;

		if (load)
			load();
	}

	/**
	 * Strings are encoded with toBytes, byte arrays are kept as they are, and any other object is
	 * stored as its toString encoded. An entry that fails is logged and skipped, and the whole
	 * store is rewritten once at the end.
	 */
	public void populate(Hashtable otherValues)
	{
		synchronized (values)
		{
			Enumeration keys = otherValues.keys();
			while (keys.hasMoreElements())
			{
				try
				{
					String aKey = (String) keys.nextElement();
					Object val = otherValues.get(aKey);
					byte[] aValue;
					try
					{
						aValue = TalnolorUtils.toBytes((String) val);
					}
					catch (ClassCastException cce)
					{
						try
						{
							aValue = (byte[]) val;
						}
						catch (ClassCastException cce2)
						{
							aValue = TalnolorUtils.toBytes(val.toString());
						}
					}
					values.put(aKey, aValue);
				}
				catch (Exception e)
				{
					System.out.println("RMS-populate: Exception " + e.toString() + " caught.");
				}
			}
			
			persist();
		}
	}

	public void clear()
	{
		synchronized (values)
		{
			// Both maps must be emptied, since persist writes back every key still in values.
			values.clear();
			recordIndexes.clear();
			persist();
		}
	}

	public boolean contains(String key)
	{
		synchronized (values)
		{
			// A null key yields false.
			return key != null && values.containsKey(key);
		}
	}

	public byte[] getBytes(String key)
	{
		synchronized (values)
		{
			// Returns null when the key is absent.
			return (byte[]) values.get(key);
		}
	}

	public String getString(String key)
	{
		synchronized (values)
		{
			String ret;
			byte[] helper = getBytes(key);

			if (helper == null)
			{
				ret = null;
			}
			else
			{
				try
				{
					// If decoding throws, the bytes are read as Latin-1 instead of failing.
					ret = TalnolorUtils.bytesToString(helper);
				}
				catch (RuntimeException re)
				{          
					re.printStackTrace();
					// versuche ein Fallback auf Latin1
					ret = TalnolorUtils.bytesToLatin1(helper);
				}
			}

			return ret;
		}
	}

	public boolean isEmpty()
	{
		synchronized (values)
		{
			return values.isEmpty();
		}
	}

	public Enumeration keys()
	{
		synchronized (values)
		{
			return values.keys();
		}
	}

	/**
	 * Speichert den uebergebenen Wert fuer den uebergebenen Schluessel.
	 * 
	 * @param key
	 *            der Schluessel
	 * @param entry
	 *            der Wert
	 * @throws RuntimeException
	 *             wenn der Wert nicht gespeichert werden kann.
	 */

	
	public void put(String key, byte[] entry)
	{

		synchronized (values)
		{

			RecordStore rs = null;
			try
			{
				// Opened with create set to true, so the first put to a new store makes the store.
				rs = RecordStore.openStore(context, storeName, true);
				// Erzeuge neuen Record-String der Form "KEY\0xxxxxx"
				byte[] p1 = { 0 };
				byte[] p2 = TalnolorUtils.toBytes(key);
				byte[] p3 = TalnolorUtils.concat(p1, entry);
				byte[] toSave = TalnolorUtils.concat(p2, p3);

				// An existing key overwrites its own record id, while a new key appends a record
				// and remembers the id it was given.
				if (values.containsKey(key))
				{
					// Update Record
					int next = ((Integer) recordIndexes.get(key)).intValue();
					rs.setRecord(next, toSave, 0, toSave.length);
				
				}
				else
				{
					// Store new Record
					int next=rs.addRecord(toSave, 0, toSave.length);
					
					recordIndexes.put(key,next);
				}

				// The map changes only after the record is written, so a failed write leaves the
				// cache as it was; the failure surfaces as a RuntimeException carrying only the
				// message.
				values.put(key, entry);
			}
			catch (Exception e2)
			{
				throw new RuntimeException(e2.toString());
			}
			finally
			{
				if (rs != null)
					try
				{
					rs.closeStore();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void putString(String key, String entry)
	{
		synchronized (values)
		{
			put(key, TalnolorUtils.toBytes(entry));
		}
	}

	public void remove(String key)
	{
		synchronized (values)
		{
			// Removing an absent key does nothing and opens no store.
			if (values.containsKey(key))
			{
				values.remove(key);
				// The entry leaves memory first. If the store cannot be opened or the record
				// deleted because of a RecordStoreIOException, the removal stays in memory only.
				int next = ((Integer) recordIndexes.remove(key)).intValue();

				RecordStore rs = null;
				try
				{
					rs = RecordStore.openStore(context, storeName, false);
					rs.deleteRecord(next);
				}
				catch (RecordStoreIOException rsioex)
				{
				}
				catch (Throwable e2)
				{
					throw new RuntimeException(e2.toString());
				}
				finally
				{
					if (rs != null)
						try
					{
						rs.closeStore();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}

	public int size()
	{
		synchronized (values)
		{
			return values.size();
		}
	}

	public static synchronized void deleteAll(AppContext context)
	{
		// Drops the cache of every store, so instances already handed out keep maps that no longer
		// belong to the static tables.
		stores = null;
		recordIds = null;
        String[] recordStores = RecordStore.listStores(context);
		if (recordStores != null)
		{
			for (int i = 0; i < recordStores.length; i++)
			{
				try
				{
					System.out.print("Delete RecordStore " + recordStores[i] + "...");
					// A store that cannot be deleted is logged and skipped; the loop carries on
					// with the rest.
					RecordStore.deleteStore(context, recordStores[i]);
					System.out.println(" done");
				}
				catch (RecordStoreException e)
				{
					System.out.println("Couldn't delete RecordStore " + recordStores[i]);
				}
			}
		}
	}

	public static synchronized void deleteStore(AppContext context, String storeName)
	{
		// Clears the cached maps of all stores, not only the one named here.
		stores = null;
		recordIds = null;
		try
		{
			System.out.print("Delete RecordStore " + storeName + "...");
			RecordStore.deleteStore(context, storeName);
			System.out.println(" done");
		}
		catch (RecordStoreException e)
		{
			System.out.println("Couldn't delete RecordStore " + storeName);
		}
	}

	// -- Private Methods ------------------------------------------------------------------------

	private void load()
	{
		RecordEnumeration re = null;
		RecordStore rs = null;

		// A store that cannot be opened leaves both maps empty, so a missing store loads as an
		// empty cache.
		this.values.clear();
		this.recordIndexes.clear();

		boolean encodingRepaired = false;
		try
		{
			try
			{
				rs = RecordStore.openStore(context, storeName, false);
			}
			catch (RecordStoreIOException rsioex)
			{
				// Store maybe does not exist -> ignore
				return;
			}
			re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				int recordID = re.nextRecordId();
				byte[] record = rs.getRecord(recordID);

				for (int i = 0; i < record.length; i++)
				{
					// Splits at the first zero byte, so keys must not contain a zero byte while
					// values may; a record with no zero byte is skipped.
					if (record[i] == 0)
					{
						byte[] kb = TalnolorUtils.copyRange(record, 0, i);
						byte[] vb = TalnolorUtils.copyRange(record, i + 1, record.length);
						String key = null;
						try
						{
							key = TalnolorUtils.bytesToString(kb);
						}
						catch (RuntimeException re2)
						{
							re2.printStackTrace();
							// versoch's mit Latin 1
							key = TalnolorUtils.bytesToLatin1(kb);
							encodingRepaired = true;
						}

						// If two records hold the same key, the later one in the enumeration wins.
						values.put(key, vb);
						recordIndexes.put(key, recordID);
						break;
					}
				}

			}
		}
		catch (Throwable e2)
		{
			throw new RuntimeException(e2.toString());
		}
		finally
		{
			if (re != null)
				re.destroy();
			if (rs != null)
				try
				{
					rs.closeStore();
				}
				catch (Exception ex)
				{
				}
		}
		// Speicher nachtraeglich etwas richtig ab
		if (encodingRepaired)
			persist();
	}

	private void persist()
	{
		RecordStore rs = null;
		try
		{
			try
			{
				// The store is deleted and rebuilt, giving all records new ids; that is why
				// recordIndexes is refilled below.
				RecordStore.deleteStore(context, storeName);
			}
			catch (RecordStoreIOException rsioex)
			{
			}
			rs = RecordStore.openStore(context, storeName, true);
			// keys and getBytes lock values again; the lock is reentrant, so calls from populate
			// and clear, which already hold it, do not block.
			Enumeration e = keys();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				byte[] entry = getBytes(key);

				byte[] p1 = { 0 };
				byte[] p2 = TalnolorUtils.toBytes(key);
				byte[] p3 = TalnolorUtils.concat(p1, entry);
				byte[] toSave = TalnolorUtils.concat(p2, p3);

				// Store new Record
				int next=rs.addRecord(toSave, 0, toSave.length);
				
				recordIndexes.put(key, next);
			}
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
			throw new RuntimeException(e2.toString());
		}
		finally
		{
			if (rs != null)
				try
				{
					rs.closeStore();
				}
				catch (Exception e)
				{
				}
		}
	}

}
