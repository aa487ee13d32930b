package de.talnolor.android;

import android.content.Intent;

/**
 * Receives the results of activities started by the app (TalnolorBaseApp.addActivityResultListener).
 */
public interface ActivityResultListener {

	/**
	 * Called with the request code the activity was started with and its result.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
