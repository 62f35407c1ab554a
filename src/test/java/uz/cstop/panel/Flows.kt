package uz.cstop.panel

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
}
