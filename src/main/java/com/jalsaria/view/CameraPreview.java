/*
 * Shows a Camera's live preview on a SurfaceView and restarts it whenever the surface is created
 * or resized. Each start connects the surface, attaches the frame callback, starts the preview and
 * then asks for one autofocus with the given callback. A null camera makes every step do nothing.
 */
package com.jalsaria.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** The camera's preview: frames go to the preview callback, and the first autofocus starts the caller's focus loop. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final Camera camera;
	private final Camera.PreviewCallback previewCallback;
	private final Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb, boolean landscape) {
		super(context);
		this.camera = camera;
		this.previewCallback = previewCb;
		this.autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
		if (camera != null) {
			// 0° in landscape and 90° in portrait.
			camera.setDisplayOrientation(landscape ? 0 : 90);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null || holder.getSurface() == null) {
			return;
		}
		// Android requires the preview to be stopped before it is restarted on a changed surface.
		// The catch covers the case where it has not started yet.
		try {
			camera.stopPreview();
		} catch (Exception e) {
			// not started yet
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * autoFocus is called only after startPreview, because the camera focuses only while a preview
	 * runs. Any failure here is only printed, so the view stays blank.
	 */
	private void startPreview(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			camera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
