/*
 * Builds the autocomplete text view for an InputField on the UI thread. It registers the field as
 * focus listener, fills the suggestion adapter through updateAdapter and routes picked suggestions
 * to a SuggestionClickListener.
 */
package de.talnolor.framework;

import android.widget.AutoCompleteTextView;

import de.talnolor.android.ViewBuilder;

class InitAutoCompleteRunnable implements Runnable {
    final InputField inputField;

    InitAutoCompleteRunnable(InputField inputField) {
        this.inputField = inputField;
    }

    @Override
    public void run() {
        this.inputField.textView = (AutoCompleteTextView)ViewBuilder.createInputField(this.inputField.host.getTalnolorApp(), this.inputField.text, this.inputField.hint);
        ((AutoCompleteTextView)this.inputField.textView).setThreshold(1);
        this.inputField.textView.setOnFocusChangeListener(this.inputField);
        this.inputField.updateAdapter();
        ((AutoCompleteTextView)this.inputField.textView).setOnItemClickListener(new SuggestionClickListener(this));
    }
}
