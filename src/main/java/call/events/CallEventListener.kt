package call.events

import app.modules.core.Module

/**
 * A [Module] that listens for call events.
 */
interface CallEventListener : Module
