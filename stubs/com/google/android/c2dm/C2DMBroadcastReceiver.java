/*
 * Stands in for the C2DM push client's broadcast receiver (com.google.android.c2dm), which the app's
 * manifest declares for the REGISTRATION and RECEIVE broadcasts of the push service: it hands each on
 * to the app's push receiver service (C2DMBaseReceiver), the service of the app that takes the intent.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent.getAction()).setPackage(context.getPackageName()).putExtras(intent));
	}
}
