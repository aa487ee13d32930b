package de.talnolor.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Builds a dialog from a content view and one or two buttons. With a timeout the second button
 * counts the seconds down and presses itself when the time is up.
 */
public class TimedDialogHelper {

	private final Context context;

	private String primaryText;
	private View.OnClickListener primaryListener;

	private String secondaryText;
	private View.OnClickListener secondaryListener;
	/**
	 * -1 means no countdown until setSecondaryButton sets a positive timeout.
	 */
	private long timeout = -1;
	private String countdownText;

	private View content;

	/**
	 * Set by createDialog. startCountdown needs it, so call createDialog first.
	 */
	Button secondaryButton;

	public TimedDialogHelper(Context context) {
		this.context = context;
	}

	public void setPrimaryButton(String text, View.OnClickListener listener) {
		primaryText = text;
		primaryListener = listener;
	}

	/**
	 * @param timeout milliseconds until the button presses itself, 0 or less for never
	 * @param countdownText shown after the remaining seconds while counting down
	 */
	public void setSecondaryButton(String text, View.OnClickListener listener, long timeout, String countdownText) {
		secondaryText = text;
		secondaryListener = listener;
		this.timeout = timeout;
		this.countdownText = countdownText;
	}

	public void setContent(View content) {
		this.content = content;
	}

	public Dialog createDialog() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		if (content != null) {
			root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		if (primaryText != null) {
			Button primary = new Button(context);
			primary.setText(primaryText);
			primary.setOnClickListener(primaryListener);
			// Width 0 with weight 1 splits the row evenly between the buttons.
			buttons.addView(primary, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		if (secondaryText != null) {
			secondaryButton = new Button(context);
			secondaryButton.setText(secondaryText);
			secondaryButton.setOnClickListener(secondaryListener);
			buttons.addView(secondaryButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		}
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The dialog holds root as its content; showing it is up to the caller.
		Dialog dialog = new Dialog(context);
		dialog.setContentView(root);
		return dialog;
	}

	/**
	 * Starts counting down on the second button; does nothing without a second button or timeout.
	 */
	public void startCountdown() {
		// A missing button or a timeout of 0 or less leaves the button label unchanged.
		if (secondaryButton == null || timeout <= 0) {
			return;
		}
		// The end time is fixed here, so the countdown runs from this call, not from createDialog.
		final long end = System.currentTimeMillis() + timeout;
		secondaryButton.post(new Runnable() {
			@Override
			public void run() {
				// The time left is read from the clock each tick, so late ticks do not stretch the
				// countdown.
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					// The plain label is restored before clicking, so the listener sees the
					// original text.
					secondaryButton.setText(secondaryText);
					secondaryButton.performClick();
				} else {
					// This rounds up: 1500 ms left shows 2 and 1 ms shows 1, so 0 is never shown.
					secondaryButton.setText(secondaryText + " (" + ((left + 999) / 1000)
							+ (countdownText != null ? " " + countdownText : "") + ")");
					// Checks again one second later until the time is up.
					secondaryButton.postDelayed(this, 1000);
				}
			}
		});
	}
}
