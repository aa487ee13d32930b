/*
 * Collects postal addresses from the contacts provider into a list of maps, one per address row,
 * sorted by display name. Each map holds key n for the name, a for the trimmed address and p for
 * the contact's photo bitmap or null. Without the READ_CONTACTS permission an empty list is
 * returned. An exception while reading ends the loop, but the rows collected before it are kept.
 */
package de.talnolor.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactAccessorNewApi extends ContactAccessor {
    private ArrayList<HashMap<String, Object>> contacts;

    @Override
    public ArrayList<HashMap<String, Object>> getContacts(Context context) {
        // A fresh list is made on each call, so the field always points at the latest result.
        contacts = new ArrayList<HashMap<String, Object>>();

        if (context.getPackageManager().checkPermission("android.permission.READ_CONTACTS",
                context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return contacts;
        }

        try {
            // The cursor is closed once its rows have been read.
            Cursor cursor = context
                    .getContentResolver()
                    .query(StructuredPostal.CONTENT_URI,
                            new String[]{StructuredPostal.CONTACT_ID, StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS},
                            null,
                            null,
                            StructuredPostal.DISPLAY_NAME);

            if (cursor != null) {
                try {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex(StructuredPostal.CONTACT_ID));
                        String name = cursor.getString(cursor.getColumnIndex(StructuredPostal.DISPLAY_NAME));
                        String address = cursor.getString(cursor.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));

                        // Rows lacking a name or an address are skipped, so the list can be
                        // shorter than the cursor.
                        if (name != null && address != null) {
                            HashMap<String, Object> row = new HashMap<String, Object>();
                            row.put("n", name);
                            row.put("a", address.trim());
                            // The photo is looked up by contact id, which opens one stream per
                            // row.
                            row.put("p", loadPhoto(context.getContentResolver(), id));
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

    /**
     * Builds the contact URI by appending id to Contacts.CONTENT_URI. Null also comes back when
     * the stream cannot be decoded, since BitmapFactory.decodeStream returns null in that case.
     */
    public static Bitmap loadPhoto(ContentResolver cr, long id) {
        // The photo stream is decoded and closed; null when the contact has no photo.
        InputStream input = Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                // A failed close is ignored because the bitmap has already been decoded.
                input.close();
            } catch (java.io.IOException e) {
                // ignore
            }
        }
    }
}
