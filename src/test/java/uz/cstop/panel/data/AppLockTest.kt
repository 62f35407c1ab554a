/*
 * Checks the PIN lock with a lock built fresh over the signed-in session, as happens on a new
 * start. It begins locked, counts attempts down and restores them after a right PIN, and the fifth
 * wrong PIN in a row signs out and removes the PIN.
 */
package uz.cstop.panel.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.PanelRunner
import uz.cstop.panel.App

@RunWith(PanelRunner::class)
class AppLockTest {
    private val app by lazy { ApplicationProvider.getApplicationContext<App>() }

    @Test
    fun pinUnlocksAndFiveWrongPinsSignOut() {
        app.session.signIn("tok", "ru")
        app.lock.setPin("1234", biometric = false)
        assertTrue(app.lock.hasPin.value)

        // The next start finds the PIN and begins locked.
        val lock = AppLock(app.session)
        assertTrue(lock.locked.value)
        // Wrong carries the attempts left: 4 after the first miss.
        assertEquals(AppLock.Result.Wrong(4), lock.unlock("0000"))
        assertTrue(lock.locked.value)
        assertEquals(AppLock.Result.Ok, lock.unlock("1234"))
        assertFalse(lock.locked.value)
        assertEquals(AppLock.MAX_ATTEMPTS, lock.attemptsLeft)

        // Four misses give 4, 3, 2 and 1 left; the fifth signs out.
        repeat(4) { assertEquals(AppLock.Result.Wrong(4 - it), lock.unlock("9999")) }
        assertEquals(AppLock.Result.SignedOut, lock.unlock("9999"))
        assertFalse(app.session.signedIn.value)
        assertFalse(lock.hasPin.value)
        // With the PIN removed, even the old one no longer checks.
        assertFalse(lock.check("1234"))
    }
}
