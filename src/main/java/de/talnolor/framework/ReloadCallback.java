/*
 * Closing the code 3 startup message dialog exits the app, so the startup chain stops there.
 */
package de.talnolor.framework;

class ReloadCallback implements de.talnolor.main.PageListener {

	final TalnolorBaseApp activity;

	ReloadCallback(TalnolorBaseApp activity) {
		this.activity = activity;
	}

	@Override
	public void onPageChanged(int code) {
		// Close App...
		activity.exit();
	}

}
