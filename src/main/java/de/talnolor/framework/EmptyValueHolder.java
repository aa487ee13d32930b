package de.talnolor.framework;

/**
 * Told by the date/time dialog whether "now" was picked rather than a fixed time.
 */
public interface EmptyValueHolder {
	/**
	 * This is called with true for now and false for a fixed time.
	 */
	public void setEmptyValue(boolean empty);
}
