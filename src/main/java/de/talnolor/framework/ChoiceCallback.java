/*
 * Handles the yes/no answer of the code 6 startup confirm screen: it passes the answer to the
 * result's own listener, then resumes the startup chain with the next result.
 */
package de.talnolor.framework;

class ChoiceCallback implements de.talnolor.main.FlagChangeListener {

	final StartupTask parent;
	final de.talnolor.main.StartupResult result;

	ChoiceCallback(StartupTask parent, de.talnolor.main.StartupResult result) {
		this.parent = parent;
		this.result = result;
	}

	@Override
	public void onToggle(boolean state, int code) {
		this.result.getListener().onToggle(state, code);

		parent.handleResult(result.getNext());

	}

}
