/*
 * Handles the yes/no answer of the code 5 startup confirm screen. Yes starts the updater activity
 * in this app's package and finishes the current activity; no continues the startup chain with the
 * next result.
 */
package de.talnolor.framework;

import android.content.Intent;

import de.talnolor.main.FlagChangeListener;

class UpdaterCallback implements FlagChangeListener {

	final StartupTask parent;
	final de.talnolor.main.StartupResult result;

	UpdaterCallback(StartupTask parent, de.talnolor.main.StartupResult result) {
		this.parent = parent;
		this.result = result;
	}

	@Override
	public void onToggle(boolean state, int code) {
		if (state) {
			// Starte Updater...
			Intent intent = new Intent();
			// The class is given by name, so it is resolved at run time inside this app's package.
			intent.setClassName(parent.activity.getPackageName(), "de.talnolor.updater.MainActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parent.activity.startActivity(intent);
			parent.activity.finish();
		} else {
			parent.handleResult(result.getNext());
		}
	}

}
