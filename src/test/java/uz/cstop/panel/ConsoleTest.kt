package uz.cstop.panel

import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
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
import uz.cstop.panel.data.ConsoleSocket

/** Jobs 58-61: the server's live console in the card's console tab, and its socket's stop on fatal codes. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ConsoleTest {
    /** Demo Public (7), paid and running, alone ahead of the others in the list; its console tab open. */
    private fun openConsole() {
        listOf(8L, 9L).forEach { StandIn.setServer(it, true, false) }
        StandIn.setServer(7, true, false)
        StandIn.setServer(7, true, true)
        Flows.signInWithPin()
        Screen.click(ru.tabServers)
        Screen.waitFor("Demo Public")
        Screen.click("Demo Public")
        Screen.waitFor(ru.tabConsole)
        Screen.click(ru.tabConsole)
        Screen.waitFor("Server started: Demo Public")
        // The input shows once the node's hello allows writing and the card grants console_send;
        // the quick commands once the hints have come.
        Screen.waitFor(ru.conInput)
        Screen.waitFor("bot_kick")
    }

    private fun send(cmd: String) {
        Screen.type(1, cmd)
        Screen.click(ru.conSend)
    }

    @Test
    fun theConsoleShowsTheTailThenLiveLines() {
        openConsole()
        Screen.waitFor(ru.conOnline)
        // Stopped from elsewhere: the line streams in and the console goes offline.
        StandIn.setServer(7, true, false)
        Screen.waitFor("Server shutting down")
        Screen.waitFor(ru.conOffline)
    }

    @Test
    fun aConsoleThatTheNodeClosesWaitsAndConnectsAgain() {
        openConsole()
        Screen.waitFor(ru.conOnline)
        StandIn.closeConsoles(7)
        Screen.waitFor(ru.conWaiting)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        Screen.waitFor(ru.conOnline)
    }

    @Test
    fun aCommandIsSentEchoedAndAnswered() {
        openConsole()
        send("status")
        Screen.waitFor("> status")
        Screen.waitFor("hostname: Demo Public")
        assertTrue("[1] " in Screen.texts())
    }

    @Test
    fun aQuickCommandChipFillsTheInputAndTellsWhatItDoes() {
        openConsole()
        Screen.click("bot_add")
        assertTrue("[1] bot_add" in Screen.texts())
        assertTrue("Добавить бота" in Screen.texts())
        Screen.click(ru.conSend)
        Screen.waitFor("[BOT] Charlie connected")
    }

    @Test
    fun anErrorLineExplainsItself() {
        openConsole()
        send("hlep")
        Screen.waitFor("Unknown command \"hlep\"")
        Screen.click("Unknown command \"hlep\"")
        Screen.waitFor("Неизвестная команда")
        assertTrue("Сервер не знает такой команды." in Screen.texts().joinToString("\n"))
        Screen.click(ru.ok)
        assertFalse("Неизвестная команда" in Screen.texts())
    }

    @Test
    fun theSocketStopsForGoodOnAFatalCode() {
        Flows.signInWithPin()
        val scope = CoroutineScope(Dispatchers.Main)
        // A server that is not (or no longer) the user's: its session answers not_found.
        val socket = ConsoleSocket(404, App.instance.servers, App.instance.client, scope)
        while (StandIn.server.takeRequest(10, TimeUnit.MILLISECONDS) != null) Unit
        socket.start()
        val end = System.currentTimeMillis() + 5000
        while (socket.state.value != ConsoleSocket.State.FAILED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals(ConsoleSocket.State.FAILED, socket.state.value)
        assertEquals("not_found", socket.notice.value)
        // Well past the 15 s between attempts, no second attempt follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        Thread.sleep(300)
        val sessions = generateSequence { StandIn.server.takeRequest(10, TimeUnit.MILLISECONDS) }
            .count { it.path == "/app/v1/servers/404/console/session" }
        assertEquals(1, sessions)
        assertEquals(ConsoleSocket.State.FAILED, socket.state.value)
        scope.cancel()
    }
}
