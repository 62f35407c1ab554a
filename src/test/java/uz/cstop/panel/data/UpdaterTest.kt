package uz.cstop.panel.data

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.PanelRunner
import stubs.StandIn
import uz.cstop.panel.App

@RunWith(PanelRunner::class)
class UpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    // The stand-in is shared by the whole JVM: back to the version the app has.
    @After fun reset() = StandIn.announceUpdate(38, "0.23.0", false)

    /**
     * Returns quietly only when the block throws SecurityException. Normal completion fails the
     * test, and other exceptions propagate.
     */
    private fun refused(block: suspend () -> Unit) = runBlocking {
        try { block() } catch (e: SecurityException) { return@runBlocking }
        throw AssertionError("no SecurityException")
    }

    @Test
    fun noUpdateAtTheInstalledVersion() = runBlocking {
        // Even a user-started check finds nothing at the installed version and leaves available
        // empty.
        assertNull(Updater.check(app, user = true))
        assertNull(Updater.available.value)
    }

    @Test
    fun newerVersionIsOfferedAndDownloadedWithProgress() = runBlocking {
        StandIn.announceUpdate(39, "0.24.0", false)
        val info = Updater.check(app)!!
        assertEquals("0.24.0", info.versionName)
        assertFalse(info.mandatory)
        assertEquals(info, Updater.available.value)

        // Unconfined collection can resume on whatever thread emits progress, so appends go to a
        // synchronized list.
        val seen = java.util.Collections.synchronizedList(mutableListOf<Float?>())
        // Unconfined starts collecting right away in this thread, so values emitted from the start
        // of download are seen.
        val watch = launch(Dispatchers.Unconfined) { Updater.progress.collect { seen += it } }
        val apk = Updater.download(app, info)
        watch.cancel()
        assertEquals(File(app.cacheDir, "updates"), apk.parentFile)
        assertEquals(info.size, apk.length())
        // Each byte is formatted as two lowercase hex digits, so info.sha256 must be in lowercase
        // hex for this to match.
        assertEquals(info.sha256, MessageDigest.getInstance("SHA-256").digest(apk.readBytes())
            .joinToString("") { "%02x".format(it) })
        // Progress must reach 1f during the download and be reset to null once it returns.
        assertTrue(1f in seen)
        assertNull(Updater.progress.value)
    }

    @Test
    fun laterHidesOnlyAnOptionalVersionFromTheAutomaticCheck() = runBlocking {
        StandIn.announceUpdate(39, "0.24.0", false)
        // Skipping clears available and hides the version from automatic checks, but a check with
        // user = true still offers it.
        Updater.skip(app, Updater.check(app)!!)
        assertNull(Updater.available.value)
        assertNull(Updater.check(app))
        assertNotNull(Updater.check(app, user = true))

        StandIn.announceUpdate(40, "0.25.0", true)
        val mandatory = Updater.check(app)!!
        assertTrue(mandatory.mandatory)
        Updater.skip(app, mandatory)
        // A mandatory version is returned again by the automatic check even after skip.
        assertEquals(mandatory, Updater.check(app))
    }

    @Test
    fun corruptedOrForeignDownloadIsRefusedAndDeleted() = runBlocking {
        StandIn.announceUpdate(39, "0.24.0", false)
        val info = Updater.check(app)!!
        // A changed sha256 and a changed certSha256 each make download throw SecurityException.
        // The file named after version code 39 must not remain, and progress must be back to null.
        refused { Updater.download(app, info.copy(sha256 = "0".repeat(64))) }
        refused { Updater.download(app, info.copy(certSha256 = "ab".repeat(32))) }
        assertFalse(File(app.cacheDir, "updates/panel-39.apk").exists())
        assertNull(Updater.progress.value)
    }
}
