/*
 * Stores a supplied zoom range unchanged and returns it as the zoom range. Equality, hashing and
 * text are all based on that one range.
 */
package app.zoom;

import android.util.Range;

import kotlin.jvm.internal.Intrinsics;

/**
 * [PersistenceStrategy] for zoom that uses a zoom ratio range, such as the one from
 * [CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE].
 */
final class RangeZoomInterpolator implements PersistenceStrategy<Float> {
    private final Range<Float> range;

    public RangeZoomInterpolator(Range<Float> range) {
        this.range = range;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RangeZoomInterpolator)) {
            return false;
        }
        RangeZoomInterpolator other = (RangeZoomInterpolator) o;
        // Instances are equal only when their ranges are equal by value, not by identity.
        if (!Intrinsics.areEqual(range, other.range)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // This hashes the same range that equals compares, so equal instances hash alike.
        return range.hashCode();
    }

    @Override
    public final String toString() {
        // The label uses its own prefix, not the class name.
        return "AndroidRZoomInterpolator(range=" + range + ")";
    }

    @Override
    public final Range<Float> getZoomRange() {
        return range;
    }
}
