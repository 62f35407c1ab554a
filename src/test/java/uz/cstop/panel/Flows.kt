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

    /** Runs frames and waits for real threads (network) until [ok] holds; fails telling that [what] did not come. */
    fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "$what did not come; on screen: ${Screen.texts()}" }
            Screen.settle()
            Thread.sleep(20)
        }
    }

    /** Signs in on a fresh start and sets [pin], declining or taking the fingerprint offer. */
    fun signInWithPin(pin: String = "1234", fingerprint: Boolean = false) {
        Screen.launch()
        signIn()
        Screen.waitFor(ru.pinCreate)
        enterPin(pin)
        enterPin(pin)
        if (!fingerprint) Screen.click(ru.no)
    }

    /** Signs in with a PIN and opens the card of the game server [name] from the servers list. */
    fun openCard(name: String = "Demo Public") {
        signInWithPin()
        Screen.click(ru.tabServers)
        Screen.waitFor("127.0.0.1:270")
        Screen.scroll(name)
        Screen.click(name)
        Screen.waitFor(ru.tabOverview)
    }
}
