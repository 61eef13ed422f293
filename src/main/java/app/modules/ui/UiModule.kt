package app.modules.ui

import app.modules.core.Module

/**
 * The module of the SDK's screens; callers wait for it to be ready before touching the call screen.
 */
interface UiModule : Module
