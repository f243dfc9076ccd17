// Stand-in for the maker's vyslib camera controller: NV21 preview frames from android.hardware.Camera.
package com.brirato.vyslib.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraController {

    public interface FrameCallback {
        void onFrameAvailable(byte[] data);
    }

    public enum Status { Success, NoFrontCamera, NoBackCamera, CamLocked, NullCamera, Failed }

    /** Supported preview sizes, largest area (slowest) first. */
    public List<Camera.Size> previewSizes;
    public int previewWidth, previewHeight;
    public boolean isFrontFacing;
    /** Sensor orientation in degrees (CameraInfo.orientation). */
    public int orientation;

    private final FrameCallback callback;
    private Camera camera;
    private SurfaceTexture texture;
    private boolean started;

    public CameraController(FrameCallback callback) {
        this.callback = callback;
    }

    public Status init(int width, int height, boolean front) {
        release();
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                id = i;
        }
        if (id < 0)
            return front ? Status.NoFrontCamera : Status.NoBackCamera;
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            return Status.CamLocked;
        }
        if (camera == null)
            return Status.NullCamera;

        Camera.Parameters p = camera.getParameters();
        previewSizes = new ArrayList<>(p.getSupportedPreviewSizes());
        Collections.sort(previewSizes, (a, b) -> b.width * b.height - a.width * a.height);
        Camera.Size best = previewSizes.get(0);
        for (Camera.Size s : previewSizes)
            if (Math.abs(s.width - width) + Math.abs(s.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height))
                best = s;
        p.setPreviewSize(best.width, best.height);
        p.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(p);
        previewWidth = best.width;
        previewHeight = best.height;
        isFrontFacing = front;
        orientation = info.orientation;
        return Status.Success;
    }

    public Status startPreview() {
        if (camera == null)
            return Status.NullCamera;
        try {
            // a preview target is required on devices; frames are taken from the callback only
            if (texture == null)
                texture = new SurfaceTexture(0);
            camera.setPreviewTexture(texture);
        } catch (Exception e) {
            // without a target some devices deliver no frames; the preview is started anyway
        }
        int size = previewWidth * previewHeight * 3 / 2;
        for (int i = 0; i < 3; i++)
            camera.addCallbackBuffer(new byte[size]);
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                callback.onFrameAvailable(data);
                // the callback may have stopped or replaced the camera
                if (cam == camera)
                    camera.addCallbackBuffer(data);
            }
        });
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            return Status.Failed;
        }
        started = true;
        return Status.Success;
    }

    public Status stopPreview() {
        if (camera == null)
            return Status.NullCamera;
        started = false;
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        return Status.Success;
    }

    public Status release() {
        if (camera == null)
            return Status.NullCamera;
        started = false;
        camera.release();
        camera = null;
        return Status.Success;
    }

    public boolean isStarted() {
        return camera != null && started;
    }
}
