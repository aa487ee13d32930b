/*
 * Relaunches TalnolorApp by forwarding the incoming intent, extras included, in a new, cleared
 * task and then finishing. When the intent carries a non-zero RestartProcess id, that process is
 * killed first, with a one-second pause before and after.
 */
package de.talnolor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import de.talnolor.main.TalnolorApp;

public class TalnolorStarter extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getIntent() != null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // 0 is the default when the extra is absent, and it means nothing is killed.
        int processId = intent.getIntExtra("RestartProcess", 0);
        if (processId != 0) {
            try {
                Thread.sleep(1000);
            } catch (Exception exc) {
            }
            Process.killProcess(processId);
            try {
                Thread.sleep(1000);
            } catch (Exception exc) {
            }
        }

        intent.setClass(this, TalnolorApp.class);
        // Clearing the task drops any activities still on it, so the app starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
