package app.zoom;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import app.camera2.Camera2CapturerHolder;

import kotlin.ResultKt;

/**
 * Zoom controller for the Camera2 API.
 *
 * @param camera2 A holder object for the Camera2 camera manager.
 */
final class Camera2ZoomController extends ScaleController {
    private PersistenceStrategy<Object> interpolator;
    private final Camera2CapturerHolder camera2;

    public Camera2ZoomController(Camera2CapturerHolder camera2) {
        super();
        this.camera2 = camera2;
    }

    /** Gets zoom settings from the camera and populates the respective fields. */
    @Override
    public final void reset(String cameraId) {
        // The base reset runs first and is not undone if the lookup below fails.
        super.reset(cameraId);
        // Failures are caught and logged, and the zoom range is cleared.
        try {
            // Throws for an unknown camera id. The catch then clears interpolator.
            CameraCharacteristics characteristics =
                    camera2.getCameraManager().getCameraCharacteristics(cameraId);

            // On API 30 and above, get the range from the key if present.
            // Otherwise, use the SCALER_AVAILABLE_MAX_DIGITAL_ZOOM key.
            PersistenceStrategy zoomInterpolator;
            // CONTROL_ZOOM_RATIO_RANGE exists only from API 30, so older devices always use the
            // crop-region strategy.
            if (Build.VERSION.SDK_INT < 30) {
                zoomInterpolator = new CropRegionZoomInterpolator(characteristics);
            } else {
                Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                // Devices on API 30 or later that do not report the key also fall back to crop
                // region.
                zoomInterpolator = range != null
                        ? new RangeZoomInterpolator(range)
                        : new CropRegionZoomInterpolator(characteristics);
            }
            // Assigned only after a strategy is fully built.
            interpolator = zoomInterpolator;
        } catch (Throwable e) {
            ResultKt.createFailure(e);
            interpolator = null;
            Log.w("Camera2ZoomController", "Failed to read zoom settings for camera " + cameraId, e);
        }
    }

    /** The zoom range of the selected camera's interpolator; null until one is read. */
    @Override
    protected final Range<Float> getZoomRange() {
        return interpolator == null ? null : interpolator.getZoomRange();
    }
}
