package de.talnolor.framework;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.talnolor.main.CancellableRequest;
import de.talnolor.main.PageListener;

import java.util.Vector;

/**
 * Runs task on a worker thread behind a progress dialog. state 0 waits for confirmation, 1 means
 * running, and 2 means cancelled or finished.
 */
public final class WaitDialog extends DialogContent implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener, ActionListener, CancellableRequest,
		Runnable
{
	// Status der Verbindungsaufnahme

	int state;

	// Kontrollflächen

	Command okButton = new Command(Texts.getText("CMD_OK"), Command.OK,
			1);

	Command cancelButton = new Command(Texts.getText("CMD_ABORT"), Command.CANCEL,
			2);

	Command abortButton = new Command(Texts.getText("CMD_ABORT"), Command.TYPE_STOP,
			2);

	// Attribute der Verbindungsaufnahme

	Vector messages;

	Vector logLines = new Vector();

	int byteCount = 0;

    protected de.talnolor.android.TimedDialogHelper dialogBuilder;

	private boolean askEnabled = true;

	LinearLayout layout = null;

	private ProgressBar progressBar = null;

	TextView titleView = null;

	TextView momentView = null;

	TextView sizeView = null;

	TextView infoView = null;

	String progressInfo;

	Toast toast = null;

	String logText = "";

	Dialog dialog = null;

    private HttpRequestTask tracker = null;

	private Thread worker;

	String title;

	// Daten der Verbindungsaufnahme

	private Runnable task;

	private PageListener commandListener;

	private int cancelCode;

	private View.OnClickListener clickListener;

	int resultCode;
  private String message;
  /**
	 * Fuehrt eine Aktion aus und meldet einen Abbruch mit dem spezifizierten
	 * Befehlswert an commandListener
	 *
	 * @param task
	 *            Aktion, die ausgefuehrt wird
	 * @param message
	 *            Text, der dem Benutzer angezeigt wird
	 * @param commandListener
	 *            Listener, der Nachrichtung bei Reaktion auf die Anfrage
	 *            erhaelt
	 * @param nextCommand
	 *            Wert, der an commandListener gesendet wird
	 */
	public WaitDialog(AppContext caller,
			String message, Runnable task, PageListener commandListener, int nextCommand)
	{
		this(caller, message, task, null, null, -1L, null, commandListener, nextCommand);
	}

	/**
	 * Fuehrt eine Aktion aus und meldet einen Abbruch mit dem spezifizierten
	 * Befehlswert an commandListener
	 *
	 * @param caller
	 *            Anwendungskontext
	 * @param task
	 *            Aktion, die ausgefuehrt wird
	 * @param message
	 *            Text, der dem Benutzer angezeigt wird
	 * @param commandListener
	 *            Listener, der Nachrichtung bei Reaktion auf die Anfrage
	 *            erhaelt
	 * @param command
	 *            Wert, der an commandListener gesendet wird
	 */
	public WaitDialog(AppContext caller,
			String message, Runnable task, String buttonText, View.OnClickListener okListener,
			long timeout,
			String countdownText, PageListener commandListener, int command)
	{
		// dialog, dialogBuilder, messages and toast are set only when DialogSetupTask runs on the
		// UI thread, and they are null until then. A null buttonText leaves out the second button.
		super(caller);

		this.message = message + "\n\n" + Texts.getText("AW_INTVERB");

		this.task = task;
		this.commandListener = commandListener;
		cancelCode = command;
		clickListener = okListener;

		// Titeltext

		title = Texts.getText("AW_TITLE");

		// Meldungstext

		layout = new LinearLayout(talnolorContext.getTalnolorApp());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		// Fortschrittsanzeige

		titleView = createTextView();

		momentView = createTextView();

		// Uses the inverse large spinner above SDK 3 and the plain large one otherwise.
		progressBar = de.talnolor.android.ViewBuilder
				.createProgressBar(
						talnolorContext.getContext(),
						AppHelper.getSdkVersion() > 3 ? android.R.attr.progressBarStyleLargeInverse
								: android.R.attr.progressBarStyleLarge);

		layout.addView(progressBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		sizeView = createTextView();

		infoView = createTextView();

		// Dialog aufbauen

		talnolorContext.getTalnolorApp().runOnUiThread(
      new DialogSetupTask(this, buttonText, timeout, countdownText, this, this));
	}

	/**
	 * Aktualisiert den Dialog
	 */
	private void updateUi()
	{
		talnolorContext.getTalnolorApp().runOnUiThread(new ProgressUpdater(this));
	}

	/**
	 * Zeigt den Dialog an und startet ggf. direkt die Aktion
	 */
	@Override
	public void onShowContent()
	{
    super.onShowContent();

		updateUi();

    // Needs dialogBuilder, so DialogSetupTask must already have run.
    dialogBuilder.startCountdown();

		// Direkt zur Aktion springen?

		if (!isAskEnabled(talnolorContext))
		{
			// With asking off, the task starts at once, as if OK had been pressed.
			onCommand(okButton, this);
		}
	}

	/**
	 * Antwortet auf Nutzeraktionen
	 */
	@Override
	public void onCommand(final Command c, TalnolorFragment fragment)
	{
		// Verbindungsaufbau

		if (state == 0)
		{
			// Verbindung herstellen

			if (c == okButton)
			{
				// OK in state 0 starts the task. Any other pairing of state and command is
				// ignored.
				state = 1;

				removeMenuItem(okButton);
				removeMenuItem(cancelButton);

				if (askEnabled)
				{
					// The abort command is offered only when askEnabled is set.
					addMenuItem(abortButton);
				}

				updateUi();

        // The connection tracker exists before the worker starts, so the task and an abort can
        // reach it through getConnection.
        tracker = new HttpRequestTask(talnolorContext);

				// Eigentliche Aktion losschicken

				worker = new Thread(task);
				// A second thread waits for this worker and handles a cancel.
				worker.start();

				// Überwachungsthread losschicken

				new Thread(this).start();
			}

			else if (c == cancelButton)
			{
				// Abbruch vor Verbindungsaufbau

				commandListener.onPageChanged(cancelCode);

			}
		}

		// Aktion laeuft

		else if (state == 1)
		{
			// Abbruch auf Benutzerniveau

			if (c == abortButton)
			{
				// The state changes to 2 before the tracker is cancelled, so the task sees
				// isCancelled while its request stops.
				state = 2;

				updateUi();

				tracker.cancel();
			}
		}
	}

	/**
	 * Setzt den Meldungstext
	 */
	@Override
	public void setStatusText(String msg)
	{
		// messages starts with five null slots, so a null last entry never matches and the first
		// message is shown.
		if (messages.size() > 0 && !msg.equals(messages.lastElement()))
		{
			talnolorContext.getTalnolorApp().postMessage(msg, false);
		}
	}

	/**
	 * Stellt fest ob abgebrochen wurde
	 */
	@Override
	public boolean isCancelled()
	{
		return state == 2;
	}

	/**
	 * Ueberwacht den Hauptthread
	 */
	@Override
	public void run()
	{
		// Warten bis Thread beendet ist

		try
		{
			// After the worker ends, only state 2 closes the dialog and reports. A normal finish
			// ends this thread silently.
			worker.join();
		}
		catch (InterruptedException e)
		{
			// An interrupted wait is treated as a cancel.
			state = 2;
			tracker.cancel();
		}

		// Abbruch vor Beendigung

		if (state == 2)
		{
			// Dialog ausblenden, kann schon ausgeblendet sein

			if (dialog.isShowing())
			{
				dialog.dismiss();
			}

			// Meldung an Befehlslistener senden

			if (clickListener != null && resultCode == -2)
			{
				// resultCode -2 comes from the secondary button. It calls okListener with a null
				// view instead of reporting cancelCode.
				clickListener.onClick(null);
			}
			else
			{
				commandListener.onPageChanged(cancelCode);
			}
		}
	}

	/**
	 * Liest aus, ob vor dem Start der Aktion nachgefragt werden soll
	 *
	 * @param context
	 *            AppContext
	 */
	public static boolean isAskEnabled(AppContext context)
	{
		// A missing value counts as off, and any value other than "0" counts as on.
		RecordStoreCache cache = RecordStoreCache.getInstance(context, "ask");
		String result = cache.getString("ask");

		return (result != null && !result.equals("0"));
	}

	/**
	 * Setzt, ob vor dem Start der Aktion nachgefragt werden soll
	 *
	 * @param ask
	 *            Soll vor dem Start der Aktion nachgefragt werden?
	 */
	public static void setAskEnabled(AppContext context, boolean ask)
	{
		RecordStoreCache.getInstance(context, "ask").putString("ask",
				(ask ? "1" : "0"));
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
		// Every dialog button and a cancel map to abort, which acts only while state is 1.
		onCommand(abortButton, this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		onCommand(abortButton, this);
	}

	/**
	 * Erzeugt eine TextView mit weisser Schrift
	 */

	private TextView createTextView()
	{
    TextView textView;

    textView = de.talnolor.android.ViewBuilder.createTextView(talnolorContext.getContext(), null, null, true);
		textView.setTextColor(Color.WHITE);
		return textView;
	}

	@Override
	public Dialog getDialog() {
		return this.dialog;
	}

	@Override
	public void setTitle(String title) {
		// The dialog must already exist.
		this.dialog.setTitle(title);
	}
	
	public void setFinished() {
		// With state 2, isCancelled reports true, and the watcher thread then closes the dialog
		// and reports as after a cancel.
		state = 2;		
	}

	@Override
	public HttpRequestTask getConnection() {
		// Null until OK has started the task.
		return this.tracker;
	}
}
