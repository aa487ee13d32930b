/*
 * Stands in for the old Google Analytics tracker (GoogleAnalyticsTracker) under its obfuscated name
 * com.google.android.apps.analytics.i: it records and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class i {
	private static final i INSTANCE = new i();

	/** getInstance */
	public static i a() {
		return INSTANCE;
	}

	/** startNewSession */
	public void a(String accountId, Context context) {
	}

	/** a session flag */
	public void a(boolean value) {
	}

	/** trackPageView */
	public void a(String pageUrl) {
	}

	/** dispatch */
	public void b() {
	}

	/** stopSession */
	public void d() {
	}
}
