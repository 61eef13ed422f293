package app.support

/**
 * The library's own part of IntegrationInfo: the name it is integrated under (the leading
 * segments of the host's package name) and the library's version.
 */
class PersistenceStrategy(val name: String) {
    val version: String = "1.0"

    override fun toString(): String = "$name/$version"
}
