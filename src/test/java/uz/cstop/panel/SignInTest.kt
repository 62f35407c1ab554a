/*
 * Drives the sign-in screen end to end under Robolectric. Each test launches the app through
 * Screen, taps and waits for visible texts, then checks the session and lock state held on the App
 * instance. Wrong credentials keep the session signed out and the right ones lead to PIN creation.
 * The recovery and registration taps leave the app as view intents, a language picked before
 * sign-in yields to the profile's, and an ended server session signs out, flags expiry and drops
 * the PIN.
 */
package uz.cstop.panel

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import stubs.StandIn
import uz.cstop.panel.Flows.ru
import uz.cstop.panel.ui.lookFor
import uz.cstop.panel.ui.stringsFor

/** Jobs 1-5, 148 and 149: signing in and out, from the start. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class SignInTest {
    /**
     * A getter, so the context is read on each use rather than stored when the class is built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun signInChecksTheFieldsThenAsksForAPin() {
        Screen.launch()
        Screen.click(ru.signIn)
        Screen.waitFor(ru.fillBoth)
        // The wrong password must leave signedIn false; the same call with its default arguments
        // then succeeds.
        Flows.signIn(password = "wrong-password")
        Screen.waitFor("Неверный логин или пароль")
        assertFalse(app.session.signedIn.value)
        Flows.signIn()
        Screen.waitFor(ru.pinCreate)
        assertTrue(app.session.signedIn.value)
    }

    @Test
    fun recoveryAndRegistrationOpenTheSite() {
        Screen.launch()
        Screen.click(ru.forgotPassword)
        // The link is not opened inside the app: it shows up as the next activity started from the
        // application, carrying the URL as its data.
        val recovery = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, recovery.action)
        assertEquals("https://panel.example/account/recovery", recovery.dataString)
        Screen.click(ru.tabRegister)
        Screen.click(ru.registerOnSite)
        assertEquals("https://panel.example/account/register", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun languageSwitchBeforeSignInChangesTheScreen() {
        Screen.launch()
        Screen.click("UZ")
        Screen.waitFor(stringsFor("uz").loginSubtitle)
        assertEquals("uz", app.session.appLanguage)
    }

    @Test
    fun profileLanguageBeatsTheAppLanguageAcrossTheUi() {
        // The app is in Uzbek; the demo profile is Russian, so once signed in every table is.
        app.session.setAppLanguage("uz")
        Screen.launch()
        Screen.waitFor(stringsFor("uz").loginSubtitle)
        // Signs in through the repository instead of the form, so the screen is still in Uzbek
        // when the profile's Russian takes over.
        runBlocking { app.auth.login("demo", "demo1234", App.deviceName()) }
        Screen.waitFor(ru.pinCreate)
        Flows.enterPin("1234")
        Flows.enterPin("1234")
        Screen.click(ru.no)
        // A Russian home-screen text appearing shows that the profile language now drives the UI.
        Screen.waitFor(lookFor("ru").qTopUp)
        val texts = Screen.texts()
        assertTrue(ru.tabHome in texts)
        assertFalse(stringsFor("uz").tabHome in texts)
    }

    @Test
    fun anEndedSessionSignsOutShowsWhyAndResetsTheLock() {
        Flows.signInWithPin()
        assertTrue(app.lock.hasPin.value)
        // Signed out everywhere on the website: the next call gets a 401 token error.
        StandIn.endSessions("demo")
        Screen.launch()
        Screen.waitFor(ru.sessionEnded)
        assertFalse(app.session.signedIn.value)
        assertTrue(app.session.expired.value)
        // Dropping the PIN is why the next sign-in lands on PIN creation again.
        assertFalse(app.lock.hasPin.value)
        // Signing in again asks for a new PIN.
        Flows.signIn()
        Screen.waitFor(ru.pinCreate)
    }
}
