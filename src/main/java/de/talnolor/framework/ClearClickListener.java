/*
 * Forwards a click on an input field's clear button to the tabbed screen's menu listener as that
 * field's clear command, and does nothing when there is no screen or listener.
 */
package de.talnolor.framework;

import android.view.View;

class ClearClickListener implements View.OnClickListener {
    final InputField inputField;
    final TabbedScreen handler;

    ClearClickListener(InputField inputField, TabbedScreen tabbedScreen) {
        this.inputField = inputField;
        this.handler = tabbedScreen;
    }

    @Override
    public void onClick(View v) {
        if (this.handler != null && this.handler.getMenuListener() != null) {
            this.handler.getMenuListener().onCommand(this.inputField.clearCommand, this.handler);
        }
    }
}
