package app.config

/**
 * Applies block to Configuration's companion and returns that same shared object, not a new
 * instance.
 */
fun configure(block: Configuration.Companion.() -> Unit): Configuration {
  block(Configuration)
  return Configuration
}
