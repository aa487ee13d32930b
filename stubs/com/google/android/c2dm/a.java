/*
 * Stands in for the C2DM push client's messaging helper (C2DMessaging) under its obfuscated name
 * com.google.android.c2dm.a. There is no C2DM service: a registration request goes nowhere, so the
 * stored registration stays empty ("not registered") unless a registration intent reaches
 * C2DMBaseReceiver.
 */
package com.google.android.c2dm;

import android.content.Context;

public class a {
	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String REGISTRATION = "dm_registration";

	/** getRegistrationId: "" while not registered */
	public static String a(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION, "");
	}

	/** register with the given sender: no C2DM service answers */
	public static void a(Context context, String senderId) {
	}

	/** the id the app sends as its user id; guess: the registration id, "" while not registered */
	public static String d(Context context) {
		return a(context);
	}

	static void store(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REGISTRATION, registrationId).apply();
	}
}
