/*
 * When the code 2 startup message dialog is closed, this continues the startup chain with the next
 * result; the page code is ignored.
 */
package de.talnolor.framework;

class ProgressResultCallback implements de.talnolor.main.PageListener {

	final StartupTask parent;
	final de.talnolor.main.StartupResult result;

	ProgressResultCallback(StartupTask parent, de.talnolor.main.StartupResult result) {
		this.parent = parent;
		this.result = result;
	}

	@Override
	public void onPageChanged(int code) {
		this.parent.handleResult(result.getNext());
	}

}
