/*
 * Shows the clear button while the changed text is not empty and hides it otherwise; posted from
 * onTextChanged.
 */
package de.talnolor.framework;

class ShowClearRunnable implements Runnable {
    final InputField inputField;
    final CharSequence text;

    ShowClearRunnable(InputField inputField, CharSequence charSequence) {
        this.inputField = inputField;
        this.text = charSequence;
    }

    @Override
    public void run() {
        this.inputField.clearButton.setVisibility(this.text != null && this.text.length() > 0 ? 0 : 8);
    }
}
