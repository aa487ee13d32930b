/*
 * Sends queued log lines to their URLs over HTTP on a background timer. logEntry puts lines into
 * LogQueue and calls startUploader. That starts a thread which, if no timer is active, schedules a
 * DelayedTask with attempt count 0, and the count comes back as the param of onValueChanged.
 * onValueChanged drains the queue while the network is up. It then schedules itself again after 20
 * seconds if entries remain, up to attempt count 2, and otherwise cancels the timer so a later
 * startUploader can create a new one.
 */
package de.talnolor.main;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.DelayedTask;
import de.talnolor.framework.HttpRequestTask;
import de.talnolor.framework.Texts;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Timer;

public class LogUploader implements ValueListener, Runnable {
	private static LogUploader instance = null;
	private Timer timer = null;
	private DelayedTask task = null;
	private AppContext app;
	
	private LogUploader(AppContext app) {
		this.app = app;
	}
	
	/* Current date and time as "yyyy-MM-dd Day HH:mm:ss" */
	private static String timestamp() {
		TalnolorDateTime calendar = new TalnolorDateTime();
		String ts = "";
		ts += calendar.getField(Calendar.YEAR) + "-";
		int month = calendar.getField(Calendar.MONTH) + 1;
		if (month < 10)
			ts += "0" + month + "-";
		else
			ts += month + "-";
		int mday = calendar.getField(Calendar.DATE);
		if (mday < 10)
			ts += "0" + mday;
		else
			ts += mday;
		
		int day_of_week = calendar.getDaysSince1980()%7;
		String day = "Mon";
		if (day_of_week==0)
			day = "Mon";
		else if (day_of_week==1)
			day = "Tue";
		else if (day_of_week==2)
			day = "Wed";
		else if (day_of_week==3)
			day = "Thu";
		else if (day_of_week==4)
			day = "Fri";
		else if (day_of_week==5)
			day = "Sat";
		else
			day = "Sun";
		ts += " " + day + " ";

		int hour = calendar.getField(Calendar.HOUR_OF_DAY);
		if (hour < 10)
			ts += "0" + hour + ":";
		else
			ts += hour + ":";
		int min = calendar.getField(Calendar.MINUTE);
		if (min < 10)
			ts += "0" + min + ":";
		else
			ts += min + ":";
		int sec = calendar.getField(Calendar.SECOND);
		if (sec < 10)
			ts += "0" + sec;
		else
			ts += sec;

		return ts;
	}
	
	public static void log(AppContext app, String s) {
		logEntry(app, null, s, 0);
	}
	
	/**
	 * A null URL marks a plain application log line: it is redirected to the configured default
	 * log URL, gets a timestamp prefix and always has type 0. If no default URL is configured, the
	 * line is dropped.
	 */
	public static void logEntry(AppContext app, String onlineLogUrl, String appendString, int type) {
		if (onlineLogUrl==null) {
			onlineLogUrl = app.getController().getConfig("HACONLOG_URL");
			appendString = timestamp() + " a " + appendString;
			type = 0;
		}
		if (onlineLogUrl != null) {
			debugLog("addLogUrl "+onlineLogUrl+"?"+appendString);
			LogQueue.enqueue(app, onlineLogUrl, appendString, type);
			startUploader(app);
		}
	}
	
    /**
     * Reuses one instance and points it at the latest context; a new thread starts on every call,
     * but run only creates a timer when none is active.
     */
    public static synchronized void startUploader(AppContext app) {
    	if (instance == null)
    		instance = new LogUploader(app);
    	else
    		instance.setApp(app);
    	new Thread(instance).start();
    }
    
    private void setApp(AppContext app) {
    	this.app = app;
    }
    
    @Override
    public void run() {
    	synchronized (this) {
			if (timer == null){
				timer = new Timer();
				task = new DelayedTask(app, this, 0, false);
				timer.schedule(task, 0);
			}
			return;
		}
	}

	@Override
	public void onValueChanged(int param) {
		debugLog("----execute try"+param);
		
		// On a failed request the entry stays queued and retryAfter moves to the next URL; on
		// success dequeue deletes it. The loop ends when no URL is left to visit. Type 1 failures
		// and type 2 outcomes are themselves logged, which re-enters logEntry while the timer is
		// still set.
		if (AppHelper.isNetworkConnected(app)) {
			LogEntry e = LogQueue.dequeue(app, null);
			while (e != null) {
				String url = e.getUrl();
				if (!e.getContent().equals(""))
					url += "?"+e.getContent();
				try {
					Hashtable htab = new Hashtable();
					htab.put("Content-Type", "application/x-www-form-urlencoded");
					htab.put("X-VER", "NVV.0");
					htab.put("User-Agent", AppHelper.buildUserAgent(app));
					htab.put("Accept-Language", Texts.getText("CNF_LANG_KEY2"));
					new HttpRequestTask(app).fetch(url, htab);
				}
				catch (Exception e1) {
					if (e.getType() == 1
							|| e.getType() == 2)
						log(app, "ERROR "+e1.getMessage()+" FOR "+e.getUrl()+" - "+e.getContent());
					e = LogQueue.retryAfter(app, e);
					continue;
				}
				if (e.getType() == 2)
					log(app, "SUCCESS FOR "+e.getUrl()+" - "+e.getContent());
				e = LogQueue.dequeue(app, e);
			}
		}

		synchronized (this) {
			// dequeue with null only peeks. Example: attempt count 0 schedules count 1, count 1
			// schedules count 2, and at count 2 the check 3 < 3 fails, so the timer is cancelled
			// even if entries remain.
			if (LogQueue.dequeue(app, null) != null && param + 1 < 3) {
				task = new DelayedTask(app, this, param + 1, false);
		        timer.schedule(task, 20000);
			} else {
				timer.cancel();
				timer = null;
			}
		}
		debugLog("--- executeend");
	}

	/* Debug output hook, does nothing */
	private static void debugLog(String s) {
	}

}
