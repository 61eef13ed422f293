/*
 * Separates an incoming call from one already in progress for notifyCallInfo.
 */
package call.notification

enum class CallType {
  INCOMING,
  IN_CALL
}
