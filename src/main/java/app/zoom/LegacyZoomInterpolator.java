/*
 * Reads the legacy camera parameters once and turns their zoom support into a fixed range.
 */
package app.zoom;

import android.hardware.Camera;
import android.util.Range;

/**
 * [PersistenceStrategy] for zoom that gets the maximum zoom
 * from the [Camera.Parameters.getMaxZoom] value.
 */
final class LegacyZoomInterpolator implements PersistenceStrategy<Float> {

    private final boolean zoomSupported;
    private final Range<Float> zoomRange;

    public LegacyZoomInterpolator(Camera.Parameters parameters) {
        zoomSupported = parameters.isZoomSupported();
        // Unsupported zoom gives [1, 1]. Otherwise getMaxZoom's integer, for example 30, becomes
        // [1, 30].
        zoomRange = new Range<>(1.0F, zoomSupported ? (float) parameters.getMaxZoom() : 1.0F);
    }

    @Override
    public final Range<Float> getZoomRange() {
        return zoomRange;
    }
}
