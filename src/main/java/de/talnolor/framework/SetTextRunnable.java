/*
 * Writes a captured text into the field's text view on the UI thread, for the location input
 * types.
 */
package de.talnolor.framework;

class SetTextRunnable implements Runnable {
    final InputField inputField;
    final String text;

    SetTextRunnable(InputField inputField, String text) {
        this.inputField = inputField;
        this.text = text;
    }

    @Override
    public void run() {
        this.inputField.textView.setText(this.text);
    }
}
