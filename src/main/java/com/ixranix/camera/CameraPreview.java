/*
 * Shows a live camera preview: the view registers as its own holder callback, attaching and
 * starting the preview when the surface is created and stopping it when the surface is destroyed.
 * The Camera arrives already opened and isn't released here.
 */
package com.ixranix.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface that shows the camera's preview while it exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The display must be attached before startPreview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException ex) {
            Log.e("CameraPreview", "surfaceCreated", ex);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.stopPreview();
    }
}
