package app.zoom

/**
 * How the zoom of one camera is expressed (a zoom ratio range, a crop region, or legacy zoom
 * steps); [T] is the camera API's zoom value type.
 */
internal interface PersistenceStrategy<T>
