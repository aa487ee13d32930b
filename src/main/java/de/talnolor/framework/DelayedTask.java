package de.talnolor.framework;

import java.util.TimerTask;

/**
 * Hilfsklasse zum zeitverzögerten Ausführen von Methoden.
 */
public class DelayedTask extends TimerTask {

    /**
     * Read by DelayedTaskRunnable, so it is package-visible.
     */
    de.talnolor.main.ValueListener target;
    /**
     * Hält den verwendeten Kontext
     */
    private AppContext context;
    /**
     * Index (Code) des aufgerufenen Listeners.
     */
    int index = 0;
    /**
     * Gibt an, ob die Methode auf dem UI-Thread ausgeführt werden muss
     */
    private boolean onUiThread;

    /**
     * Erzeugt einen neuen TimerTask, der eine Interface-Methode ausführt.
     *
     * @param context    Top-Level Activity
     * @param target     Listener mit zu behandelnder Methode
     * @param index      Optionaler Index, der der Methode mitgegeben wird...
     * @param onUiThread ob die Methode auf dem UI-Thread ausgeführt wird
     */
    public DelayedTask(final AppContext context, final de.talnolor.main.ValueListener target, int index, boolean onUiThread) {
        // A null context is refused at once, because run() may need it to reach the UI thread.
        if (context == null) {
            throw new RuntimeException();
        }
        this.context = context;
        this.target = target;
        this.index = index;
        this.onUiThread = onUiThread;
    }

    /**
     * Erzeugt einen neuen DelayedTask mit einem Index von Null.
     *
     * @param context Top-Level Android Kontext
     * @param target  Die zu behandelnde Methode
     */
    public DelayedTask(AppContext context, de.talnolor.main.ValueListener target) {
        // Index 0 and delivery on the UI thread.
        this(context, target, 0, true);
    }

    /**
     * Erzeugt einen neuen DelayedTask
     *
     * @param context Kontext der App
     * @param target  Listener mit der zu behandelnden Methode
     * @param index   Index der als Argument mitgegeben wird
     */
    public DelayedTask(AppContext context, de.talnolor.main.ValueListener target, int index) {
        this(context, target, index, true);
    }

    /**
     * Führt den TimerTask aus.
     */
    @Override
    public void run() {
        // The Timer thread is not the UI thread, so the call must be posted when onUiThread is
        // true.
        if (this.onUiThread) {
            context.getTalnolorApp().runOnUiThread(new DelayedTaskRunnable(this));
        } else {
            // Here the listener runs directly on the Timer thread.
            target.onValueChanged(index);
        }
    }
}
