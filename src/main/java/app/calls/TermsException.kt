/*
 * Declares a ChatException subtype that also exposes the Terms passed at construction.
 */
package app.calls

import app.networking.models.Terms

class TermsException(message: String, val terms: Terms) : ChatException(message)
