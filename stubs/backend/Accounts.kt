// Stand-in for the video-call service's account store (apps, users, access tokens), which cannot be
// had here. It keeps everything in memory; the stand-in backend checks every handshake against it.
package backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Apps, users and the access tokens issued to them. Tokens are random strings that mean something
 * only here: a token is valid while it is known and its expiry has not passed.
 */
class Accounts(private val clock: () -> Long = System::currentTimeMillis) {

    class App(val appId: String, val name: String, val logo: String = "", val preselectedEffect: String? = null)

    class User(
        val appId: String,
        val userAlias: String,
        @Volatile var displayName: String?,
        @Volatile var avatar: String? = null,
        @Volatile var allowCamera: Boolean = true,
        /** When true, a handshake must carry the consent term in its terms header. */
        val termsRequired: Boolean = false,
    )

    class Token(val value: String, val user: User, val expiresAt: Long)

    /** Why a handshake or token update is refused: the code the client maps, and a message. */
    class Refusal(val code: String, val message: String)

    private val apps = ConcurrentHashMap<String, App>()
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, Token>()

    fun addApp(appId: String, name: String = appId): App = App(appId, name).also { apps[appId] = it }

    fun addUser(appId: String, userAlias: String, displayName: String? = null, termsRequired: Boolean = false): User {
        require(apps.containsKey(appId)) { "unknown app $appId" }
        return User(appId, userAlias, displayName, termsRequired = termsRequired).also { users[userAlias] = it }
    }

    fun app(appId: String): App? = apps[appId]

    fun user(userAlias: String): User? = users[userAlias]

    /** Issues a new token for [userAlias] that expires [ttlMillis] from now. */
    fun issueToken(userAlias: String, ttlMillis: Long = 3_600_000L): String {
        val user = users[userAlias] ?: throw IllegalArgumentException("unknown user $userAlias")
        val value = UUID.randomUUID().toString()
        tokens[value] = Token(value, user, clock() + ttlMillis)
        return value
    }

    fun token(value: String?): Token? = value?.let { tokens[it] }

    /**
     * Checks a token as the switchboard handshake presents it; returns the refusal, or null when
     * the token may connect as [userId] for [appId].
     */
    fun check(token: String?, appId: String?, userId: String?, terms: String?): Refusal? {
        if (token.isNullOrEmpty() || appId.isNullOrEmpty()) {
            return Refusal("authentication_error_invalid_headers", "access-token and app-id headers are required")
        }
        if (apps[appId] == null) return Refusal("app_id_invalid", "Unknown app $appId")
        val issued = tokens[token] ?: return Refusal("access_token_invalid", "Unknown access token")
        if (issued.user.appId != appId) return Refusal("access_token_invalid_signature", "Token issued for another app")
        if (!userId.isNullOrEmpty() && userId != issued.user.userAlias) {
            return Refusal("access_token_invalid_user", "Token issued for another user")
        }
        if (issued.expiresAt <= clock()) return Refusal("access_token_expired", "Access token expired")
        if (issued.user.termsRequired && terms?.split(";")?.contains(CONSENT_TERM) != true) {
            return Refusal("terms_required", "Terms must be accepted")
        }
        return null
    }

    companion object {
        /** The one term the switchboard asks for, as the client names it in its terms header. */
        const val CONSENT_TERM = "user_data_treatment_consent"
    }
}
