package de.talnolor.android;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the addresses of the contacts through the contacts API of the platform: ContactsContract
 * from API level 5 on, the older Contacts provider before. Each row holds the keys "n" (name),
 * "a" (address) and "p" (photo).
 */
public abstract class ContactAccessor {

	/**
	 * Each call creates a new accessor.
	 */
	public static ContactAccessor getInstance() {
		// ECLAIR is API level 5, the first level with ContactsContract.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			return new ContactAccessorNewApi();
		}
		return new ContactAccessorOldApi();
	}

	public abstract ArrayList<HashMap<String, Object>> getContacts(Context context);
}
