/*
 * Sets a hint on the field's text view on the UI thread, using the value captured when the
 * runnable was posted.
 */
package de.talnolor.framework;

class SetHintRunnable implements Runnable {
    final InputField inputField;
    final String hint;

    SetHintRunnable(InputField inputField, String hint) {
        this.inputField = inputField;
        this.hint = hint;
    }

    @Override
    public void run() {
        this.inputField.textView.setHint(this.hint);
    }
}
