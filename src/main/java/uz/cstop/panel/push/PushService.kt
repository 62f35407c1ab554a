package uz.cstop.panel.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import uz.cstop.panel.App
import uz.cstop.panel.MainActivity
import uz.cstop.panel.R

/**
 * Receives FCM messages (data keys server_id, title, body) and new tokens. Firebase calls both on
 * its own worker thread.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val app = App.instance
        app.session.setFcmToken(token)
        if (app.session.signedIn.value && app.session.pushEnabled) {
            // A failure is left for the next Push.register, which runs after every sign-in.
            try { runBlocking { app.auth.pushRegister(token) } } catch (_: Exception) {}
        }
    }

    /** Posts the message on the server-alert channel; a tap opens MainActivity on the server. */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val serverId = data["server_id"]
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        serverId?.let { open.putExtra("server_id", it) }
        // One notification (and one PendingIntent, whose extras are per request code) per server.
        val id = serverId?.toIntOrNull() ?: 0
        val tap = PendingIntent.getActivity(this, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, App.CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(data["title"] ?: message.notification?.title ?: getString(R.string.app_name))
            .setContentText(data["body"] ?: message.notification?.body)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        getSystemService(NotificationManager::class.java)!!.notify(id, n)
    }
}
