/*
 * Combines the ModuleObserver callbacks with an ObserverApi typed over ModuleObserver.
 */
package app.modules.core

import observer.ObserverApi

interface ObservableModuleObserver : ObserverApi<ModuleObserver>,
    ModuleObserver
