/*
 * Names a server region; Eu is the one instance shown, named "eu".
 */
package app.auth

interface Region {
    val name: String

    object Eu : Region {
        private const val NAME = "eu"
        override val name = NAME
    }
}
