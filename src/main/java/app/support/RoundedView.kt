package app.support

/**
 * A view drawn with rounded corners. [cornerRadius] is -1 while no radius is set, as
 * [RadiusDefault] gives for a view's radius.
 */
interface RoundedView<T : Number> {
    val cornerRadius: T
}
