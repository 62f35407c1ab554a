/*
 * Exercises sign-in, failed sign-in, token revocation, sign-out and password change against the
 * StandIn server under PanelRunner. Each test then checks both the reply and the shared session
 * flags signedIn and expired. Tests run against the one App instance from ApplicationProvider, so
 * several of them sign in first instead of relying on earlier state.
 */
package uz.cstop.panel.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.PanelRunner
import stubs.StandIn
import uz.cstop.panel.App

@RunWith(PanelRunner::class)
class AuthRepoTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * Returns the ApiException the block throws. A block that finishes normally fails the test,
     * and any other exception type propagates unchanged.
     */
    private fun apiError(block: suspend () -> Unit): ApiException = runBlocking {
        try { block() } catch (e: ApiException) { return@runBlocking e }
        throw AssertionError("no ApiException")
    }

    @Test
    fun signInStoresTokenAndTakesProfileLanguage() = runBlocking {
        // The app language is set to "uz" first, so the "ru" asserted after sign-in can only have
        // come from the signed-in profile.
        app.session.setAppLanguage("uz")
        // The login is padded with spaces, yet the returned user is "demo", so the padding does
        // not stop the match.
        val user = app.auth.login(" demo ", "demo1234", App.deviceName())
        assertEquals("demo", user.login)
        assertNotNull(app.session.getToken())
        assertTrue(app.session.signedIn.value)
        assertEquals("ru", app.session.language)
        assertEquals("demo", app.auth.me().login)
    }

    @Test
    fun wrongPasswordGivesMessageAndStaysSignedOut() {
        val e = apiError { app.auth.login("demo", "wrong", App.deviceName()) }
        // The message must be non-blank and must not start with "HTTP", so a bare status-line text
        // would fail this check.
        assertTrue(e.message.isNotBlank() && !e.message.startsWith("HTTP"))
        assertFalse(app.session.signedIn.value)
        assertFalse(app.session.expired.value)
    }

    @Test
    fun revokedTokenSignsOutAsExpired() = runBlocking {
        app.auth.login("demo", "demo1234", App.deviceName())
        // Ends the account's sessions on the server side, so the token still held locally no
        // longer matches any session.
        StandIn.endSessions("demo")
        // Code "token" leaves the app signed out with expired set, unlike the explicit sign-out
        // below, where expired stays false.
        assertEquals("token", apiError { app.auth.me() }.code)
        assertFalse(app.session.signedIn.value)
        assertTrue(app.session.expired.value)
    }

    @Test
    fun signOutEndsTheSession() = runBlocking {
        app.auth.login("demo", "demo1234", App.deviceName())
        // The current device's id is taken before sign-out. Not finding it after signing in again
        // shows that logout ended the server session as well as the local one.
        val id = app.auth.devices().single { it.current }.id
        app.auth.logout()
        assertFalse(app.session.signedIn.value)
        assertFalse(app.session.expired.value)
        app.auth.login("demo", "demo1234", App.deviceName())
        assertTrue(app.auth.devices().none { it.id == id })
    }

    @Test
    fun wrongCurrentPasswordNamesTheField() = runBlocking {
        app.auth.login("demo", "demo1234", App.deviceName())
        // A rejected password change reports the field "current_password" and does not sign the
        // user out.
        val e = apiError { app.money.changePassword("wrong", "newpass123", "newpass123") }
        assertTrue(e.fields.containsKey("current_password"))
        assertTrue(app.session.signedIn.value)
    }
}
