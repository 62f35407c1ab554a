/*
 * Exercises the monitoring tab against StandIn's list: filtering by whether servers answer, adding
 * a server with a probed preview, claiming an ownerless address through a token in its name,
 * editing tags, website, VIP design and links, the live plugin's token, removal, the hosted-server
 * link and buying promotion places. UI steps go through Screen and Flows, while several checks
 * read the saved state back through app.mon. Tests that change StandIn's balance restore it in a
 * finally block. Two tests drive ADDRESS_RE and MonAddVM directly, timing the probe's debounce on
 * Robolectric's main looper, which the local until helper also idles.
 */
package uz.cstop.panel

import android.content.ClipboardManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import stubs.StandIn
import stubs.expireClaims
import stubs.promote
import stubs.renameGameServer
import uz.cstop.panel.Flows.ru
import uz.cstop.panel.ui.ADDRESS_RE
import uz.cstop.panel.ui.MonAddVM
import uz.cstop.panel.ui.fmtMoney
import uz.cstop.panel.ui.lookFor
import uz.cstop.panel.ui.monFor
import uz.cstop.panel.ui.monsFor

/**
 * Jobs 92-101: monitoring, against the stand-in's list: the demo account's servers CS-TOP Public #1
 * (203.0.113.10, hosted on game server 7) and 203.0.113.40 (not answering), Zombie Hell (listed
 * without an owner) and Dust2 Only (another owner's, on the left SUPER VIP place).
 */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class MonitoringTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val ms = monsFor("ru")
    private val public = "CS-TOP Public #1"
    /**
     * Reads the first clip item as a String; with nothing copied the non-null assertions fail with
     * a NullPointerException.
     */
    private val clip get() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    private fun openList() {
        Flows.signInWithPin()
        Screen.click(lookFor("ru").tMon)
        Screen.waitFor(public)
    }

    /**
     * The VIP design section is the marker that the card has finished loading.
     */
    private fun openCard(name: String = public) {
        openList()
        Screen.click(name)
        Screen.waitFor(ms.vipDesign)
    }

    /**
     * Formats a sum in UZS for the ru locale, the form the promotion buttons and balance line use.
     */
    private fun rub(sum: Double) = fmtMoney(sum, "UZS", "ru")

    @Test
    fun myServersAreListedAndFilteredByWhetherTheyAnswer() {
        openList()
        assertTrue("203.0.113.40:27015" in Screen.texts())
        assertTrue(ms.onHosting in Screen.texts())
        // Offline leaves only the address that does not answer; online brings the named server
        // back and hides that address.
        Screen.click(ms.offline)
        assertFalse(public in Screen.texts())
        assertTrue("203.0.113.40:27015" in Screen.texts())
        Screen.click(ms.online)
        assertTrue(public in Screen.texts())
        assertFalse("203.0.113.40:27015" in Screen.texts())
    }

    @Test
    fun aServerIsAddedWithTheProbedGameAndTheServersFieldErrorsShowInline() {
        openList()
        Screen.click(ms.add)
        Screen.waitFor(ms.address)
        // A complete address starts the probe, whose answer fills in the hostname and the guessed
        // game.
        Screen.type(1, "203.0.113.30:27015")
        Screen.waitFor("Surf Paradise")
        assertTrue(ms.gameGuess("Counter-Strike 1.6") in Screen.texts())
        Screen.type(3, "surf.example")
        // The first submit, with no category and a bare domain for the website, returns both field
        // errors shown inline.
        Screen.click(ms.addBtn)
        Screen.waitFor("Выберите категорию")
        assertTrue("Ссылка вида https://…" in Screen.texts())
        Screen.click("Surf")
        Screen.click("#CSDM")
        Screen.type(3, "https://surf.example")
        Screen.click(ms.addBtn)
        Screen.waitFor(ms.added)
        Screen.click(ru.ok)
        // The new card opens, with what was sent.
        Screen.waitFor(ms.vipDesign)
        listOf("Surf", "#CSDM", "https://surf.example").forEach { Screen.waitFor(it) }
        // Back returns to the list, which now includes the added server.
        Screen.back()
        Screen.waitFor("Surf Paradise")
    }

    @Test
    fun anAddressListedWithoutOwnerIsClaimedThroughTheServersName() {
        openList()
        Screen.click(ms.add)
        Screen.waitFor(ms.address)
        Screen.type(1, "203.0.113.20:27015")
        Screen.waitFor("Zombie Hell")
        Screen.click("Зомби")
        Screen.click(ms.addBtn)
        // The claim dialog shows a token with the cstop- prefix, read back from the screen to
        // compare with its renewal.
        Screen.waitFor("cstop-")
        val token = Screen.texts().first { it.startsWith("cstop-") }
        Screen.click(ms.verify)
        // The first verify, before the game server's name holds the token, answers with
        // nowOnServer for that server.
        Screen.waitFor(ms.nowOnServer("Zombie Hell"))
        // An expired claim answers with a new token, which the dialog shows in the old one's place.
        StandIn.expireClaims()
        Screen.click(ms.verify)
        Screen.waitFor("Код устарел")
        val renewed = Screen.texts().first { it.startsWith("cstop-") }
        assertNotEquals(token, renewed)
        // The renewed token is written into the game server's name, which is what the final verify
        // looks for.
        StandIn.renameGameServer("203.0.113.20:27015", "Zombie Hell $renewed")
        Screen.click(ms.verify)
        Screen.waitFor(ms.claimed)
        Screen.click(ru.ok)
        Screen.waitFor(ms.vipDesign)
        // The claimed server's card opens and shows its address.
        assertTrue("203.0.113.20:27015" in Screen.texts())
    }

    @Test
    fun theCardsTagsAndWebsiteAreEdited() {
        openCard()
        Screen.click(ms.edit)
        Screen.click("Jail")
        Screen.click("#Зомби")
        Screen.type(2, "https://cstop.example")
        Screen.click(ms.save)
        Screen.waitFor("Сохранено")
        // The customTag text must not remain on screen once the save has gone through.
        assertFalse(ms.customTag in Screen.texts())
        // The card reloads after the message.
        listOf("Jail", "#Зомби", "https://cstop.example").forEach { Screen.waitFor(it) }
    }

    @Test
    fun theVipDesignTakesAColourAndTheVipLinksOnlyWithVip() {
        val quiet = "203.0.113.40:27015"
        openCard(quiet)
        // The card marks the links as VIP-only, yet the first link is saved here and the final
        // check finds it kept.
        assertTrue(ms.vipOnly in Screen.texts())
        Screen.type(1, "https://vk.com/cstop")
        Screen.click(ms.save)
        Screen.waitFor("Оформление сохранено")
        // Promotes the server to vip; going back and reopening the card reloads it, which makes
        // the colour picker appear.
        StandIn.promote(quiet, "vip", 0)
        Screen.back()
        Screen.click(quiet)
        Screen.waitFor(ms.vipColor.uppercase())
        Screen.click("#1E88E5")
        Screen.type(3, "https://discord.gg/cstop")
        Screen.click(ms.save)
        Screen.waitFor("Оформление сохранено")
        val card = runBlocking { app.mon.card(501) }
        assertEquals("#1E88E5", card.vipColor)
        // The website entry is subtracted so the comparison covers only the two VIP links.
        assertEquals(mapOf("vk" to "https://vk.com/cstop", "discord" to "https://discord.gg/cstop"), card.links - "website")
    }

    @Test
    fun theLivePluginIsConnectedSwitchedReissuedAndRemoved() {
        openCard()
        Screen.click(ms.liveIssue)
        Screen.waitFor(ms.liveToken)
        Screen.click(ms.liveOff)
        Screen.waitFor(ms.liveOn)
        Screen.click(ms.liveLoose)
        Screen.waitFor("Проверка IP отключена")
        // The strict hint goes away only after the screen settles, so the helper polls instead of
        // asserting once.
        until { Screen.settle(); ms.liveStrictHint !in Screen.texts() }
        Screen.click(ms.liveToken)
        // Tapping the token copies it, and the copied value must also be the one on screen.
        val token = clip
        assertTrue(token in Screen.texts())
        Screen.click(ms.liveReissue)
        Screen.click(ru.yes)
        Screen.waitFor("Новый ключ выдан")
        // The reissued token is taken from the server's state, then must differ from the copied
        // one and appear on screen.
        val renewed = runBlocking { app.mon.card(500) }.live!!.token
        assertNotEquals(token, renewed)
        Screen.waitFor(renewed)
        Screen.click(ms.liveRemove)
        Screen.click(ru.yes)
        // Removing the plugin brings the issue button back and the token label disappears.
        Screen.waitFor(ms.liveIssue)
        assertFalse(ms.liveToken in Screen.texts())
    }

    @Test
    fun aServerIsRemovedFromMonitoring() {
        Flows.signInWithPin()
        // Added through app.mon before the tab opens, so the list already holds it on first load.
        runBlocking { app.mon.add("192.0.2.55:27015", 2, "public", emptyList(), "") }
        Screen.click(lookFor("ru").tMon)
        Screen.waitFor(public)
        // The added address sits below the visible rows, so it is scrolled into view before the
        // tap.
        Screen.scroll("192.0.2.55:27015")
        Screen.click("192.0.2.55:27015")
        Screen.waitFor(ms.vipDesign)
        Screen.scroll(ms.delete)
        Screen.click(ms.delete)
        Screen.click(ru.yes)
        Screen.waitFor(public)
        // The removed address can still show until the list reloads, so this polls rather than
        // asserting once.
        until { Screen.settle(); "192.0.2.55:27015" !in Screen.texts() }
    }

    @Test
    fun theCardOfAHostedServerLeadsToThatServersCard() {
        openCard()
        Screen.click(ms.openHosting)
        Screen.waitFor("Demo Public")
        // Arriving on the hosting server's card is shown by its overview tab.
        assertTrue(ru.tabOverview in Screen.texts())
    }

    @Test
    fun aPromotionIsBoughtFromTheBalanceAndTopUpIsOfferedWhenItFallsShort() {
        openCard()
        Screen.click(ms.promo)
        // The left place is held by another owner's server, so the right side is chosen below.
        Screen.waitFor(ms.slotTaken("Dust2 Only", ""))
        Screen.waitFor(ms.sideRight)
        Screen.click(ms.sideRight)
        // The first tap asks and the second confirms; with an empty balance the flow ends on the
        // top-up offer.
        Screen.click(ms.buy(rub(150000.0)))
        Screen.click(ms.buy(rub(150000.0)))
        Screen.waitFor(monFor("ru").topUp)
        StandIn.setBalance("demo", 200000.0)
        try {
            Screen.click(ms.buy(rub(150000.0)))
            Screen.click(ms.buy(rub(150000.0)))
            Screen.waitFor("Оплачено: SUPER VIP")
            // 200000 minus the 150000 price leaves 50000, which the balance line must show.
            Screen.waitFor(ms.balance(rub(50000.0)))
            // Bought, the place is held and the tier is extended from now on.
            assertEquals(2, runBlocking { app.mon.promo(500) }.state["super_vip"]!!.position)
            Screen.waitFor("${ms.days(7)} · ${ms.extend}")
        } finally {
            StandIn.setBalance("demo", 0.0)
        }
    }

    @Test
    fun aPlaceTakenMeanwhileReloadsTheSlotsAndChargesNothing() {
        openCard()
        Screen.click(ms.promo)
        Screen.waitFor(ms.position(3))
        Screen.click(ms.position(3))
        // Another server takes place 3 after it was chosen but before the buy, so the purchase has
        // to be refused.
        StandIn.promote("198.51.100.7:27015", "top5", 3)
        StandIn.setBalance("demo", 100000.0)
        try {
            Screen.click(ms.buy(rub(80000.0)))
            Screen.click(ms.buy(rub(80000.0)))
            Screen.waitFor("Это место уже заняли")
            Screen.waitFor(ms.position(3) + ": " + ms.slotTaken("Dust2 Only", ""))
            // The balance is still the full 100000, so nothing was charged for the refused buy.
            assertEquals(100000.0, runBlocking { app.mon.promo(500) }.balance, 0.0)
            // The chosen place is gone, so buying waits for another.
            assertTrue(runCatching { Screen.click(ms.buy(rub(80000.0))) }.exceptionOrNull()!!.message!!.contains("disabled"))
        } finally {
            StandIn.setBalance("demo", 0.0)
        }
    }

    @Test
    fun theAddressCheckTakesIpv4AndAPortOnly() {
        // The extreme octets 0 and 255 and the ports 1 and 65535 all match, so octets run 0 to 255
        // and ports 1 to 65535.
        listOf("203.0.113.10:27015", "0.0.0.0:1", "255.255.255.255:65535").forEach { assertTrue(it, ADDRESS_RE.matches(it)) }
        // Rejected in turn: an octet over 255, no port, port 0, port 65536, a host name and only
        // three octets.
        listOf("203.0.113.300:27015", "203.0.113.10", "203.0.113.10:0", "203.0.113.10:65536", "cs.example:27015", "203.0.113:27015")
            .forEach { assertFalse(it, ADDRESS_RE.matches(it)) }
    }

    @Test
    fun theProbeWaitsForTheAddressToSettleAndAsksOnlyForTheLastOne() {
        Flows.signInWithPin()
        val vm = MonAddVM()
        // The view model loads its form first, and addresses are fed in only after it is there.
        until { vm.form.value != null }
        // Baseline count, so only requests made by the probe are measured below.
        val asked = StandIn.server.requestCount
        vm.onAddress("203.0.113.2")
        vm.onAddress("203.0.113.20:27015")
        // 600 ms of looper time is not enough for the debounce to fire, so the second address is
        // replaced before it is asked and the count stays unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        vm.onAddress("203.0.113.30:27015")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertFalse(vm.probing.value)
        assertEquals(asked, StandIn.server.requestCount)
        // until keeps idling the looper, letting the debounce run out for the last address only,
        // which costs exactly one request.
        until { vm.probe.value != null }
        assertEquals("Surf Paradise", vm.probe.value!!.server!!.hostname)
        assertEquals(asked + 1, StandIn.server.requestCount)
        // A wrong address drops the preview and asks nothing.
        vm.onAddress("203.0.113.30:")
        // A full second passes with no new request, since the malformed address is never probed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(vm.probe.value)
        assertEquals(asked + 1, StandIn.server.requestCount)
    }

    /**
     * Polls done for up to 10 seconds of wall time, idling the main looper 20 ms and sleeping 20
     * ms per turn so both posted work and background threads move on; on timeout check throws
     * IllegalStateException.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
