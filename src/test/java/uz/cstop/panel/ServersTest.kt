/*
 * Drives the server list and card for StandIn's demo servers 7, 8 and 9, setting each server's
 * paid and running flags in StandIn before signing in. openList first marks all three paid and
 * stopped, then applies the given triples of id, paid and running, so each test starts from a
 * known state whatever earlier tests left; openCard adds a tap on the name and a wait for the
 * overview tab. Actions that ask a question go through confirm. The last test calls runAction
 * directly and reads the request StandIn received to check its Idempotency-Key header.
 */
package uz.cstop.panel

import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import stubs.StandIn
import uz.cstop.panel.Flows.ru
import uz.cstop.panel.ui.runAction
import uz.cstop.panel.ui.scrFor
import uz.cstop.panel.ui.secFor

/** Jobs 18-29: the list of servers and the server card, against the stand-in's demo servers 7, 8 and 9. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ServersTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val scr = scrFor("ru")
    private val sec = secFor("ru")
    private val clip get() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /**
     * Sets each server's payment and power (id to paid, running; the others paid and stopped, so that
     * they sort last), signs in and opens the list.
     */
    private fun openList(vararg states: Triple<Long, Boolean, Boolean>) {
        listOf(7L, 8L, 9L).forEach { StandIn.setServer(it, true, false) }
        states.forEach { (id, paid, running) -> StandIn.setServer(id, paid, running) }
        Flows.signInWithPin()
        Screen.click(ru.tabServers)
        Screen.waitFor("127.0.0.1:270")
    }

    private fun openCard(name: String, vararg states: Triple<Long, Boolean, Boolean>) {
        openList(*states)
        Screen.click(name)
        Screen.waitFor(ru.tabOverview)
    }

    /** Taps [button] and says yes to the question it asks. */
    private fun confirm(button: String) {
        Screen.click(button)
        Screen.click(ru.yes)
    }

    @Test
    fun theListPutsServersNeedingAttentionFirstThenRunningOnes() {
        openList(Triple(7, true, true), Triple(8, true, false), Triple(9, false, false))
        val texts = Screen.texts()
        // By name Arena would come first: the unpaid Source DM leads, the running Public follows.
        assertTrue(texts.indexOf("Demo Source DM") in 0 until texts.indexOf("Demo Public"))
        // Arena, paid and stopped, must appear nowhere above Public.
        assertFalse("Demo Arena CS2" in texts.subList(0, texts.indexOf("Demo Public")))
        // "1 / 3": one running server out of the three.
        assertTrue("1 / 3" in texts)
        assertTrue(scr.orderServer in texts)
    }

    @Test
    fun tappingAnAddressInTheListCopiesIt() {
        openList()
        Screen.click("127.0.0.1:27016")
        assertEquals("127.0.0.1:27016", clip)
        // Both the clipboard and the short copied notice are checked.
        Screen.waitFor(scr.copiedShort)
    }

    @Test
    fun holdingAServerOffersItsQuickActionsAndStartsIt() {
        // Server 8 is paid and stopped, so starting it is allowed.
        openList(Triple(8, true, false))
        Screen.hold("Demo Arena CS2")
        Screen.waitFor(ru.start)
        confirm(ru.start)
        Screen.waitFor(scr.cmdSent("start"))
        Screen.waitFor("РАБОТАЕТ")
        // No yes button left: the question has closed after confirming.
        assertFalse(ru.yes in Screen.texts())
    }

    @Test
    fun anUnpaidServerDoesNotStartAndTheListSaysWhy() {
        // All three unpaid; the start is refused with the rental message.
        openList(Triple(7, false, false), Triple(8, false, false), Triple(9, false, false))
        Screen.hold("Demo Arena CS2")
        Screen.waitFor(ru.start)
        confirm(ru.start)
        Screen.waitFor("Сервер не оплачен: продлите аренду")
    }

    @Test
    fun theCardOfAnUnpaidServerShowsItsPlateThePayActionAndItsSections() {
        openCard("Demo Public", Triple(7, false, false))
        Screen.waitFor(scr.lastEvents)
        listOf("Demo Public", scr.unpaidPlate, sec.renewShort, ru.tabConsole).forEach { assertTrue(it, it in Screen.texts()) }
        // The activity section lists further sections, including billing and co-owners.
        Screen.click(ru.section("activity"))
        listOf(sec.charts, sec.stats, sec.billing, sec.coowners).forEach { assertTrue(it, it in Screen.texts()) }
    }

    @Test
    fun aPushAboutAServerOpensItsCardOnceSignedIn() {
        // The push for server 9 arrives before sign-in; after signing in and creating the PIN, the
        // app must open that server's card.
        Screen.launch()
        Screen.push("9", "Сервер упал", "Процессор 100%")
        Flows.signIn()
        Screen.waitFor(ru.pinCreate)
        Flows.enterPin("1234")
        Flows.enterPin("1234")
        // Declines the offer shown after PIN creation, so the flow moves on to the card.
        Screen.click(ru.no)
        Screen.waitFor("Demo Source DM")
        assertTrue(ru.tabOverview in Screen.texts())
    }

    @Test
    fun theCardStartsTheServerAndFollowsItsTaskToTheEnd() {
        openCard("Demo Public", Triple(7, true, false))
        // A paid, stopped server: the start task is followed until its result and the running
        // badge show.
        confirm(ru.start)
        Screen.waitFor("Сервер запущен")
        Screen.waitFor("РАБОТАЕТ")
    }

    @Test
    fun aTaskThatFailsShowsTheNodesReason() {
        openCard("Demo Public", Triple(7, false, false))
        // Stop stays offered on a stopped, unpaid server; the node's task refuses it.
        confirm(ru.stop)
        Screen.waitFor("Сервер уже остановлен")
    }

    @Test
    fun aRunningServerShowsItsLiveTilesPlayersAndChart() {
        openCard("Demo Public", Triple(7, true, true))
        Screen.waitFor("344 MB / 1 GB")
        val texts = Screen.texts()
        listOf("100.0 / 100.0", "[BOT] Alpha", "[BOT] Bravo", scr.bot).forEach { assertTrue(it, it in texts) }
        assertFalse(scr.unpaidPlate in texts)
        assertFalse(scr.nobodyNow in texts)
        Screen.waitFor(scr.allEvents)
        Screen.click(scr.allEvents)
        assertFalse(scr.lastEvents in Screen.texts())
    }

    @Test
    fun theCardCopiesTheAddress() {
        openCard("Demo Public")
        // The address line is tapped by its label; the clipboard gets the address itself.
        Screen.click("CS16 · Start")
        assertEquals("127.0.0.1:27015", clip)
        Screen.waitFor("✓ ${scr.copiedAddress}")
    }

    @Test
    fun theMapIsChosenFromTheServersListAndChanged() {
        // On a running server the map list is offered; after the change, back on the card, the new
        // map replaces de_mirage.
        openCard("Demo Arena CS2", Triple(8, true, true))
        Screen.click(scr.changeMap)
        Screen.waitFor("de_ancient")
        Screen.click("de_ancient")
        confirm("${scr.changeMap}: de_ancient")
        Screen.waitFor("Карта сменена на de_ancient")
        Screen.back()
        assertTrue("de_ancient" in Screen.texts())
        assertFalse("de_mirage" in Screen.texts())
    }

    @Test
    fun aPaidActionGoesWithAnIdempotencyKeyAndAFreeOneWithout() {
        StandIn.setServer(8, true, true)
        Flows.signInWithPin()
        fun keyOfSend(money: Boolean): String? {
            // Drains earlier requests so the match below is this call's own.
            while (StandIn.server.takeRequest(10, TimeUnit.MILLISECONDS) != null) Unit
            // The fourth runAction argument marks a paid action: true must add an Idempotency-Key
            // header, false must send none.
            runBlocking { runAction(8, "send", buildJsonObject { put("cmd", "status") }, money) }
            // Polls in 10 ms steps; an empty poll ends the sequence and first then throws, so the
            // request must already be queued when runAction returns.
            return generateSequence { StandIn.server.takeRequest(10, TimeUnit.MILLISECONDS) }
                .first { it.path == "/app/v1/servers/8/actions/send" }.getHeader("Idempotency-Key")
        }
        assertNotNull(keyOfSend(true))
        assertNull(keyOfSend(false))
    }
}
