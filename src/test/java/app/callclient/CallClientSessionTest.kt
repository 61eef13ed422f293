/*
 * Tests CallClientSession directly, with no backend. It checks token retrying through
 * requestNewToken and consent handling through applyTerms, asserting the state each leaves behind.
 */
package app.callclient

import app.auth.AuthClient.AuthState
import app.networking.models.Terms
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CallClientSessionTest {

    @Test
    fun aFailedTokenRequestIsRetriedUntilTheProviderAnswers() = runBlocking {
        // Counts provider invocations. The first fails with "offline" and the second succeeds as
        // "token-2", so getting "token-2" back proves exactly one retry.
        var calls = 0
        val session = CallClientSession("alice", { _ ->
            calls++
            if (calls < 2) Result.failure(IllegalStateException("offline")) else Result.success("token-$calls")
        }, this, null)

        val token = session.requestNewToken()

        assertEquals("token-2", token.getOrNull())
        assertEquals("token-2", session.accessToken.value)
        assertTrue(session.state.value is AuthState.Authenticating.Started)
    }

    @Test
    fun termsFromTheSwitchboardAskForConsent() {
        // State is read right after applyTerms, so the terms state must already be set when the
        // call returns.
        val session = CallClientSession("alice", { _ -> Result.success("t") }, kotlinx.coroutines.GlobalScope, null)
        session.applyTerms(Terms(Terms.TermsDetails("Title", "Body", "Yes", "No")))
        val state = session.state.value as AuthState.Authenticating.RequiringTerms
        // Switchboard terms are offered as one required term named "user_data_treatment_consent",
        // whose title comes from the TermsDetails title.
        assertEquals("user_data_treatment_consent", state.requiredTerms.single().name)
        assertEquals("Title", state.requiredTerms.single().titleFieldText)
    }
}
