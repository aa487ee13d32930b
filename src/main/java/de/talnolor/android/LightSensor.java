package de.talnolor.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The ambient light sensor of the device; the app stops listening to it when it is paused.
 */
public class LightSensor implements SensorEventListener {

	private static LightSensor instance;

	private final SensorManager sensorManager;

	private boolean listening = false;

	/**
	 * Private, so the instance is only made through getInstance.
	 */
	private LightSensor(Context context) {
		// The application context is kept, so the singleton does not hold on to an activity.
		sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Only the first caller's context is used; later contexts are ignored.
	 */
	public static synchronized LightSensor getInstance(Context context) {
		if (instance == null) {
			instance = new LightSensor(context);
		}
		return instance;
	}

	/**
	 * Meldet den Listener ab, falls er angemeldet ist.
	 */
	public synchronized void stopListening() {
		// The listener is only unregistered when it was registered. The flag is reset either way.
		if (listening && sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		listening = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
