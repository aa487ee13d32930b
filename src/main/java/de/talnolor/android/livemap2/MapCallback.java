/*
 * Listener interface passed to MapView2.setListener, covering start and stop, item selection and
 * removal, camera moves and scrolling, and messages and errors.
 */
package de.talnolor.android.livemap2;

import de.talnolor.main.Location2;

public interface MapCallback
{
    public abstract void onStart();
    public abstract void onStop();
    public abstract void onItemSelected(Location2 item, boolean tap);
    public abstract void moveTo(float lat, float lon, float zoom);
    public abstract void scrollBy(int distX, int distY);
	public void showMessage(String message);
	public void showError(String message);
    public void onItemRemoved(Location2 item);
}
