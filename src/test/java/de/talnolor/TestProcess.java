/*
 * Test host setting (named in robolectric.properties): the application of each test's app. Robolectric gives every
 * test a new database but keeps the app's static fields, so the record store cache would still hold the stores of an
 * earlier test, and the online configuration its downloaded values; a real process starts without them.
 */
package de.talnolor;

import android.app.Application;

import de.talnolor.android.AndroidTalnolorContext;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.main.OnlineConfig;

public class TestProcess extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity of the test is created, so the app starts
		// as it would in a fresh process.
		RecordStoreCache.deleteAll(new AndroidTalnolorContext(this));
		// Drops the configuration values an earlier test downloaded.
		OnlineConfig.getInstance(new AndroidTalnolorContext(this)).reset();
	}
}
