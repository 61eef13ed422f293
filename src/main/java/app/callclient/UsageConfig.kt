/*
 * Supplies a usage flag, on by default, through UsageSource.
 */
package app.callclient

class UsageConfig(
  override val usage: Boolean = true,
) : UsageSource
