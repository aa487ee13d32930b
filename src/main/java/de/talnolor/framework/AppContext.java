package de.talnolor.framework;

import android.content.Context;

import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorConfig;

/**
 * Gives fragments access to the Android context, the app and the configuration controller.
 */
public interface AppContext {

    /**
     * Gibt den Kontext zurück.
     */
    Context getContext();

    /**
     * Gibt die App zurück.
     */
    TalnolorApp getTalnolorApp();

    /**
     * Liefert den Konfigurationscontroller...
     */
    TalnolorConfig getController() ;



}
