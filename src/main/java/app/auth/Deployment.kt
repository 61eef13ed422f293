/*
 * Names a backend deployment; Sandbox and Production are the two fixed instances, named "sandbox"
 * and "production".
 */
package app.auth

interface Deployment {
    val name: String

    object Sandbox : Deployment {
        private const val NAME = "sandbox"
        override val name = NAME
    }

    object Production : Deployment {
        private const val NAME = "production"
        override val name = NAME
    }
}
