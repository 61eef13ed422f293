/*
 * Fixes a zoom range once, at construction, from the given camera characteristics, and returns it
 * unchanged on every call. Equality, hashing and text depend only on the characteristics object.
 */
package app.zoom;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import kotlin.jvm.internal.Intrinsics;

/**
 * [PersistenceStrategy] for zoom that gets the maximum zoom
 * from [CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM], defaulting to 1.
 */
final class CropRegionZoomInterpolator implements PersistenceStrategy<Rect> {

    private final CameraCharacteristics cameraCharacteristics;
    private final Range<Float> zoomRange;

    public CropRegionZoomInterpolator(CameraCharacteristics cameraCharacteristics) {
        this.cameraCharacteristics = cameraCharacteristics;
        Float maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // The lower bound is always 1. For example, a reported maximum of 4.0 gives [1, 4], and an
        // absent key gives [1, 1]. Range rejects a lower bound above the upper bound, so a
        // reported maximum below 1 makes this constructor throw.
        zoomRange = new Range<>(1.0F, maxZoom == null ? 1.0F : maxZoom);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CropRegionZoomInterpolator)) {
            return false;
        }
        CropRegionZoomInterpolator other = (CropRegionZoomInterpolator) o;
        // zoomRange is left out of the comparison because it is computed only from these
        // characteristics.
        if (!Intrinsics.areEqual(cameraCharacteristics, other.cameraCharacteristics)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // This uses the same field as equals, so equal instances hash alike.
        return cameraCharacteristics.hashCode();
    }

    @Override
    public final String toString() {
        return "CropRegionZoomInterpolator(cameraCharacteristics=" + cameraCharacteristics + ")";
    }

    @Override
    public final Range<Float> getZoomRange() {
        return zoomRange;
    }
}
