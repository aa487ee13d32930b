/*
 * Stands in for the C2DM push client's C2DMBaseReceiver (com.google.android.c2dm): a service that turns
 * the C2DM intents it is handed (by C2DMBroadcastReceiver) into the callbacks below. The registration
 * comes from the stand-in in a.java; no push message arrives on its own.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

	public C2DMBaseReceiver() {
		super("C2DMBaseReceiver");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onRegistered(Context context, String registrationId) {
	}

	protected void onUnregistered(Context context) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(this, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			if (intent.getStringExtra("error") != null) {
				onError(this, intent.getStringExtra("error"));
			} else if (intent.getStringExtra("unregistered") != null) {
				a.store(this, "");
				onUnregistered(this);
			} else {
				a.store(this, intent.getStringExtra("registration_id"));
				onRegistered(this, intent.getStringExtra("registration_id"));
			}
		}
	}
}
