/*
 * Holds no state between calls; every show builds its own exporter bound to the given context and
 * leaves progress reporting to the supplied listener.
 */
package de.talnolor.framework;

import de.talnolor.android.CalendarExporter;
import de.talnolor.main.JourneySections;
import de.talnolor.main.ProgressListener;

public class RequestLauncher {
	
	/**
	 * Hands the journey sections to a new calendar exporter.
	 */
	public void show(AppContext context, JourneySections sections, ProgressListener progressListener) {
		CalendarExporter calendarExporter = new CalendarExporter(context);
		
		calendarExporter.exportToCalendar(sections, progressListener);
	}

}
