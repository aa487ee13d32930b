/*
 * Keeps a single loader that runs at most one current LocationLayerLoadTask: start2 cancels the
 * previous task and starts the new one on its own thread. Both methods are synchronized, so
 * starting and stopping do not interleave.
 */
package de.talnolor.android.detail;

import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.framework.AppContext;

public class LocationLayerLoader 
{
	private static LocationLayerLoader instance = null;
	/**
	 * Package-visible so the load task can read it; replaced on each getInstance call.
	 */
	AppContext context;
	private LocationLayerLoadTask loadTask;
	
	public static LocationLayerLoader getInstance(AppContext context)
	{
		// Instanz pruefen
		if(instance == null) instance = new LocationLayerLoader(context);
		
		// Context setzen
		instance.context = context;
		
		// Ergebnis melden
		return instance;
	}
	
	private LocationLayerLoader(AppContext context)
	{
		// Context merken
		this.context = context;
	}
	
	public synchronized void start2(StopListener listener, ItemSnapshot[] corners, int combineMode)
	{
		// Aktuelle Aufgabe abbrechen
		stop();
		
		// Neue starten
		loadTask = new LocationLayerLoadTask(this, listener, corners, combineMode);
		new Thread(loadTask).start();
	}
	
	public synchronized void stop()
	{
		if(loadTask!=null) loadTask.cancel();
	}
}
