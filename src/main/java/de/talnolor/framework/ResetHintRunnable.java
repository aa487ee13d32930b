/*
 * Copies the field's current hint into its text view on the UI thread; clearText posts it.
 */
package de.talnolor.framework;

class ResetHintRunnable implements Runnable {
    final InputField inputField;

    ResetHintRunnable(InputField inputField) {
        this.inputField = inputField;
    }

    @Override
    public void run() {
        this.inputField.textView.setHint(this.inputField.hint);
    }
}
