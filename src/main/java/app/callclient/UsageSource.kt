/*
 * Exposes one usage flag for implementations such as UsageConfig.
 */
package app.callclient

interface UsageSource {
  val usage: Boolean
}
