package uz.cstop.panel

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import stubs.Screen
import uz.cstop.panel.ui.stringsFor

/** The user's steps that several tests of the start take, through MainActivity as Screen drives it. */
internal object Flows {
    val ru = stringsFor("ru")

    fun signIn(login: String = "demo", password: String = "demo1234") {
        Screen.type(1, login)
        Screen.type(2, password)
        Screen.click(ru.signIn)
    }

    fun enterPin(pin: String) = pin.forEach { Screen.click(it.toString()) }

    /** Signs in on a fresh start and sets [pin], declining or taking the fingerprint offer. */
    fun signInWithPin(pin: String = "1234", fingerprint: Boolean = false) {
        Screen.launch()
        signIn()
        Screen.waitFor(ru.pinCreate)
        enterPin(pin)
        enterPin(pin)
        if (!fingerprint) Screen.click(ru.no)
    }

    /**
     * The app goes to the background for [seconds] and comes back, as the user switching apps.
     * Robolectric runs no manifest providers and keeps one ProcessLifecycleOwner for every test, so
     * the process's stop and start reach the lock here, as ProcessLifecycleOwner would deliver them.
     */
    fun awayFor(seconds: Long) {
        val lock = App.instance.lock
        Screen.controller.pause().stop()
        lock.onStop(ProcessLifecycleOwner.get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Screen.controller.start()
        lock.onStart(ProcessLifecycleOwner.get())
        Screen.controller.resume()
        Screen.settle()
    }
}
