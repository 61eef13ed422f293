package app.support

/**
 * A value that can be read and replaced, used as the backing store of a delegated property.
 */
interface ReadWriteValue<T> {
    var value: T
}
