package uz.cstop.panel

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import stubs.PanelRunner

@RunWith(PanelRunner::class)
class AppStartTest {
    @Test
    fun appStarts() {
        val app = ApplicationProvider.getApplicationContext<App>()
        assertFalse(app.session.signedIn.value)
        assertEquals("ru", app.session.language)
    }
}
