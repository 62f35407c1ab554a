package uz.cstop.panel.push

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.cstop.panel.App

/** Push through Firebase Cloud Messaging; the token is registered with the panel. */
object Push {
    /**
     * Whether Firebase can run in this build: its settings (the google_* strings that
     * google-services.json gives a release build) are in the app's resources.
     */
    fun available(ctx: Context): Boolean = FirebaseApp.initializeApp(ctx) != null

    /**
     * Gets the FCM token, stores it and registers it with the panel. Returns the panel's answer
     * (whether push is configured there), false when Firebase can't run here, and null when the
     * user has turned push off (nothing is registered then).
     */
    suspend fun register(ctx: Context): Boolean? {
        if (!available(ctx)) return false
        val app = App.instance
        if (!app.session.pushEnabled) return null
        val token = withContext(Dispatchers.IO) { Tasks.await(FirebaseMessaging.getInstance().token) }
        app.session.setFcmToken(token)
        return app.auth.pushRegister(token)
    }
}
