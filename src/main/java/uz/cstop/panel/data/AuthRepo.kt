package uz.cstop.panel.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Authentication + account/security calls: login, me, logout, the device
 * list (sessions), the push token lifecycle and the web link.
 */
class AuthRepo(private val c: ApiClient, private val session: SessionStore) {

    /** Cached profile from the most recent fetch. */
    @Volatile var lastUser: User? = null
        private set

    suspend fun login(login: String, password: String, device: String): User {
        val data = c.call<LoginData>(LoginData.serializer()) {
            // Only the login name is trimmed; the password is sent exactly as typed.
            it.login(c.body(LoginRequest.serializer(), LoginRequest(login.trim(), password, device)))
        }
        // The session is stored before the user is returned, so callers see a signed-in state
        // afterwards.
        session.signIn(data.token, data.user.language)
        return data.user
    }

    suspend fun me(): User {
        val user = c.call<User>(User.serializer()) { it.me() }
        lastUser = user
        session.setProfileLanguage(user.language)
        return user
    }

    suspend fun logout() {
        // Any ApiException from the server call is swallowed so local sign-out still runs; a
        // network failure or a token the server has already revoked must not leave the device
        // signed in.
        try { c.raw { it.logout(c.body()) } } catch (_: ApiException) { /* ignore, sign out locally anyway */ }
        session.signOut()
    }

    suspend fun devices(): List<Device> = c.call<List<Device>>(ListSerializer(Device.serializer())) { it.devices() }

    suspend fun deleteDevice(id: Long) {
        c.raw { it.deleteDevice(id) }
    }

    /** Revokes the other sessions. Returns the revoked count. */
    suspend fun revokeOthers(): Int {
        // A body that is not a JSON object, or a missing or non-numeric "revoked" field, yields 0
        // rather than an error.
        val obj = c.raw { it.revokeOthers(c.body()) } as? JsonObject
        return (obj?.get("revoked") as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
    }

    /** Register the FCM token. Returns whether the server reports push as configured. */
    suspend fun pushRegister(fcmToken: String): Boolean {
        val obj = c.raw { it.pushRegister(c.body(buildJsonObject {
            put("fcm_token", fcmToken)
            put("platform", "android")
        })) } as? JsonObject
        // Only a primitive whose content is exactly "true" counts; a missing field, a non-object
        // body or any other value gives false.
        return (obj?.get("configured") as? JsonPrimitive)?.content == "true"
    }

    suspend fun pushUnregister() {
        c.raw { it.pushUnregister(c.body()) }
    }

    suspend fun pushTest() {
        c.raw { it.pushTest(c.body()) }
    }

    /** Web link for the given `to` target; returns its URL. */
    suspend fun webLink(to: String): String {
        val link = c.call<WebLink>(WebLink.serializer()) {
            it.webLink(c.body(buildJsonObject { put("to", to) }))
        }
        return link.url
    }
}
