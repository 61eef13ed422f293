/*
 * Merges listener registration from ObserverApi with the listener callbacks themselves.
 */
package publication.api

import observer.ObserverApi

interface PublicationObserver : ObserverApi<PublicationListener>, PublicationListener
