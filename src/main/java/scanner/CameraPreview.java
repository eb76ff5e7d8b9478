package scanner;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import se.melroro.common.misc.Logging.Logger;

/**
 * Shows the camera preview. Frames go to the preview callback as soon as a camera is set; the
 * preview itself runs while the surface exists. Autofocus is asked for once when the preview
 * starts, and the autofocus callback schedules the next one.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final Logger LOG = new Logger("Melroro.CameraPreview");

    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;
    private Camera camera;
    private int cameraId;
    private boolean surfaceReady;
    private boolean previewing;

    public CameraPreview(Context context, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        getHolder().addCallback(this);
    }

    /**
     * A null camera (none could be opened) leaves the preview empty.
     */
    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
            if (surfaceReady) {
                startPreview();
            }
        }
    }

    /**
     * True while a camera is set and its preview runs, which is when autofocus may be asked for.
     */
    public boolean isReady() {
        return camera != null && previewing;
    }

    public void release() {
        previewing = false;
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null && holder.getSurface() != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        previewing = false;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            previewing = true;
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            LOG.warning(e, "Could not start the camera preview");
        }
    }

    /**
     * The clockwise rotation that shows the camera image upright on the current display.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Math.max(cameraId, 0), info);
        int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
