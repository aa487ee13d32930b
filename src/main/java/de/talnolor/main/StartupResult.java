package de.talnolor.main;

/**
 * One step of the startup outcome: a title, a text and the action the startup task takes
 * (0 continue, 1 set the visible columns, 2 show a message, 3 show an error and close, 4 restart,
 * 5 ask for the updater, 6 ask a yes/no question handled by the listener). Further steps are
 * chained behind it.
 */
public class StartupResult {

	private final String title;

	private final String text;

	private final int action;

	private final FlagChangeListener listener;

	private final int detail;

	/**
	 * The only mutable field; set through append.
	 */
	private StartupResult next;

	public StartupResult(String title, String text, int action) {
		// No listener and detail 0.
		this(title, text, action, null, 0);
	}

	public StartupResult(String title, String text, int action, FlagChangeListener listener, int detail) {
		this.title = title;
		this.text = text;
		this.action = action;
		this.listener = listener;
		this.detail = detail;
	}

	public int getCode() {
		return action;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public int getDetail() {
		return detail;
	}

	public FlagChangeListener getListener() {
		return listener;
	}

	public StartupResult getNext() {
		return next;
	}

	/**
	 * Hängt das Ergebnis an das Ende der Kette.
	 */
	public void append(StartupResult result) {
		// Walks to the end, so append takes time linear in the chain length. result must not
		// already be in this chain, or the chain becomes a cycle and the next append never ends.
		StartupResult last = this;
		while (last.next != null) {
			last = last.next;
		}
		last.next = result;
	}
}
