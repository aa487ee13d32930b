/*
 * Finishes the widget configuration activity for the widget id found in the launch extras.
 * Confirming ends the setup as cancelled. A result is stored as parameters under the widget id in
 * the widgetdata record store. The widget then shows the start location's name, and all widgets
 * are refreshed before the activity returns OK.
 */
package de.talnolor.framework;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import de.talnolor.android.TalnolorWidgetProvider;
import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.ResultConsumer;

class WidgetSetupCallback implements ResultConsumer {
	final TalnolorBaseApp app;
	final Bundle extras;
	
	WidgetSetupCallback(TalnolorBaseApp app, Bundle bundle) {
		this.app = app;
		this.extras = bundle;
	}
	
	@Override
	public void onConfirm() {
		// With no extras or no id in them, the id is INVALID_APPWIDGET_ID.
		int appWidgetId = extras != null ? extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) : AppWidgetManager.INVALID_APPWIDGET_ID;
		// Return edit state: cancelled
		Intent alive = new Intent();
		alive.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		app.setResult(Activity.RESULT_CANCELED, alive);
		app.finish();
	}
	
	@Override
	public void onResult(ConnectionRequest result) {
		int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		Intent alive = new Intent();
		alive.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		// Without a valid id there is no widget to configure, so the setup ends as cancelled.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			app.setResult(Activity.RESULT_CANCELED, alive);
			app.finish();
			return;
		}
		
		//save result to store
		RecordStoreCache store = RecordStoreCache.getInstance(app, "widgetdata");

		//save the configurationrequest in cache
		store.putString(String.valueOf(appWidgetId), result.toParameters());

		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.haf_widget);
		views.setTextViewText(R.id.widget_top_location, result.getStart().getName());
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
		appWidgetManager.updateAppWidget(appWidgetId, views);

		TalnolorWidgetProvider.updateWidgets(app);

		// Make sure we pass back the original appWidgetId:
		app.setResult(Activity.RESULT_OK, alive);
		app.finish();
	}
}
