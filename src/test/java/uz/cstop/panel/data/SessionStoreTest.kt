/*
 * Scripts one login and one logout through answering and checks how session state and language
 * change across them. It then reads both recorded requests in order to check their Authorization
 * and Accept-Language headers.
 */
package uz.cstop.panel.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.PanelRunner
import stubs.StandIn
import uz.cstop.panel.App

@RunWith(PanelRunner::class)
class SessionStoreTest {
    private val app by lazy { ApplicationProvider.getApplicationContext<App>() }

    @Test
    fun signInAndOutWithProfileLanguageOverAppLanguage() = runBlocking {
        val s = app.session
        s.setAppLanguage("uz")
        assertEquals("uz", s.language)
        // Two replies are queued in request order, login then logout. Any further request in the
        // block would get a 404.
        app.answering(ok("""{"token":"tok","user":{"id":1,"language":"ru"}}"""), ok("{}")) {
            app.auth.login("demo", "pw", "phone")
            assertTrue(s.signedIn.value)
            assertEquals("ru", s.language)
            s.setAppLanguage("uz")
            // While signed in, setting the app language does not override the profile language.
            assertEquals("ru", s.language)

            app.auth.logout()
            assertFalse(s.signedIn.value)
            assertFalse(s.expired.value)
            assertNull(s.getToken())
            // After sign-out the language falls back to the app language set before sign-in.
            assertEquals("uz", s.language)

            // The requests come back in sending order. Login carries no token and uses the app
            // language, while logout carries the bearer token and the profile language.
            val login = StandIn.server.takeRequest()
            assertNull(login.getHeader("Authorization"))
            assertEquals("uz", login.getHeader("Accept-Language"))
            val logout = StandIn.server.takeRequest()
            assertEquals("Bearer tok", logout.getHeader("Authorization"))
            assertEquals("ru", logout.getHeader("Accept-Language"))
        }
    }
}
