/*
 * Builds the contact suggestion index on a background thread and assigns it to the adapter's
 * contactItems. When contacts are disabled or READ_CONTACTS is denied, an empty SuggestionList is
 * assigned instead. Otherwise the static sharedContactIndex is filled from ContactAccessor by the
 * first loader that gets this far, and later loads reuse it. Each contact name is split into
 * lowercase words, and each word gets a SuggestionGroup pointing at that contact's LocationItem.
 */
package de.talnolor.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import de.talnolor.framework.CachedImage;
import de.talnolor.main.Location2;

import java.util.ArrayList;
import java.util.HashMap;

class ContactLoader implements Runnable {
	final LocationResultAdapter owner;

	ContactLoader(LocationResultAdapter owner) {
		this.owner = owner;
	}

	public void run() {
		// Locks the class object so that loaders started by different adapters cannot build the
		// static index at the same time.
		synchronized (getClass()) {
			ContactAccessor accessor;
			if (!owner.useContacts) {
				owner.contactItems = new SuggestionList(owner);
			} else if (owner.context.getContext().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, owner.context.getContext().getPackageName()) == PackageManager.PERMISSION_DENIED) {
				owner.contactItems = new SuggestionList(owner);
			} else {
				if (LocationResultAdapter.sharedContactIndex == null) {
					// Assigned before the loop, so later loaders that take the lock find it
					// non-null and reuse it.
					LocationResultAdapter.sharedContactIndex = new SuggestionList(owner);
					accessor = ContactAccessor.getInstance();
					ArrayList<HashMap<String, Object>> results;
					try {
						results = accessor.getContacts(owner.context.getContext());
					} catch (SecurityException e) {
						// Returns without assigning contactItems, so it keeps its old value (null
						// on the first load); the filter code skips a null list.
						return;
					}
					int count = results.size();
					for (int i = 0; i < count; ++i) {
						HashMap<String, Object> addr = results.get(i);
						String name = (String) addr.get("n");
						String address = (String) addr.get("a");
						// Line breaks become commas, e.g. "Main St 1\n12345 Town" becomes "Main St
						// 1,12345 Town".
						Location2 place = new Location2(address.replaceAll("[\\n\\r]", ","));
						place.setSelected(true);
						Bitmap bitmap = new CachedImage(owner.context, "haf_map", "ADDRESS").getBitmap();
						LocationItem item = new LocationItem(owner, name, address, bitmap, place, 1);
						item.recent = true;
						// Splits on runs of non-word characters, so "Anna-Lena Meier" gives
						// "Anna", "Lena", "Meier"; a leading separator yields an empty first part,
						// which the check below skips.
						String[] words = name.split("\\W+");
						for (String part : words) {
							String word = part.trim().toLowerCase();
							if (word.length() == 0) {
								continue;
							}
							SuggestionGroup group = new SuggestionGroup(owner, word, item);
							LocationResultAdapter.sharedContactIndex.addGroup(group);
						}
					}
				}
				owner.contactItems = LocationResultAdapter.sharedContactIndex;
			}
		}
	}
}
