/*
 * Preselected effect plus the available choices; the defaults are no effect and an empty list.
 */
package call2

data class Effects(
    val preselected: CallEffect = CallEffect.NoEffect,
    val available: List<CallEffect>? = emptyList()
)
