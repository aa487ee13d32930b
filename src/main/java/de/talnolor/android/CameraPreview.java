/*
 * Shows the live camera image on a surface whose callbacks drive the camera's lifecycle.
 * surfaceCreated opens the camera and binds it to the holder, surfaceChanged sets a preview size
 * and starts the preview, and surfaceDestroyed or stopCamera stops and releases it. The camera
 * field is null whenever no camera is held, and each of these methods checks it, so a failed open
 * leaves later callbacks doing nothing.
 */
package de.talnolor.android;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    SurfaceHolder holder;
    Camera camera;
    ARActivity activity;

    public CameraPreview(ARActivity context) {
        super(context);
        activity = context;

        holder = getHolder();
        holder.addCallback(this);
        // Older Android versions need push-buffer surfaces for a camera preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            Log.e("TALNOLOR LOG", "error", e);

            // A camera is held here only when open succeeded but binding the display failed;
            // releasing it keeps it from staying locked.
            if (camera != null)
                camera.release();
            camera = null;
            activity.showCameraError();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (CameraSizeHelper.isSupported()) {
                List<Camera.Size> sizes = CameraSizeHelper.getSupportedPreviewSizes(parameters);
                Camera.Size optimalSize = chooseSize(sizes, w, h);

                // Without a usable size the parameters are not applied and the preview is not
                // started.
                if (optimalSize == null)
                    return;

                parameters.setPreviewSize(optimalSize.width, optimalSize.height);
            } else {
                // When the helper offers no size list, the surface's own size is requested.
                parameters.setPreviewSize(w, h);
            }
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    /**
     * Picks the size that fits within w by h with the smallest total slack dw+dh. For an 800x480
     * surface and sizes 640x480 (slack 160), 720x480 (slack 80) and 1280x720 (too large), 720x480
     * wins. If nothing fits, the first listed size is used; a null or empty list gives null.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, int w, int h) {
        int bestDifference = Integer.MAX_VALUE;
        Camera.Size optimalSize = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                final int dw = w - size.width;
                final int dh = h - size.height;
                if (dw < 0 || dh < 0) {
                    continue;
                }
                final int difference = dw + dh;
                if (difference < bestDifference) {
                    bestDifference = difference;
                    optimalSize = size;
                }
            }
            if (optimalSize == null && sizes.size() > 0) {
                optimalSize = sizes.get(0);
            }
        }
        return optimalSize;
    }

    /**
     * Same teardown as surfaceDestroyed; both null the field, so calling one after the other does
     * nothing more.
     */
    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

}
