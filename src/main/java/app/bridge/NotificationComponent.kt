/*
 * Pairs a ModuleKind with a notification flag, both held privately.
 */
package app.bridge

import app.modules.core.ModuleKind

class NotificationComponent(private val component: ModuleKind, private val notification: Boolean)
