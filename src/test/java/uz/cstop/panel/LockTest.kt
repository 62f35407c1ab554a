/*
 * Checks the App's lock state after each screen step: a PIN set up after sign-in whose repeat must
 * match, an optional fingerprint, locking after time away, unlocking by PIN or fingerprint, and
 * signing out after five wrong PINs or a forgotten PIN.
 */
package uz.cstop.panel

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import uz.cstop.panel.Flows.ru

/** Jobs 6-10: the PIN gate after sign-in and the lock after a while away. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class LockTest {
    /**
     * A getter, so each read asks ApplicationProvider for the current App instead of keeping one
     * from construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun pinIsSetUpAfterSignInAndARepeatMustMatch() {
        Screen.launch()
        Flows.signIn()
        Screen.waitFor(ru.pinCreate)
        Flows.enterPin("1234")
        // A differing second entry shows the mismatch and stores nothing, so set-up starts over
        // and needs two more matching entries.
        Flows.enterPin("4321")
        Screen.waitFor(ru.pinMismatch)
        assertFalse(app.lock.hasPin.value)
        Flows.enterPin("1234")
        Flows.enterPin("1234")
        // Declines the fingerprint question that follows a matching repeat, which is why
        // biometricEnabled stays false below.
        Screen.click(ru.no)
        assertTrue(app.lock.hasPin.value)
        assertFalse(app.lock.biometricEnabled)
        assertFalse(ru.pinRepeat in Screen.texts())
    }

    @Test
    fun fingerprintCanBeTurnedOnDuringSetUp() {
        Flows.signInWithPin(fingerprint = true)
        Screen.click(ru.yes)
        Screen.finger()
        assertTrue(app.lock.hasPin.value)
        assertTrue(app.lock.biometricEnabled)
    }

    @Test
    fun theAppLocksAfterAWhileAwayAndThePinUnlocksIt() {
        Flows.signInWithPin()
        // Ten units away leaves the app open and 31 locks it, so the lock threshold lies between
        // the two.
        Screen.away(10)
        assertFalse(app.lock.locked.value)
        Screen.away(31)
        assertTrue(app.lock.locked.value)
        Screen.waitFor(ru.pinEnter)
        Flows.enterPin("0000")
        // One wrong PIN leaves 4 tries, which fits the five that fiveWrongPinsSignOut uses up.
        Screen.waitFor(ru.pinWrong(4))
        Flows.enterPin("1234")
        assertFalse(app.lock.locked.value)
    }

    @Test
    fun fiveWrongPinsSignOut() {
        Flows.signInWithPin()
        Screen.away(31)
        repeat(5) { Flows.enterPin("0000") }
        Screen.waitFor(ru.sessionEnded)
        assertFalse(app.session.signedIn.value)
        // Signing out also clears the PIN, so the next sign-in must set one up again.
        assertFalse(app.lock.hasPin.value)
    }

    @Test
    fun theFingerprintUnlocks() {
        Flows.signInWithPin(fingerprint = true)
        Screen.click(ru.yes)
        Screen.finger()
        Screen.away(31)
        // The lock screen asks for the fingerprint by itself.
        Screen.finger()
        assertFalse(app.lock.locked.value)
    }

    @Test
    fun forgotPinSignsOut() {
        Flows.signInWithPin()
        Screen.away(31)
        Screen.click(ru.pinForgot)
        Screen.click(ru.logout)
        Screen.waitFor(ru.loginSubtitle)
        assertFalse(app.session.signedIn.value)
        assertEquals(false, app.lock.locked.value)
    }
}
