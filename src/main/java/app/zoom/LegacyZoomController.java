package app.zoom;

import android.hardware.Camera;
import android.util.Log;
import android.util.Range;

import app.camera2.Camera1CapturerHolder;
import app.camera2.CameraSource;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Zoom controller for the legacy [Camera] API, using [Camera.Parameters].
 *
 * @param cameraLegacy A holder object for a legacy [Camera] instance.
 */
final class LegacyZoomController extends ScaleController implements CameraSource {
    private PersistenceStrategy<Object> interpolator;
    private final Camera1CapturerHolder cameraLegacy;

    public LegacyZoomController(Camera1CapturerHolder cameraLegacy) {
        super();
        this.cameraLegacy = cameraLegacy;
    }

    @Override
    public final Camera1CapturerHolder getCamera1Capturer() {
        return cameraLegacy;
    }

    /** Gets zoom settings from the camera and populates the respective fields. */
    @Override
    public final void reset(String cameraId) {
        // The base reset always runs, even if reading the camera below fails.
        super.reset(cameraId);
        // Failures are caught and logged, and the zoom range is cleared.
        try {
            // Any Throwable, including a missing camera, clears interpolator.
            Camera camera = getCamera1Capturer().getCamera();
            Intrinsics.checkNotNull(camera);
            Camera.Parameters parameters = camera.getParameters();
            // The raw cast is needed because LegacyZoomInterpolator is typed on Float, not Object.
            interpolator = (PersistenceStrategy<Object>) (PersistenceStrategy) new LegacyZoomInterpolator(parameters);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
            interpolator = null;
            Log.w("LegacyZoomController", "Failed to read zoom settings for camera " + cameraId, e);
        }
    }

    /** The zoom range of the selected camera's interpolator; null until one is read. */
    @Override
    protected final Range<Float> getZoomRange() {
        return interpolator == null ? null : interpolator.getZoomRange();
    }
}
