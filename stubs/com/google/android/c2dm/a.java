/*
 * Stands in for the C2DM push client's messaging helper (C2DMessaging) under its obfuscated name
 * com.google.android.c2dm.a, and for the C2DM service it asks. A registration request is answered as
 * the service answers it: with a registration id made here for this app and sender, broadcast to the
 * app in a REGISTRATION intent, which the C2DM receiver hands to the app's push receiver service, which
 * stores it (C2DMBaseReceiver). It sends nothing else by itself.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class a {
	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String REGISTRATION = "dm_registration";

	/** getRegistrationId: "" while not registered */
	public static String a(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION, "");
	}

	/** register with the given sender: the service makes a registration id and broadcasts it to the app */
	public static void a(Context context, String senderId) {
		String registrationId = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + senderId).getBytes()) + "-"
				+ Long.toHexString(System.nanoTime());
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(context.getPackageName())
				.addCategory(context.getPackageName()).putExtra("registration_id", registrationId));
	}

	/** the id the app sends as its user id; guess: the registration id, "" while not registered */
	public static String d(Context context) {
		return a(context);
	}

	static void store(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REGISTRATION, registrationId).apply();
	}
}
