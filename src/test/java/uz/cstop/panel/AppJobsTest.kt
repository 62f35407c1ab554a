/*
 * Robolectric tests drive the whole app through the Screen helper on a 360×780dp screen, covering
 * the intro, home and its tabs, a push notification, the update gate and the crash report. Most
 * tests reach home through `Flows.signInWithPin`, while StandIn changes what the backend
 * announces. A test that changes shared state puts it back, as the update test does in `finally`.
 */
package uz.cstop.panel

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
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
import uz.cstop.panel.ui.Intro
import uz.cstop.panel.ui.fmtMoney
import uz.cstop.panel.ui.lookFor
import uz.cstop.panel.ui.updFor

/** Jobs 13-17 and 145-147: the intro, home and its tabs, push, the update gate and the crash report. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AppJobsTest {
    /**
     * A getter, so each use fetches the application context again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val look = lookFor("ru")

    @Test
    fun theIntroShowsOverTheFirstScreenAndATapSkipsIt() {
        // Reset first so that the intro shows even if an earlier test already set the flag.
        Intro.shown = false
        Screen.launch()
        Screen.waitFor("GAMEHUB.EXAMPLE")
        Screen.click("GAMEHUB.EXAMPLE")
        assertTrue(Intro.shown)
        // The tap on the intro both sets the flag and removes the intro's text.
        assertFalse("GAMEHUB.EXAMPLE" in Screen.texts())
        Screen.waitFor(ru.loginSubtitle)
    }

    @Test
    fun homeShowsTheAccountQuickActionsAndItsServices() {
        Flows.signInWithPin()
        Screen.waitFor("Demo Player · demo")
        val texts = Screen.texts()
        // The demo account's zero balance must appear exactly as `fmtMoney` formats it.
        assertTrue(fmtMoney(0.0, "UZS", "ru") in texts)
        // The demo account rents game servers, so ordering one is offered.
        listOf(look.qTopUp, look.qHistory, look.qShop, look.qOrder).forEach { assertTrue(it, it in texts) }
        listOf(look.tServers, look.tWeb, look.tMon, look.tProjects, look.tTg, look.tShop, look.tKb)
            .forEach { assertTrue(it, it in texts) }
    }

    @Test
    fun theTabsShowUnderHomeAndHomeStaysHome() {
        Flows.signInWithPin()
        val tabs = listOf(ru.tabHome, ru.tabServers, ru.tabOrder, ru.tabBalance, ru.tabProfile)
        tabs.forEach { assertTrue(it, it in Screen.texts()) }
        Screen.click(ru.tabHome)
        Screen.waitFor(look.sections)
        // Behind the sign-in and the PIN gate there is no tab bar.
        Screen.launch()
        // A relaunch while signed in keeps the tab bar, and signing out removes it.
        assertTrue(ru.tabHome in Screen.texts())
        app.session.signOut()
        Screen.settle()
        assertFalse(ru.tabHome in Screen.texts())
    }

    @Test
    fun aPushPostsANotificationThatWaitsForSignIn() {
        Screen.launch()
        // `Screen.push` returns a description of the notification posted, built from the title and
        // the text.
        assertEquals("notification: Сервер упал | Процессор 100%", Screen.push("7", "Сервер упал", "Процессор 100%"))
        // The tap brought the app back; signed out, the server waits behind the sign-in.
        Screen.waitFor(ru.loginSubtitle)
    }

    @Test
    fun aNewerVersionIsDownloadedAndInstalledFromTheGate() {
        val u = updFor("ru")
        StandIn.announceUpdate(39, "0.24.0", false)
        try {
            Flows.signInWithPin()
            Screen.waitFor(u.title("0.24.0"))
            Screen.click(u.update(""))
            Screen.waitFor(u.permission)
            Screen.click(u.permissionBtn)
            // Without install permission, the permission button opens the system's unknown-sources
            // settings.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            // Allowed in the system's settings; back in the app, the install goes on.
            Screen.controller.pause().stop()
            // Granted before resuming, so that the resume finds the permission and continues with
            // the install.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            Screen.controller.start().resume()
            Screen.settle()
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("content://uz.cstop.panel.updates/updates/panel-39.apk", install.dataString)
            // The downloaded APK is handed over as a content URI with read permission granted.
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        } finally {
            StandIn.announceUpdate(38, "0.23.0", false)
        }
    }

    @Test
    fun theLastCrashIsReportedOnTheNextStartAndCopied() {
        Screen.launch()
        // Calling the default handler directly records a crash without actually throwing, so the
        // next launch can report it.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        Screen.launch()
        Screen.waitFor(ru.crashTitle)
        Screen.click(ru.crashCopy)
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue("boom" in clip)
        // Copying the report also dismisses it.
        assertFalse(ru.crashTitle in Screen.texts())
    }
}
