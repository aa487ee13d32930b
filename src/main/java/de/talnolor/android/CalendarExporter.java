package de.talnolor.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import de.talnolor.framework.ActionListener;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.Command;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.main.ExportHandler;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.JourneySections;
import de.talnolor.main.ProgressListener;

import java.util.TimeZone;

/**
 * Exports connection information to the calendar app.
 * <P>
 * If no calendar app is installed, a error message is reported via the given listener.
 */
public class CalendarExporter implements ActionListener {

	private AppContext context;
	private JourneySections connection;
	private ProgressListener resultHandler;

	public CalendarExporter(AppContext context) {
		this.context = context;
	}

	public void exportToCalendar(JourneySections connection, ProgressListener resultHandler) {
		this.connection = connection;
		this.resultHandler = resultHandler;

		if (connection == null) {
			// nothing to export, so just finish the request an quit
			resultHandler.onProgress(0);
			return;
		}

		// The event runs from the first section's departure to the last section's arrival, both on the
		// connection's day.
		TalnolorDateTime startDate = TalnolorDateTime.fromDateAndHhmm(connection.getDayOffset(), 
				connection.getTimeMinutes(0));
		long beginTime = startDate.getMillis();

		TalnolorDateTime endDate = TalnolorDateTime.fromDateAndHhmm(connection.getDayOffset(), 
				connection.getTimeValue(connection.getSize() - 1));
		long endTime = endDate.getMillis();

		// subtract the offset of the local timezone from both times
		TimeZone timezone = TimeZone.getDefault();
		long beginOffset = timezone.getOffset(beginTime);
		beginTime -= beginOffset;
		long endOffset = timezone.getOffset(endTime);
		endTime -= endOffset;

		ExportHandler exportHandler = new ExportHandler(this.context, connection);
		String description = exportHandler.getBodyText();
		String location = connection.getTimeLabel(0);
		String eventTitle = exportHandler.getSubjectLine();

		try {
			Intent first = null;
			// API 14 and later use the CalendarContract insert intent; older releases fall back to
			// the generic event edit type.
			if (AppHelper.getSdkVersion() >= 14)
				first = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI);
			else
				first = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");

			first.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime).
				putExtra(Events.TITLE, eventTitle).putExtra(Events.DESCRIPTION, description).
				putExtra(Events.EVENT_LOCATION, location);

			this.context.getTalnolorApp().startActivity(first);

			// Progress 1 means exported; 2 means exported but with differing time zone offsets, so
			// the user is warned; 0 means nothing was exported or no calendar app was found.
			if(beginOffset == endOffset)
				resultHandler.onProgress(1);
			else
				//fehleranzeige wg unterschiedl. zeitzonen
				resultHandler.onProgress(2);
		} catch (ActivityNotFoundException e) {

			resultHandler.onProgress(0);
		}
	}
	
	@Override
	public void onCommand(Command command, TalnolorFragment fragment) {
		// Reuses the connection and handler from the last export; before any export both are null,
		// and the null handler makes exportToCalendar throw.
		exportToCalendar(connection, resultHandler);
	}
}
