/*
 * Lets the search code show or hide the empty-list message.
 */
package de.talnolor.framework;

interface TrainSearchStatusCallback
{
	void setStatus(boolean showMessage, String message);
}
