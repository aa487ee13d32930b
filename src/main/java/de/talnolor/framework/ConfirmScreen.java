package de.talnolor.framework;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import de.talnolor.main.FlagChangeListener;

/**
 * Yes/no question whose answer goes to resultListener.onToggle with the given code: true for yes,
 * false for no or cancel.
 */
public final class ConfirmScreen extends DialogContent implements
		DialogInterface.OnCancelListener, DialogInterface.OnClickListener, ActionListener
{

	private Command yesButton = null;

	private Command noButton = null;

	private FlagChangeListener resultListener = null;

	private int resultCode;

	AlertDialog dialog = null;

	/**
	 * Erzeugt eine Sicherheitsabfrage
	 *
	 * @param caller
	 *            Anwendungskontext
	 * @param caption
	 *            Ueberschrift, die angezeigt wird
	 * @param text
	 *            Frage, die angezeigt wird (muss keinen Text enthalten)
	 * @param resultListener
	 *            Listener, der Nachrichtung bei Reaktion auf die Anfrage
	 *            erhaelt
	 * @param returnCode
	 *            Code, der zurueckgesendet wird
	 */
	public ConfirmScreen(AppContext caller,
			FlagChangeListener resultListener, String caption, String text,
			int returnCode)
	{
		// Uses the default CMD_YES and CMD_ABORT labels.
		this(caller, resultListener, caption, text, returnCode, Texts
				.getText("CMD_YES"), Texts.getText("CMD_ABORT"));
	}

	/**
	 * Erzeugt eine Sicherheitsabfrage mit Warnungs-Ueberschrift
	 *
	 * @param caller
	 *            Anwendungskontext
	 * @param text
	 *            Frage, die angezeigt wird (muss keinen Text enthalten)
	 * @param resultListener
	 *            Listener, der Nachrichtung bei Reaktion auf die Anfrage
	 *            erhaelt
	 * @param returnCode
	 *            Code, der zurueckgesendet wird
	 */
	public ConfirmScreen(AppContext caller,
			FlagChangeListener resultListener, String text, int returnCode)
	{
		// Uses the CAP_WARN caption with the default button labels.
		this(caller, resultListener, Texts.getText("CAP_WARN"), text,
				returnCode, Texts.getText("CMD_YES"), Texts
						.getText("CMD_ABORT"));
	}

	/**
	 * Erzeugt eine Sicherheitsabfrage mit Hinweis-Ueberschrift
	 *
	 * @param caller
	 *            Anwendungskontext
	 * @param text
	 *            Frage, die angezeigt wird (muss keinen Text enthalten)
	 * @param resultListener
	 *            Listener, der Nachrichtung bei Reaktion auf die Anfrage
	 *            erhaelt
	 * @param returnCode
	 *            Code, der zurueckgesendet wird
	 * @param yesText
	 *            Text des Ja-Buttons
	 * @param noText
	 *            Text des Nein-Buttons
	 */
	public ConfirmScreen(AppContext caller,
			FlagChangeListener resultListener, String text, int returnCode,
			String yesText, String noText)
	{
		// Uses the CAP_HINT caption with the caller's button labels.
		this(caller, resultListener, Texts.getText("CAP_HINT"), text,
				returnCode, yesText, noText);
	}

	/**
	 * Erzeugt eine Sicherheitsabfrage
	 *
	 * @param caller
	 *            Anwendungskontext
	 * @param caption
	 *            Ueberschrift, die angezeigt wird
	 * @param text
	 *            Frage, die angezeigt wird (muss keinen Text enthalten)
	 * @param resultListener
	 *            Listener, der Nachrichtung bei Reaktion auf die Anfrage
	 *            erhaelt
	 * @param returnCode
	 *            Code, der zurueckgesendet wird
	 */
	public ConfirmScreen(AppContext caller,
			FlagChangeListener resultListener, String caption, String text,
			int returnCode, String yesText, String noText)
	{
		// The timed flag is passed on but never read.
		this(caller, resultListener, caption, text, returnCode, yesText, noText, false);
	}
	/**
	 * Erzeugt eine Sicherheitsabfrage
	 *
	 * @param caller
	 *            Anwendungskontext
	 * @param caption
	 *            Ueberschrift, die angezeigt wird
	 * @param text
	 *            Frage, die angezeigt wird (muss keinen Text enthalten)
	 * @param resultListener
	 *            Listener, der Nachrichtung bei Reaktion auf die Anfrage
	 *            erhaelt
	 * @param returnCode
	 *            Code, der zurueckgesendet wird
	 * @param timed
	 *            wird nicht ausgewertet
	 */
	public ConfirmScreen(AppContext caller,
			FlagChangeListener resultListener, String caption, String text,
			int returnCode, String yesText, String noText, boolean timed)
	{
		super(caller);

		// Ja/Nein-Buttons

		yesButton = new Command(yesText, Command.OK, 1);
		addMenuItem(yesButton);

		noButton = new Command(noText, Command.CANCEL, 2);
		addMenuItem(noButton);

		setMenuListener(this);

		this.resultListener = resultListener;
		resultCode = returnCode;

		// The AlertDialog is built later on the UI thread, so dialog and getDialog stay null until
		// that runnable has run.
		caller.getTalnolorApp().runOnUiThread(
				   new DialogCreator(this, caller, caption, text, yesText, this, noText, this));
	}

	public boolean canBeClosed()
	{
		return false;
	}

	/**
	 * The dialog offers no "don't ask again" choice, so the question stays on.
	 */
	public boolean isDontAskAgain()
	{
		return false;
	}

	@Override
	public final void onCommand(Command c, TalnolorFragment fragment)
	{
		// Commands other than OK and CANCEL are ignored.
		if (c.getType() == Command.OK)
		{
			resultListener.onToggle(true, resultCode);
		}
		else if (c.getType() == Command.CANCEL)
		{
			resultListener.onToggle(false, resultCode);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
	 *      int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// BUTTON1 is the positive (yes) button and BUTTON2 the negative one. Any other button id
		// is ignored.
		if (which == DialogInterface.BUTTON1)
		{
			onCommand(yesButton, this);
		}
		else if (which == DialogInterface.BUTTON2)
		{
			onCommand(noButton, this);
		}
	}


	@Override
	public Dialog getDialog() {
		return dialog;
	}


	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// A cancelled dialog (back key, touch outside) counts as no, so the listener still
		// receives an answer.
		onCommand(noButton, this);
	}
}
