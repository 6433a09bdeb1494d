package com.ixranix.utils;

import android.hardware.Camera;

import java.util.List;

/**
 * Helpers for the legacy Camera API: cameras, orientation and sizes.
 */
public class CameraUtils {

    public static boolean hasFrontCamera() {
        // With no cameras the loop never runs and the result is false.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++)
            if (isFrontCamera(id))
                return true;
        return false;
    }

    public static boolean isFrontCamera(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    // Abre la cámara y orienta su previsualización según la rotación de la pantalla (Surface.ROTATION_*)
    public static Camera openCamera(int id, int displayRotation) {
        Camera camera = Camera.open(id);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3, so this gives 0, 90, 180 or 270.
        int degrees = displayRotation * 90;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            result = (360 - (info.orientation + degrees) % 360) % 360;
        else
            result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
        return camera;
    }

    // El mayor tamaño de foto con la misma relación de aspecto; null si ninguno la tiene
    public static Camera.Size getBestPictureSize(int width, int height, Camera.Parameters parameters) {
        double ratio = (double) width / height;
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            // Ratios within 0.01 count as equal; e.g. 1920x1080 and 1280x720 both give 1.778.
            if (Math.abs((double) size.width / size.height - ratio) > 0.01)
                continue;
            // More pixels wins; on a tie the first listed stays.
            if (best == null || size.width * size.height > best.width * best.height)
                best = size;
        }
        return best;
    }

    // El tamaño de previsualización más cercano en relación de aspecto y, después, en altura
    public static Camera.Size getOptimalPreviewSize(int width, int height, Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null)
            return null;
        double ratio = (double) width / height;
        Camera.Size optimal = null;
        // Starting at MAX_VALUE makes the first size win; an empty list gives null.
        double bestRatioDiff = Double.MAX_VALUE;
        int bestHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - ratio);
            int heightDiff = Math.abs(size.height - height);
            // A ratio must beat the best by more than 0.01 to win outright; within 0.01 the height
            // closer to the request decides.
            if (ratioDiff < bestRatioDiff - 0.01 ||
                    (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && heightDiff < bestHeightDiff)) {
                optimal = size;
                bestRatioDiff = ratioDiff;
                bestHeightDiff = heightDiff;
            }
        }
        return optimal;
    }
}
