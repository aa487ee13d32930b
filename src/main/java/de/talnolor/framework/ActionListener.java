package de.talnolor.framework;

/**
 * Allgemeine Listener-Schnittstelle für Aktionen innerhalb einer Seite.
 */
public interface ActionListener {

	/**
	 * Called with the command that fired and the page it came from.
	 */
	public void onCommand(Command cmd,TalnolorFragment page);
	
}
