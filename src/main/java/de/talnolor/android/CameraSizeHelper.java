package de.talnolor.android;

import android.hardware.Camera;

import java.util.List;

/**
 * Asks the camera for the preview sizes it supports.
 */
public class CameraSizeHelper {

	/**
	 * Every platform this app runs on lists its preview sizes.
	 */
	public static boolean isSupported() {
		// Always true, so callers never need another way to get the sizes.
		return true;
	}

	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
		// The sizes exactly as the camera parameters report them.
		return parameters.getSupportedPreviewSizes();
	}
}
