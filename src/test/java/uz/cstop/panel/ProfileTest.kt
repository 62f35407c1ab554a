/*
 * Drives the signed-in app through its profile tab under Robolectric, tapping and typing through
 * Screen and checking both the texts shown and the app's own state in session, lock and the
 * repositories. Each test signs in with a PIN via openProfile, which waits for the account line
 * before any further tap. Tests that change server-side data (balance, name and e-mail, password,
 * language) put it back in finally blocks or before signing out, so later tests start from the
 * demo account as it was. The device tests first end the demo account's sessions in StandIn, then
 * sign in only the phones they name.
 */
package uz.cstop.panel

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import stubs.StandIn
import uz.cstop.panel.Flows.ru
import uz.cstop.panel.ui.fmtMoney
import uz.cstop.panel.ui.monFor
import uz.cstop.panel.ui.sec2For
import uz.cstop.panel.ui.stringsFor
import uz.cstop.panel.ui.updFor

/** Jobs 132-144: the profile and the devices, reached through the profile tab. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ProfileTest {
    /**
     * A getter, not a stored value, so every access returns the application context of the test
     * that is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val m = monFor("ru")
    private val save = sec2For("ru").save

    private fun openProfile() {
        Flows.signInWithPin()
        Screen.click(ru.tabProfile)
        // The account line begins with the login and a middle dot, so waiting for it means the
        // profile data has arrived, not just that the tab has switched.
        Screen.waitFor("demo · ")
    }

    /** The devices screen, with this phone and the other phones named in [others] signed in. */
    private fun openDevices(vararg others: String) {
        // This runs before openProfile signs this phone in, so this phone's new session survives,
        // while sessions left by earlier tests are gone and the device counts below hold.
        StandIn.endSessions("demo")
        others.forEach { StandIn.signInElsewhere("demo", it) }
        openProfile()
        Screen.click(ru.devices)
        Screen.waitFor(ru.thisDevice)
    }

    /**
     * Polls up to 50 times, settling the screen and sleeping 20 ms between checks, and fails with
     * the texts then shown if [text] is still a substring of any of them.
     */
    private fun waitGone(text: String) {
        repeat(50) { if (Screen.texts().none { text in it }) return; Screen.settle(); Thread.sleep(20) }
        error("\"$text\" still shows: ${Screen.texts()}")
    }

    @Test
    fun theProfileShowsTheAccountAndItsBalance() {
        // The balance is set before sign-in so that the profile loads it; finally puts it back to
        // zero even when an assertion fails.
        StandIn.setBalance("demo", 12500.0)
        try {
            openProfile()
            val texts = Screen.texts()
            // The money line is built with the app's own fmtMoney, so the check follows its number
            // grouping and currency form rather than a fixed string.
            listOf("Demo Player", "demo · demo@example.com", fmtMoney(12500.0, "UZS", "ru")).forEach { assertTrue(it, it in texts) }
        } finally {
            StandIn.setBalance("demo", 0.0)
        }
    }

    @Test
    fun nameAndEmailAreSavedAfterTheirFieldErrors() {
        openProfile()
        try {
            Screen.click(m.profileEdit)
            // Fields are numbered from 1 in screen order: 1 is the name, 2 the e-mail.
            Screen.type(1, "Demo Owner")
            Screen.type(2, "not-an-email")
            // The first save must fail on the e-mail alone; the name typed before it must survive
            // that error and be saved by the second tap.
            Screen.click(save)
            Screen.waitFor("Неверный e-mail")
            Screen.type(2, "owner@example.com")
            Screen.click(save)
            Screen.waitFor(m.saved)
            Screen.waitFor("demo · owner@example.com")
            assertTrue("Demo Owner" in Screen.texts())
        } finally {
            // Restores the demo name and e-mail through the repository directly, so this runs even
            // if the screen never reached the saved state.
            runBlocking { app.money.saveProfile("Demo Player", "demo@example.com") }
        }
    }

    @Test
    fun thePasswordIsChangedAfterItsFieldErrorsAndSignsIn() {
        openProfile()
        // The same label opens the password form and submits it, which is why it is tapped again
        // after typing.
        Screen.click(m.password)
        // A wrong current password and a too-short new one together: both errors must show after a
        // single submit.
        Screen.type(1, "wrong")
        Screen.type(2, "short")
        Screen.type(3, "short")
        Screen.click(m.password)
        Screen.waitFor("Неверный текущий пароль")
        assertTrue("Не короче 8 символов" in Screen.texts())
        Screen.type(1, "demo1234")
        Screen.type(2, "newpass99")
        Screen.type(3, "newpass99")
        Screen.click(m.password)
        Screen.waitFor(m.passChanged)
        // The try begins only once the password has really changed; from here the finally must
        // restore the demo password, or every later sign-in would fail.
        try {
            Screen.click(ru.logout)
            Screen.waitFor(ru.loginSubtitle)
            Flows.signIn(password = "newpass99")
            // Signing in with the new password lands on PIN creation, because signing out also
            // dropped the PIN.
            Screen.waitFor(ru.pinCreate)
        } finally {
            runBlocking { app.money.changePassword("newpass99", "demo1234", "demo1234") }
        }
    }

    @Test
    fun theProfileLanguageOutranksTheAppLanguageUntilSignOut() {
        val uz = stringsFor("uz")
        openProfile()
        Screen.click("UZ")
        Screen.waitFor(uz.security)
        assertTrue(uz.tabHome in Screen.texts())
        // The session's lang follows the profile's choice while appLanguage stays Russian: the two
        // are kept apart.
        assertEquals("uz", app.session.lang.value)
        assertEquals("ru", app.session.appLanguage)
        // The panel keeps the choice; the next sign-in of this test class starts in Russian again.
        runBlocking { app.owner.saveLanguage("ru") }
        Screen.click(uz.logout)
        Screen.waitFor(ru.loginSubtitle)
    }

    @Test
    fun pushIsTurnedOffAndOnAndTheChoiceIsStored() {
        openProfile()
        // The flag is asserted straight after each tap with no wait, so the test relies on it
        // changing within the tap itself.
        Screen.click(ru.notifications)
        assertFalse(app.session.pushEnabled)
        Screen.click(ru.notifications)
        assertTrue(app.session.pushEnabled)
        // This build has no Firebase settings: the screen says so, and registering reports not configured.
        Screen.waitFor(ru.pushNotConfigured)
        assertTrue(ru.pushNoFirebase in Screen.texts())
    }

    @Test
    fun aTestPushNeedsARegisteredDevice() {
        openProfile()
        Screen.click(ru.pushTest)
        Screen.waitFor("Уведомления не включены ни на одном устройстве")
        // Registers a token for this phone through the auth repository, so the second test push
        // has a device to reach.
        runBlocking { app.auth.pushRegister("token-of-this-phone") }
        Screen.click(ru.pushTest)
        Screen.waitFor(ru.pushTestSent)
    }

    @Test
    fun thePinIsChangedAndTheFingerprintTurnedOnAndOff() {
        openProfile()
        Screen.click(ru.changePin)
        Screen.waitFor(ru.pinCurrent)
        // The current PIN, then the new one twice to confirm; the security screen showing again
        // means the change went through.
        Flows.enterPin("1234")
        Flows.enterPin("5678")
        Flows.enterPin("5678")
        Screen.waitFor(ru.security)
        assertTrue(app.lock.check("5678"))
        Screen.click(ru.bioToggle)
        assertFalse(app.lock.biometricEnabled)
        // Turning the fingerprint on needs a touch: the flag stays off after the tap and turns on
        // only after Screen.finger().
        Screen.finger()
        assertTrue(app.lock.biometricEnabled)
        Screen.click(ru.bioToggle)
        assertFalse(app.lock.biometricEnabled)
    }

    @Test
    fun updatesAreCheckedByHand() {
        openProfile()
        Screen.click(updFor("ru").check)
        Screen.waitFor(updFor("ru").latest)
    }

    @Test
    fun theProfileOpensOnTheSite() {
        openProfile()
        Screen.click(ru.profileOnSite)
        val start = System.currentTimeMillis()
        var site: Intent? = null
        // Polls for up to 5 s, settling frames between tries, for the activity the app starts; if
        // none starts, site stays null and the !! below fails the test.
        while (site == null && System.currentTimeMillis() - start < 5000) { Screen.settle(); site = shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, site!!.action)
        // The link must point at StandIn's address with a key query, so the cabinet page opens
        // through a signed link.
        assertTrue(site.dataString, site.dataString!!.startsWith(StandIn.start() + "/cabinet/profile?key="))
    }

    @Test
    fun signingOutLeadsToTheSignIn() {
        openProfile()
        Screen.click(ru.logout)
        Screen.waitFor(ru.loginSubtitle)
        assertFalse(app.session.signedIn.value)
        assertFalse(app.lock.hasPin.value)
    }

    @Test
    fun theDevicesListShowsThisAndTheOtherPhones() {
        openDevices("Old phone")
        val texts = Screen.texts()
        assertTrue("Old phone" in texts)
        // One "last used" line per device: this phone and Old phone, the only sessions left after
        // openDevices.
        assertEquals(2, texts.count { it.startsWith(ru.lastUsed) })
    }

    @Test
    fun allOtherDevicesAreSignedOut() {
        openDevices("Phone A", "Phone B")
        // The first tap asks for confirmation and the second confirms it.
        Screen.click(ru.signOutOthers)
        Screen.click(ru.signOutOthers)
        Screen.waitFor(ru.signedOutOthers(2))
        waitGone("Phone A")
        // Phone B is checked only once, after Phone A has left the screen.
        assertFalse("Phone B" in Screen.texts())
    }

    @Test
    fun oneDeviceIsRemovedAndRemovingThisOneSignsOut() {
        // The other phone signed in first, so it is listed first.
        openDevices("Old phone")
        Screen.click(ru.removeDevice)
        Screen.click(ru.removeDevice)
        waitGone("Old phone")
        assertTrue(app.session.signedIn.value)
        // With Old phone gone, the first remove button now belongs to this phone; removing it ends
        // this session and returns to the sign-in.
        Screen.click(ru.removeDevice)
        Screen.click(ru.removeDevice)
        Screen.waitFor(ru.loginSubtitle)
        assertFalse(app.session.signedIn.value)
    }
}
