/*
 * Refreshes home-screen widgets from a background worker, one widget at a time. For each widget id
 * it reads a stored request, shows a progress state, sets two tap actions, then loads rows from a
 * short-lived cache, a network request or an offline timetable source, fills the list and pushes
 * the views. A board request (type 1) goes through loadDepartures and fillDepartureEntries, and
 * other types go through loadConnections and fillConnectionEntries. The widgetId and
 * refreshPending fields carry state from the loop into the loaders and into the onData callback.
 * After the last widget, the "lastonline" preference may be stamped and the next update is
 * scheduled at the earliest computed route time.
 */
package de.talnolor.android;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.talnolor.android.dbzugradarpv.R;
import de.talnolor.framework.AppContext;
import de.talnolor.framework.Texts;
import de.talnolor.framework.CachedImage;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.RecordStoreCache;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.ProgressHelper;
import de.talnolor.framework.Styles;
import de.talnolor.main.ChannelDataHolder;
import de.talnolor.main.ConnectionRequestTask;
import de.talnolor.main.FeedCallback;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorBinaryData;
import de.talnolor.main.TalnolorConfig;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TalnolorException;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.JourneyResponseHandler;
import de.talnolor.main.JourneySections;
import de.talnolor.main.LocalConnections;
import de.talnolor.main.RouteSet;

import java.util.Calendar;

/**
 * The service passes itself to the request code both as context and as feed callback. Of the
 * callback methods, only onData does work: it stores the raw response for the widget being
 * processed.
 */
public class WidgetService extends IntentService implements AppContext,FeedCallback {
    /**
     * Created on the first handled intent and read later by fillConnectionEntries and
     * getController.
     */
    protected TalnolorConfig       settings;       // Settings
    /**
     * Id of the widget currently being processed. It is set at the top of each loop pass in
     * updateWidgets and used as the cache key by both loaders and by onData, so those calls only
     * make sense inside that pass.
     */
    private   int               widgetId;
    /**
     * Set to true by a loader after a successful online fetch, then cleared at the end of
     * updateWidgets once "lastonline" has been stamped.
     */
    private   boolean           refreshPending;
    /**
     * Request task of the latest online attempt, exposed through getConnection; null until a
     * loader starts one.
     */
    private   HttpRequestTask   handler = null;
	
    public WidgetService() {
        // IntentService handles queued intents one after another on a single worker thread with
        // this name.
        super("Widget");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (settings == null) settings = TalnolorConfig.create(this);
		// The extra may be missing; updateWidgets then treats null as "every widget of the
		// provider".
		int[] allWidgetIds = intent.getIntArrayExtra("widget.appwidgetid");
		updateWidgets(allWidgetIds);
	}
	
	protected void updateWidgets(int allWidgetIds[]) {
        // Texts and styles must be loaded before any row text is built, because the loaders and
        // fill methods read them.
        Texts.loadTexts(this);
        Styles.applyStyles(this);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		if(allWidgetIds == null)
			allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, TalnolorWidgetProvider.class));

        try {
    		// This store holds each widget's serialized request, keyed by the widget id written as
    		// a decimal string.
    		RecordStoreCache db = RecordStoreCache.getInstance(this, "widgetdata");
            // The value starts at Long.MAX_VALUE so Math.min keeps the earliest time. If no widget
            // yields a result, MAX_VALUE is what gets scheduled.
            long nextUPdate = Long.MAX_VALUE;
    		for (int i = 0; i < allWidgetIds.length; i++ ) {
    			widgetId = allWidgetIds[i];
    			ConnectionRequest request;
    			try {
                    // A widget with no stored request, or one that fails to parse, is skipped, and
                    // its views stay as they were.
                    request = new ConnectionRequest(db.getBytes(String.valueOf(widgetId)));
                } catch (Exception ex) {
                    continue;
                }

                // A board (type 1) shows departures from one origin and a connection (type 0)
                // connections from origin to destination. Other types get the connection layout but
                // no rows and no location text.
                int layout = (request.getType() == 1)?R.layout.haf_widget:R.layout.haf_widget_connection;
                RemoteViews views = new RemoteViews(getPackageName(), layout);

				// The spinner state is pushed at once, before the slow loading below, and the same
				// views object is pushed again at the end.
				views.setViewVisibility(R.id.widget_top_update, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_top_refresh, View.GONE);
                views.setViewVisibility(R.id.widget_top_progress, View.VISIBLE);
				appWidgetManager.updateAppWidget(widgetId, views);

                // Tapping the list opens the app with this request prefilled. Source 1 marks a
                // board and 2 anything else, and the two booleans ask for a timed search.
                Intent beg = new Intent(Intent.ACTION_MAIN);
                beg.setClass(this, TalnolorApp.class);
                Bundle b = new Bundle();

                if (request.getType() == 1)
                    b.putInt("de.talnolor.android.source", 1);
                else
                    b.putInt("de.talnolor.android.source", 2);

                b.putString("de.talnolor.android.requestdata", request.toParameters());
                b.putBoolean("de.talnolor.android.time", true);
                b.putBoolean("de.talnolor.android.search", true);
                beg.putExtras(b);
                beg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                beg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                beg.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Using widgetId as the request code keeps one pending intent per widget, because
                // Android treats intents that differ only in extras as equal. FLAG_CANCEL_CURRENT
                // replaces the old intent so the new extras apply.
                views.setOnClickPendingIntent(R.id.widget_member_layout, PendingIntent.getActivity(this, widgetId, beg, PendingIntent.FLAG_CANCEL_CURRENT));

				// Tapping the header sends a "widget.online" broadcast carrying this widget's id
				// to the provider.
				Intent online = new Intent("widget.online");
				online.setClass(this, TalnolorWidgetProvider.class);
				online.putExtra("widget.appwidgetid", widgetId);
				views.setOnClickPendingIntent(R.id.widget_top_layout, PendingIntent.getBroadcast(this, widgetId, online, PendingIntent.FLAG_CANCEL_CURRENT));
		
				// One timestamp serves as the request time and as the anchor for cache checks in
				// both loaders.
				TalnolorDateTime now = new TalnolorDateTime();
				request.setRequestTime(now);
				
				// Any failure while loading or filling is only logged, and the header below still
				// leaves the progress state.
				try {
                    RouteSet result = null;
                    if (request.getType() == 1)
                        result = loadDepartures(request, now, views);
                    else
                        result = loadConnections(request, now, views);

                    if (request.getType() == 1)
                        views.setTextViewText(R.id.widget_top_location, request.getStart().getName());

                    if (request.getType() == 0)
                        views.setTextViewText(R.id.widget_top_location, request.getStart().getName() + "\n" + request.getTarget().getName());

    				// Rows are replaced only when a result exists; with a null result, the rows
    				// already in the layout stay.
    				if (result != null && result.getRouteCount() >= 0) {
    					views.removeAllViews(R.id.widget_member_layout);
                        if (request.getType() == 1)
                            fillDepartureEntries(views, result);
                        if (request.getType() == 0)
                            fillConnectionEntries(views, result);
    				}

                    if (result != null)
                        nextUPdate = Math.min(nextUPdate, computeNextUpdate(result));
    			} catch (Exception ex) {
    				Log.w("WIDGET LOG", "exc.");
    				ex.printStackTrace();
    	        }

				// The header is restored on every path, then the final views are pushed.
				views.setViewVisibility(R.id.widget_top_progress, View.GONE);
				views.setViewVisibility(R.id.widget_top_update, View.VISIBLE);
                views.setViewVisibility(R.id.widget_top_refresh, View.VISIBLE);

                appWidgetManager.updateAppWidget(widgetId, views);
    		}

            // The stamp window is lastonline plus five minutes, floored to the whole minute. For
            // example, 10:02:30 becomes 10:07:00. A stored 0 always lies in the past, so the first
            // run stamps the current time.
            SharedPreferences prefs = getSharedPreferences("prefer", MODE_PRIVATE);
            long offline = prefs.getLong("lastonline", 0);
            offline = (offline + 300000L) / 60000L * 60000L;
            if (refreshPending || offline < System.currentTimeMillis()) {
                SharedPreferences.Editor ed = getSharedPreferences("prefer", MODE_PRIVATE).edit();
                ed.putLong("lastonline", System.currentTimeMillis());
                ed.commit();
                refreshPending = false;
            }
            TalnolorWidgetProvider.scheduleUpdate(this, nextUPdate);
        } catch (Exception ex) {
            Log.e("WIDGET LOG", "genereller fehler beim widget-update");
            ex.printStackTrace();
        }
	}

    /**
     * Takes the route at the index findIndexAfter returns for the current time. Its time is coded
     * as hhmm and is read as hour and minute, plus one minute. For example, 1437 gives 14:38:00
     * today. If that moment has already passed, say 0005 read at 23:50, the time moves to the next
     * day, giving 00:06 tomorrow.
     */
    private long computeNextUpdate(RouteSet result) {
        int firstTime = result.getRouteAt(result.findIndexAfter(new TalnolorDateTime())).getTimeMinutes(0);

        Calendar nextUpdate = Calendar.getInstance();
        nextUpdate.set(Calendar.HOUR_OF_DAY, firstTime / 100);
        nextUpdate.set(Calendar.MINUTE, firstTime % 100);
        nextUpdate.add(Calendar.MINUTE, 1);
        nextUpdate.set(Calendar.SECOND, 0);
        nextUpdate.set(Calendar.MILLISECOND, 0);

        if (nextUpdate.getTimeInMillis() < System.currentTimeMillis())
            nextUpdate.add(Calendar.DATE, 1);
        return nextUpdate.getTimeInMillis();
    }

    /**
     * Tries three sources in order: the cached response if it is still in the window, an online
     * request, then an offline timetable holder. The returned set may be null only if the offline
     * build throws.
     */
    private RouteSet loadDepartures(ConnectionRequest req, TalnolorDateTime now, RemoteViews views) {
        RouteSet result = null;
        SharedPreferences prefs = getSharedPreferences("prefer", MODE_PRIVATE);
        long lastOnline = prefs.getLong("lastonline", 0);
        // cached entries are used until five minutes after the last online update
        long offline = (lastOnline + 300000L) / 60000L * 60000L;
        // -1 marks the cached data as unusable, which lets the online branch below run.
        int resultOffset = -1;

        JourneyResponseHandler handler = new JourneyResponseHandler(this, req);
        RecordStoreCache db  = RecordStoreCache.getInstance(this, "widgetentries");
        byte data[] = db.getBytes(String.valueOf(widgetId));
        if (data != null && System.currentTimeMillis() < offline) {
            result = handler.parseResponse(req, data);
            if (result != null) {
                // An index of 0 is ambiguous, so the first route is kept only if it lies on a
                // later day or on the same day at or after now. With now at 1430, a first route at
                // 1425 gives -1 and one at 1430 gives 0.
                resultOffset = result.findIndexAfter(now);
                if (result.getRouteCount() == 0) {
                    resultOffset = -1;
                } else 
                if (resultOffset == 0) {
                    resultOffset = -1;
                    int day, time, resDay;
                    day = now.getDaysSince1980();
                    time = now.getHhmm();

                    resDay = result.getRouteAt(0).getDayOffset();
                    if (resDay > day || (resDay == day && result.getRouteAt(0).getTimeMinutes(0) >= time))
                        resultOffset = 0;
                }
            }
        }

        boolean online = false;
        // A fetch needs lastOnline 0, connectivity, and either no usable cache or too few routes
        // left. For example, offset 3, 5 lines and 8 routes gives 3 + 5 >= 8, so it fetches. The
        // cache record is dropped first.
        if (lastOnline == 0 && (resultOffset == -1 || resultOffset + getResources().getInteger(R.integer.haf_maxWidgetLines) >= result.getRouteCount()) && AppHelper.isNetworkConnected(this)) {
            db.remove(String.valueOf(widgetId));
            online = true;
            
            // This sets the field, not the local JourneyResponseHandler with the same name. The
            // field is what getConnection hands to the request code.
            this.handler = new HttpRequestTask(this);
            result = handler.startRequest(this);
            // The tracking call runs only for a result with a current journey.
            if (result != null && result.hasCurrentJourney()) {
                ProgressHelper.startTracking(this);
                ProgressHelper.sendWebBug(this, 2);
                ProgressHelper.stopTracking();
            }
        }

        // Here the result comes from the timetable holder, reloaded at now, and the header shows
        // the "OFFLINE" text. If anything throws, the result becomes null, so updateWidgets keeps
        // the old rows.
        if (result == null || !result.hasCurrentJourney()) {
            db.remove(String.valueOf(widgetId));
            try {
                result = new RouteSet(req, null, null, null);
                ChannelDataHolder holder = new ChannelDataHolder(this, req);
                result.setSource(holder);
                holder.reload(now);
                views.setTextViewText(R.id.widget_top_update, Texts.getText("OFFLINE"));
            } catch (Throwable ex) {
                Log.e("WIDGET LOG", "excpetion in offline widget " + widgetId);
                result = null;
            }
        } else if (online) {
            refreshPending = true;
            views.setTextViewText(R.id.widget_top_update, Texts.formatClockOf(now));
        }
        return result;
    }

    /**
     * Follows the same three stages as loadDepartures. The cache holds binary connection data,
     * which is rebuilt into LocalConnections anchored at now.
     */
    private RouteSet loadConnections(ConnectionRequest req, TalnolorDateTime now, RemoteViews views) {
        RouteSet result = null;
        int     resultOffset = -1;
        TalnolorBinaryData data = null;

        long oldtime = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPreferences("prefer", MODE_PRIVATE);
        long lastOnline = prefs.getLong("lastonline", 0);
        long offline = (lastOnline + 300000L) / 60000L * 60000L;

        RecordStoreCache db  = RecordStoreCache.getInstance(this, "widgetentries");
        byte dbData[] = db.getBytes(String.valueOf(widgetId));
        if (dbData != null && System.currentTimeMillis() < offline) {
            try {
                data = new TalnolorBinaryData(dbData);
                LocalConnections connections = new LocalConnections(req, data, now);
                connections.setAnchorTime(now);
                result = new RouteSet(req, connections, null, null);
                result.accepts(now);

                resultOffset = result.findIndexAfter(now);
                // The same first-route check as in loadDepartures, which turns an ambiguous index
                // 0 into -1 when that route has already passed.
                if (resultOffset == 0) {
                    resultOffset = -1;
                    int day, time, resDay;
                    day = now.getDaysSince1980();
                    time = now.getHhmm();

                    resDay = result.getRouteAt(0).getDayOffset();
                    if (resDay > day || (resDay == day && result.getRouteAt(0).getTimeMinutes(0) >= time))
                        resultOffset = 0;
                }
            } catch (Exception e) {
                resultOffset = -1;
            }
        }

        boolean online = false;
        // The shortage test here is strict. For example, offset 2, 3 lines and 5 routes gives 2 +
        // 3 > 5, which is false, so there is no fetch.
        if (lastOnline == 0 && (resultOffset == -1 || getResources().getInteger(R.integer.haf_maxWidgetConLines) + resultOffset > result.getRouteCount()) && AppHelper.isNetworkConnected(this)) {
            db.remove(String.valueOf(widgetId));
            online = true;

            handler = new HttpRequestTask(this);
            // The service is passed as both context and callback. Its onData stores the raw bytes
            // under widgetId in "widgetentries", which is how this cache gets refilled.
            data = ConnectionRequestTask.sendCallbackRequest(this, this, req, now);
            if (data != null) {
                LocalConnections connections = new LocalConnections(req, data, now);
                connections.setAnchorTime(now);
                result = new RouteSet(req, connections, null, null);
                result.accepts(now);

                refreshPending = true;
                ProgressHelper.startTracking(this);
                ProgressHelper.sendWebBug(this, 1);
                // After a fetch, the offset is 0, so the check below compares only the line count
                // with the route count.
                resultOffset = 0;
                ProgressHelper.stopTracking();
            } else online = false;
        }

        // Falls back to the timetable holder when there is no data, no usable offset, or too few
        // routes. If this throws, the result keeps its previous value and the header is left
        // unchanged.
        if (data == null || resultOffset == -1 || resultOffset + getResources().getInteger(R.integer.haf_maxWidgetConLines) > result.getRouteCount()) {
            db.remove(String.valueOf(widgetId));
            try {
                ChannelDataHolder holder = new ChannelDataHolder(this, req);
                holder.reload(now);
                result = new RouteSet(req, null, holder, null);
                views.setTextViewText(R.id.widget_top_update, Texts.getText("OFFLINE"));
            } catch (Throwable ex) {}
        } else if (online) {
            views.setTextViewText(R.id.widget_top_update, Texts.formatClockOf(now));
        }
        return result;
    }
	
	/**
	 * Walks the routes in order and skips those already past, adding at most haf_maxWidgetLines
	 * rows. It then pads with blank rows, so the list always holds exactly that many.
	 */
	private void fillDepartureEntries(RemoteViews views, RouteSet result) {
		int limit = getResources().getInteger(R.integer.haf_maxWidgetLines);
        int totalRoutes = result.getRouteCount();
        int routeLimit = Math.min(totalRoutes, limit);

        // The departure flag picks both the dep or arr layouts and the "TO" or "FROM" prefix.
        boolean useSplitArea = result.getSettings().isDeparture();

        int rowIndex = -1;
        RemoteViews entryView;
        int visibleRows = 0;
        TalnolorDateTime whenNow = new TalnolorDateTime();
        int localHHmm = whenNow.getField(Calendar.HOUR_OF_DAY) * 60 + whenNow.getField(Calendar.MINUTE);

        int localDate = whenNow.getDaysSince1980();
        while (visibleRows < routeLimit && rowIndex < totalRoutes - 1) {
            rowIndex += 1;
            JourneySections entry = result.getRouteAt(rowIndex);

            int when = entry.getPlannedTime(0);
            int whenDate = entry.getDayOffset();

            int timeHHmm = (when / 100) * 60 + when % 100;

            // A realtime time at index 0 can push the compare time later only. For example, a
            // delay of 4 turns 877 into 881, while an early time leaves it unchanged.
            if (entry.isEmpty()) {
                int rtTime = entry.getIndexAt(0, true);
                if (rtTime >= 0) {
                    rtTime = TalnolorUtils.minutesDifference(rtTime, entry.getPlannedTime(0));
                    timeHHmm += Math.max(0, TalnolorUtils.identity(rtTime));
                }
            }

            // Entries from an earlier day, or earlier today than now, are skipped and do not count
            // as visible rows.
            if (whenDate < localDate) continue;
            if (timeHHmm < localHHmm && whenDate == localDate) continue;

            visibleRows++;
            // Rows alternate even and odd layouts by visible count. The row that reaches the limit
            // uses the matching "_last" variant.
            boolean evenEntry = (visibleRows % 2) == 0;
            int entryLayout;
            if (useSplitArea) {
                entryLayout = (evenEntry) ? R.layout.haf_widget_entry_dep_even : R.layout.haf_widget_entry_dep_odd;
                if (visibleRows == limit) entryLayout = (evenEntry) ? R.layout.haf_widget_entry_dep_even_last : R.layout.haf_widget_entry_dep_odd_last;
            } else {
                entryLayout = (evenEntry) ? R.layout.haf_widget_entry_arr_even : R.layout.haf_widget_entry_arr_odd;
                if (visibleRows == limit) entryLayout = (evenEntry) ? R.layout.haf_widget_entry_arr_even_last : R.layout.haf_widget_entry_arr_odd_last;
            }

            entryView = new RemoteViews(getPackageName(), entryLayout);
            try {
                CachedImage prodIconSet[] = new CachedImage[1];
                prodIconSet[0] = TalnolorUtils.productImage(this, entry, 0, true);
                entryView.setImageViewBitmap(R.id.widget_line_haf_icon, prodIconSet[0].getBitmap());
                entryView.setTextViewText(R.id.widget_name, entry.getCompactName(0));

                String DirTooFrom = (useSplitArea)?Texts.getText("TO"):Texts.getText("FROM");
                String From = entry.getLabel(0);
                // When the label is missing or "---", the arrival text is used instead. If that is
                // also missing, the direction text is blank.
                if (From == null || From.equals("---"))
                    From = entry.getArrival(0);

                if (From != null && !From.equals("---"))
                    entryView.setTextViewText(R.id.widget_direction, new String(DirTooFrom + " " + From).trim());
                else
                    entryView.setTextViewText(R.id.widget_direction, "");

                // Integer.MIN_VALUE means there is no realtime value, which leaves the delay field
                // empty.
                int delay = Integer.MIN_VALUE;
                if (entry.isEmpty()) {
                    int rtTime = entry.getIndexAt(0, true);
                    if (rtTime >= 0) {
                        delay = TalnolorUtils.minutesDifference(rtTime, entry.getPlannedTime(0));
                        delay = TalnolorUtils.identity(delay);
                    }
                }

                if (delay != Integer.MIN_VALUE) {
                    // Values of zero or more get a plus sign, such as +0 or +3. Negative values
                    // show their own minus, such as -2.
                    if (delay >= 0)
                        entryView.setTextViewText(R.id.widget_delay, "+" + delay);
                    else
                        entryView.setTextViewText(R.id.widget_delay, delay + "");

                    entryView.setTextColor(R.id.widget_delay, TalnolorUtils.delayStateFor(delay, true));
                } else {
                    entryView.setTextViewText(R.id.widget_delay, "");
                }

                int time = entry.getPlannedTime(0);
                // The planned time is shown with the hour taken mod 24, so 2515 shows as 01:15,
                // after the departure or arrival heading text.
                entryView.setTextViewText(R.id.widget_update, String.format("%s %02d:%02d", (result.getSettings().isDeparture()) ? Texts.getText("OV_HEAD_AB") : Texts.getText("OV_HEAD_AN"), (time/100)%24, time%100));
            } catch (Exception e) {
                e.printStackTrace();
            }

			// A row is added even if filling it threw part way through.
			views.addView(R.id.widget_member_layout, entryView);
		}
		// Padding rows hide the icon and clear every text field.
		while (visibleRows < limit) {
			visibleRows++;

            boolean evenEntry = (visibleRows % 2) == 0;
            int entryLayout = 0;
            if (useSplitArea) {
                entryLayout = (evenEntry) ? R.layout.haf_widget_entry_dep_even : R.layout.haf_widget_entry_dep_odd;
                if (visibleRows == limit) entryLayout = (evenEntry) ? R.layout.haf_widget_entry_dep_even_last : R.layout.haf_widget_entry_dep_odd_last;
            } else {
                entryLayout = (evenEntry) ? R.layout.haf_widget_entry_arr_even : R.layout.haf_widget_entry_arr_odd;
                if (visibleRows == limit) entryLayout = (evenEntry) ? R.layout.haf_widget_entry_arr_even_last : R.layout.haf_widget_entry_arr_odd_last;
            }

			entryView = new RemoteViews(getPackageName(), entryLayout);
			entryView.setViewVisibility(R.id.widget_line_haf_icon, View.GONE);
			entryView.setTextViewText(R.id.widget_name, "");
			entryView.setTextViewText(R.id.widget_delay, "");
			entryView.setTextViewText(R.id.widget_update, "");
			entryView.setTextViewText(R.id.widget_direction, "");

			views.addView(R.id.widget_member_layout, entryView);
		}
	}

	/**
	 * Uses the same time filter as fillDepartureEntries, capped at haf_maxWidgetConLines, and adds
	 * no padding rows. Each row shows its section icons, platform, realtime status, first delay
	 * and start and end times.
	 */
	private void fillConnectionEntries(RemoteViews views, RouteSet result) {
		int maxConnections = getResources().getInteger(R.integer.haf_maxWidgetConLines);

        int totalRoutes = result.getRouteCount();
        int maxRoutes = Math.min(totalRoutes, maxConnections);

        RemoteViews entryView;

        int visibleRows = 0;
        int rowIndex = -1;
        TalnolorDateTime whenNow = new TalnolorDateTime();
        int localHHmm = whenNow.getField(Calendar.HOUR_OF_DAY)*60 + whenNow.getField(Calendar.MINUTE);
        int localDate = whenNow.getDaysSince1980();

        while (visibleRows < maxRoutes && rowIndex < totalRoutes - 1) {
            rowIndex += 1;
            JourneySections entry = result.getRouteAt(rowIndex);
            int when = entry.getTimeMinutes(0);
            int whenDate = entry.getDayOffset();
            int timeHHmm = (when / 100)*60 + when % 100;
            if (entry.isEmpty()) {
                int rtTime = entry.getIndexAt(0, true);
                if (rtTime >= 0) {
                    rtTime = TalnolorUtils.minutesDifference(rtTime, entry.getTimeMinutes(0));
                    timeHHmm += Math.max(0, TalnolorUtils.identity(rtTime));
                }
            }

            if (whenDate < localDate) continue;
            if (timeHHmm < localHHmm && whenDate == localDate) continue;

            visibleRows++;

            entryView = new RemoteViews(getPackageName(), R.layout.haf_widget_entry_conn);
            try {
                // A section gets an element when the last added section had type 0 or 2, or when
                // the section itself has type 2. For types [1,1,2], index 0 is added, index 1 is
                // skipped and index 2 is added.
                int prevJourneySect = 0;
                boolean setFirstTrain = true;
                for(int i=0 ; i<entry.getSize() ; i++) {
                    if (prevJourneySect == 2 || prevJourneySect == 0 || entry.getType2(i) == 2) {
                        prevJourneySect = entry.getType2(i);
                        RemoteViews newView = new RemoteViews(getPackageName(), R.layout.haf_widget_entry_conn_elem);
                        CachedImage prodIconSet[] = new CachedImage[1];
                        prodIconSet[0] = TalnolorUtils.productImage(this, entry, i, true);
                        newView.setImageViewBitmap(R.id.widget_line_haf_icon, prodIconSet[0].getBitmap());

                        if (entry.getType2(i) == 2) {
                            // Only the first type-2 section sets the train name and the row's
                            // platform. Sections of other types get an empty name.
                            if (setFirstTrain) {
                                newView.setTextViewText(R.id.widget_train_name, entry.getCompactName(i));

                                if (!entry.getDescriptionAt(i).equals("---"))
                                    entryView.setTextViewText(R.id.widget_gleis, Texts.getText("PLATF") + " " + entry.getDescriptionAt(i));

                                // A realtime platform text, when present, overwrites the planned
                                // one just set.
                                if (entry.isEmpty() && !entry.getTextFor(i, true).equals("---"))
                                    entryView.setTextViewText(R.id.widget_gleis, Texts.getText("PLATF") + " " + entry.getTextFor(i, true));

                                setFirstTrain = false;
                            }
                        } else newView.setTextViewText(R.id.widget_train_name, "");
                        entryView.addView(R.id.widget_conn_list, newView);
                    }
                }

                // Order matters: -2 while active gives HAS_RTINFO, active alone gives RT_HASALT,
                // -2 alone gives RT_CANCEL and 5 gives RT_DELAY. Any other state hides the status
                // icon.
                int infoMin = entry.getKind();
                String RTText = null;
                String RTIcon = null;
                if (infoMin == -2 && entry.isActive()) {
                    RTText = Texts.getText("HAS_RTINFO");
                    RTIcon = "cancel";
                } else if (entry.isActive()) {
                    RTText = Texts.getText("RT_HASALT");
                    RTIcon = "cancel";
                } else if (infoMin == -2) {
                    RTText = Texts.getText("RT_CANCEL");
                    RTIcon = "cancel";
                } else if (infoMin == 5) {
                    RTText = Texts.getText("RT_DELAY");
                    RTIcon = "tolate";
                }

                if (RTText != null) {
                    CachedImage img = new CachedImage(this, "haf_rt", RTIcon, false);
                    entryView.setTextViewText(R.id.widget_rt_text, RTText);
                    entryView.setImageViewBitmap(R.id.widget_rt_icon, img.getBitmap());
                    entryView.setViewVisibility(R.id.widget_rt_icon, View.VISIBLE);
                } else {
                    entryView.setViewVisibility(R.id.widget_rt_icon, View.GONE);
                }

                // idx points at the first type-2 section, or equals the size when there is none,
                // in which case no delay is shown.
                int idx = 0;
                while (idx < entry.getSize() && entry.getType2(idx) != 2) idx++;

                int delay = Integer.MIN_VALUE;
                if (entry.isEmpty() && idx < entry.getSize()) {
                    int rtTime = entry.getIndexAt(idx, true);
                    if (rtTime >= 0) {
                        delay = TalnolorUtils.minutesDifference(rtTime, entry.getTimeMinutes(idx));
                        delay = TalnolorUtils.identity(delay);
                    }
                }

                if (delay != Integer.MIN_VALUE) {
                    if (delay >= 0)
                        entryView.setTextViewText(R.id.widget_start_delay, "+" + delay);
                    else
                        entryView.setTextViewText(R.id.widget_start_delay, delay + "");
                    entryView.setTextColor(R.id.widget_start_delay, TalnolorUtils.delayStateFor(delay, true));
                } else {
                    entryView.setTextViewText(R.id.widget_start_delay, "");
                }

                // With the setting off, the start and end times come from the first and last
                // sections instead of the outer type-2 ones.
                if (!settings.showFirstTrainTimes()) idx = 0;
                int time = entry.getTimeMinutes(idx);
                entryView.setTextViewText(R.id.widget_start_time, String.format("%02d:%02d", (time / 100) % 24, time % 100));

                idx = entry.getSize() - 1;
                while (idx >= 0 && entry.getType2(idx) != 2) idx--;
                if (!settings.showFirstTrainTimes()) idx = entry.getSize() - 1;

                // The end time is read with getTimeValue, while the start uses getTimeMinutes.
                time = entry.getTimeValue(idx);
                entryView.setTextViewText(R.id.widget_end_time, String.format("%02d:%02d", (time / 100) % 24, time % 100));
            } catch (Exception e) {
                e.printStackTrace();
            }

            views.addView(R.id.widget_member_layout, entryView);
        }
	}

    @Override
    public void setStatusText(String s) {
    }

    @Override
    public boolean isCancelled() {
        // Requests started from here are never reported as cancelled.
        return false;
    }

    @Override
    public void onStatus(int statF, String statV) {

    }

    @Override
    public void onError(TalnolorException hex) {
    }

    @Override
    public void onData(byte[] data) {
        if (data != null) {
            RecordStoreCache db  = RecordStoreCache.getInstance(this, "widgetentries");
            db.put(String.valueOf(widgetId), data);
        }        
    }

    @Override
    public HttpRequestTask getConnection() {
        return handler;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public TalnolorApp getTalnolorApp() {
        // The service has no UI, so any caller that asks for the app throws.
        throw new UnsupportedOperationException("No UI Context");
    }

    @Override
    public TalnolorConfig getController() {
        return settings;
    }
}
