/*
 * Fills the same list-of-maps shape as the newer accessor, with keys n, a and p, from the older
 * Contacts API's contact methods, sorted by display name. Without READ_CONTACTS the list is empty,
 * and an exception stops reading but keeps the rows already added.
 */
package de.talnolor.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Contacts.ContactMethods;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAccessorOldApi extends ContactAccessor {
    private ArrayList<HashMap<String, Object>> contacts;

    @Override
    public ArrayList<HashMap<String, Object>> getContacts(Context context) {
        contacts = new ArrayList<HashMap<String, Object>>();

        if (context.getPackageManager().checkPermission("android.permission.READ_CONTACTS",
                context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return contacts;
        }

        try {
            // The selection keeps only rows of the postal kind.
            Cursor cursor = context.getContentResolver().query(ContactMethods.CONTENT_URI,
                    new String[]{"person", ContactMethods.DISPLAY_NAME, ContactMethods.DATA}, "kind=" + android.provider.Contacts.KIND_POSTAL,
                    null, ContactMethods.DISPLAY_NAME);

            if (cursor != null) {
                try {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("person"));
                        String name = cursor.getString(cursor.getColumnIndex(ContactMethods.DISPLAY_NAME));
                        String address = cursor.getString(cursor.getColumnIndex(ContactMethods.DATA));

                        // Rows missing a name or an address are dropped.
                        if (name != null && address != null) {
                            HashMap<String, Object> row = new HashMap<String, Object>();
                            row.put("n", name);
                            row.put("a", address.trim());
                            // No photo is loaded here; p is set to null so every map has the same
                            // keys as in the newer accessor.
                            row.put("p", null);
                            contacts.add(row);
                        }
                    } while (cursor.moveToNext());
                }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return contacts;
    }
}
