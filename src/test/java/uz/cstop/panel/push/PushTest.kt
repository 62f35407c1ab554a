/*
 * Checks three push paths: Push without Firebase configuration, PushService turning a data message
 * into a notification, and PushService handling a new token. Notifications are read from
 * Robolectric's NotificationManager shadow. Token registration is judged through the server's
 * push/test reply, via panelHasDevice.
 */
package uz.cstop.panel.push

import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.PanelRunner
import stubs.StandIn
import uz.cstop.panel.App
import uz.cstop.panel.R
import uz.cstop.panel.data.ApiException

@RunWith(PanelRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * Built once per test instance; create() runs the service's onCreate before any callback is
     * called.
     */
    private val service = Robolectric.buildService(PushService::class.java).create().get()

    /** Whether the panel has a push device for the account: push/test answers 409 no_device without. */
    private fun panelHasDevice(): Boolean = runBlocking {
        // Any ApiException other than no_device fails the probe through assertEquals instead of
        // returning false.
        try { app.auth.pushTest(); true } catch (e: ApiException) { assertEquals("no_device", e.code); false }
    }

    @Test
    fun firebaseIsNotConfiguredInThisBuild() = runBlocking {
        assertFalse(Push.available(app))
        // Compared with Boolean false, so a null result from register would fail.
        assertEquals(false, Push.register(app))
    }

    @Test
    fun messagePostsNotificationThatOpensTheServer() {
        service.onMessageReceived(RemoteMessage.Builder("panel@fcm")
            .addData("server_id", "7").addData("title", "de_dust2 is down").addData("body", "Restarting").build())
        // single() fails if no notification or more than one was posted.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(App.CHANNEL, n.channelId)
        assertEquals(R.drawable.ic_notify, n.smallIcon.resId)
        assertEquals("de_dust2 is down", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Restarting", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("uz.cstop.panel.MainActivity", open.component!!.className)
        // toString lets the check pass whether server_id was stored in the intent as text or as a
        // number.
        assertEquals("7", open.extras!!.get("server_id").toString())
    }

    @Test
    fun newTokenIsRegisteredWhileSignedInWithPushOn() = runBlocking {
        // Earlier tests' demo sessions are ended first, so a token they registered cannot make
        // panelHasDevice true.
        StandIn.endSessions("demo")
        app.auth.login("demo", "demo1234", App.deviceName())
        app.session.setPushEnabled(false)
        service.onNewToken("fcm-off")
        // With push off, the token is still stored locally, but the server has no device for it.
        assertEquals("fcm-off", app.session.getFcmToken())
        assertFalse(panelHasDevice())

        app.session.setPushEnabled(true)
        // With push on, the new token is sent for the current session, so push/test now finds a
        // device.
        service.onNewToken("fcm-on")
        assertTrue(panelHasDevice())
    }
}
