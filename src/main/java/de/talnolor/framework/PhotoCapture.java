/*
 * Starts the camera app for one picture and waits for its result through the app's activity result
 * listeners. It then reports either an error, or the photo plus a thumbnail of at most 64 pixels
 * per side, both as base64 JPEG.
 */
package de.talnolor.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import de.talnolor.android.ActivityResultListener;
import de.talnolor.main.SelectionListener;

import java.io.ByteArrayOutputStream;

/**
 * Takes a photo with the camera app and hands it to the listener as base64 JPEG, together with a
 * thumbnail.
 */
public class PhotoCapture implements ActivityResultListener {

	private static final int REQUEST_CODE = 0x7043;

	private static final int THUMBNAIL_SIZE = 64;

	private final AppContext context;

	private final SelectionListener listener;

	public PhotoCapture(AppContext context, SelectionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void takePhoto() {
		try {
			// The listener is registered before the start so the result can reach it. If starting
			// throws, for example with no camera app, it is removed again and an error is
			// reported.
			context.getTalnolorApp().addActivityResultListener(this);
			context.getTalnolorApp().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE);
		} catch (RuntimeException e) {
			context.getTalnolorApp().removeActivityResultListener(this);
			listener.onCaptureError();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other requests are ignored, and the listener stays registered.
		if (requestCode != REQUEST_CODE) {
			return;
		}
		context.getTalnolorApp().removeActivityResultListener(this);
		Bitmap photo = (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
				? (Bitmap) data.getExtras().get("data") : null;
		if (photo == null) {
			listener.onCaptureError();
			return;
		}
		// Scales the longer side down to 64 and never up: 160x120 gives 0.4 and 64x48, while 50x30
		// stays at scale 1. max(1, ...) keeps a very thin side from rounding to 0.
		float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(photo.getWidth(), photo.getHeight()));
		Bitmap thumbnail = Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * scale)),
				Math.max(1, Math.round(photo.getHeight() * scale)), true);
		listener.onCaptureResult(encode(photo), encode(thumbnail));
	}

	private static String encode(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return de.talnolor.main.TalnolorUtils.encodeBase64(out.toByteArray());
	}
}
