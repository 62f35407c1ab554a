/*
 * Builds one shared set of data objects when the process starts and exposes them through the
 * static instance. A session store comes first. One API client carries a user-agent with the app
 * version, Android release and device name, and every repository is built on that same client. The
 * app lock is created last and follows the session's sign-in flow, so signing out resets it. The
 * server-alert notification channel is registered with a label in the saved language.
 */
package uz.cstop.panel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import uz.cstop.panel.data.ApiClient
import uz.cstop.panel.data.AppLock
import uz.cstop.panel.data.AuthRepo
import uz.cstop.panel.data.KbRepo
import uz.cstop.panel.data.MonRepo
import uz.cstop.panel.data.MoneyRepo
import uz.cstop.panel.data.OrderRepo
import uz.cstop.panel.data.OwnerRepo
import uz.cstop.panel.data.ProjectRepo
import uz.cstop.panel.data.SectionsRepo
import uz.cstop.panel.data.ServersRepo
import uz.cstop.panel.data.SessionStore
import uz.cstop.panel.data.TgRepo
import uz.cstop.panel.data.WebRepo

class App : Application() {
    lateinit var session: SessionStore
    lateinit var client: ApiClient
    lateinit var auth: AuthRepo
    lateinit var servers: ServersRepo
    lateinit var lock: AppLock
    lateinit var sections: SectionsRepo
    lateinit var orders: OrderRepo
    lateinit var owner: OwnerRepo
    lateinit var money: MoneyRepo
    lateinit var web: WebRepo
    lateinit var mon: MonRepo
    lateinit var projects: ProjectRepo
    lateinit var kb: KbRepo
    lateinit var tg: TgRepo

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so code running during the rest of startup can already reach
        // the App.
        instance = this
        // Installed before the repositories are built, so crashes while constructing them are
        // still written to the crash file.
        CrashLog.install(this)
        session = SessionStore(this)
        // The user-agent has the shape "CsTopPanel/<version> (Android <release>; <device>)", with
        // the device taken from deviceName.
        client = ApiClient(session, "CsTopPanel/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; ${deviceName()})")
        auth = AuthRepo(client, session)
        servers = ServersRepo(client)
        sections = SectionsRepo(client)
        orders = OrderRepo(client)
        owner = OwnerRepo(client)
        money = MoneyRepo(client)
        web = WebRepo(client)
        mon = MonRepo(client)
        projects = ProjectRepo(client)
        kb = KbRepo(client)
        tg = TgRepo(client)
        // Built after the session because it reads from it, and attached at once.
        lock = AppLock(session).also { it.attach() }

        // On sign-out, reset the app lock.
        MainScope().launch { session.signedIn.collect { if (!it) lock.onSignedOut() } }

        createChannel()
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Any language other than "uz", including unset, gets the Russian label.
        val label = if (session.language == "uz")
            "Serverlar haqida xabarlar" else "Уведомления о серверах"
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, label, NotificationManager.IMPORTANCE_HIGH)
        )
    }

    companion object {
        const val CHANNEL = "server_alerts"
        lateinit var instance: App
            private set

        fun deviceName(): String {
            val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            val model = Build.MODEL
            // Avoids repeating the maker. For example, manufacturer "samsung" with model
            // "SM-A525F" gives "Samsung SM-A525F", while a model that already starts with the
            // maker name, ignoring case, is returned unchanged.
            return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
        }
    }
}
