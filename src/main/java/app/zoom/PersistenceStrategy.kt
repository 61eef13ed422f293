package app.zoom

import android.util.Range

/**
 * How the zoom of one camera is expressed (a zoom ratio range, a crop region, or legacy zoom
 * steps); [T] is the camera API's zoom value type.
 */
internal interface PersistenceStrategy<T> {

    /** The zoom the camera allows, from no zoom to its largest. */
    val zoomRange: Range<Float>
}
