package app.config

/**
 * A type that exposes a string label.
 */
interface Labeled {
    val label: String
}
