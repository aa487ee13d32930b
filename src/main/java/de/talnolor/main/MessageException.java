/*
 * Checked exception that carries a message string, returned by getErrorText.
 */
package de.talnolor.main;

public class MessageException extends Exception {

	String message;

	public MessageException(String message) {
		this.message = message;
	}

	public String getErrorText() {
		return message;
	}

}
