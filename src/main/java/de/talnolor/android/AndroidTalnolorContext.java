package de.talnolor.android;

import android.content.Context;

import de.talnolor.framework.AppContext;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;

/**
 * App context for code that runs without the app's activity, e.g. the widget provider.
 */
public class AndroidTalnolorContext implements AppContext {

	private final Context context;

	/**
	 * The given context is kept and returned unchanged by getContext.
	 */
	public AndroidTalnolorContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public TalnolorApp getTalnolorApp() {
		// There is no activity, so anything needing the app UI fails here.
		throw new UnsupportedOperationException("No UI Context");
	}

	/**
	 * The configuration is made for this context, so it does not need the activity that
	 * getTalnolorApp lacks.
	 */
	@Override
	public TalnolorConfig getController() {
		return TalnolorConfig.create(this);
	}
}
