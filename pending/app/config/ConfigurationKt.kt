package app.config

/**
 * Runs block on the shared companion and returns it; no new configuration is created.
 */
fun CF(block: Configuration2.Companion.() -> Unit): Configuration2 {
  block(Configuration2)
  return Configuration2
}
