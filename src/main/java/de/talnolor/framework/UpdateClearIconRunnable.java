/*
 * Shows or hides the clear button by whether the field's current value from getTag is empty;
 * posted after setTag.
 */
package de.talnolor.framework;

class UpdateClearIconRunnable implements Runnable {
    final InputField inputField;

    UpdateClearIconRunnable(InputField inputField) {
        this.inputField = inputField;
    }

    @Override
    public void run() {
        this.inputField.clearButton.setVisibility(this.inputField.getTag() != null && ((String)this.inputField.getTag()).length() != 0 ? 0 : 8);
    }
}
