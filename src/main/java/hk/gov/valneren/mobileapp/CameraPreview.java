package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);

        this.camera = camera;
        this.previewCallback = previewCb;
        this.autoFocusCallback = autoFocusCallback;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        this.surfaceHolder = getHolder();
        // Without this registration none of the three surface callbacks below are called.
        this.surfaceHolder.addCallback(this);
        // deprecated setting
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // This only binds the surface. The preview itself is started in surfaceChanged, which
            // follows creation.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            AppUtils.logError("DBG", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.surfaceHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // A failure here only means no preview was running yet, as on the first call.
            camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            // 90 degrees rotates the preview clockwise for a portrait layout.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(this.surfaceHolder);
            camera.setPreviewCallback(this.previewCallback);
            camera.startPreview();
            // autoFocus is valid only while the preview runs, so it must stay after startPreview.
            camera.autoFocus(this.autoFocusCallback);

        } catch (Exception e){
            AppUtils.logError("DBG", "Error starting camera preview: " + e.getMessage());
        }
    }
}
