/*
 * Writes a given text into an InputScreen's field when run; skipped while the field is unbuilt.
 */
package de.talnolor.framework;

class TextSetter implements Runnable {
	TextSetter (InputScreen aScreen, String aText) {
		owner = aScreen; text = aText;
	}
	
	@Override
	public void run() {
		if (null != owner.inputField) owner.inputField.setText(text);
	}
	
	final InputScreen owner;
	final String  text;
}
