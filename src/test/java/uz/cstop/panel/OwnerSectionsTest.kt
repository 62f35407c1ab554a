/*
 * Tests a game server's owner sections opened from the card's More tab: billing with overdue days,
 * renewal, credit and top-up; network with shared and own IP, port purchase and port bounds; HLTV
 * state, price and settings; co-owners with invites and revocation; and scheduled rules. Each test
 * starts with open, which walks to a tile and waits for a marker text. Paid actions go through
 * confirm, first meeting the empty balance and then succeeding once StandIn is given funds. The
 * @After hook puts back the sections, the balance and both demo servers' flags. requests drains
 * the recorded requests, so a test can inspect only those made after a given point.
 */
package uz.cstop.panel

import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import stubs.ServerSections
import stubs.StandIn
import uz.cstop.panel.Flows.ru
import uz.cstop.panel.ui.sec2For
import uz.cstop.panel.ui.secFor

/**
 * Jobs 30-33 and 45-56: a server's billing, network, HLTV, schedule and co-owners, opened from the
 * card's "More" tiles, against the stand-in's demo server 7 (unpaid, its term run out 10 days ago).
 */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class OwnerSectionsTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val sec = secFor("ru")
    private val sec2 = sec2For("ru")
    /**
     * Fails with a NullPointerException if nothing has been copied.
     */
    private val clip get() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    private val noFunds = "Недостаточно средств на балансе"

    @After
    fun putBack() {
        ServerSections.reset()
        StandIn.setBalance("demo", 0.0)
        // Servers 7 and 8 are set back with both flags false, undoing calls such as setServer(8,
        // true, false) below.
        listOf(7L, 8L).forEach { StandIn.setServer(it, false, false) }
    }

    /** Signs in, opens [server]'s card, its "More" tab and the tile [tile]; waits for [shows]. */
    private fun open(tile: String, shows: String, server: String = "Demo Public") {
        Flows.openCard(server)
        Screen.click(sec.more)
        // The tile may lie below the visible area, so it is scrolled to first.
        Screen.scroll(tile)
        Screen.click(tile)
        Screen.waitFor(shows)
    }

    /** Taps [button] and says yes to the question it asks. */
    private fun confirm(button: String) {
        Screen.click(button)
        Screen.click(ru.yes)
    }

    /** Waits for the whole days left of a month's term that starts about now (29 once a second has passed). */
    private fun waitForDaysLeft(days: Int) =
        Flows.until("${sec2.daysLeft(days)}") { Screen.texts().any { it == sec2.daysLeft(days) || it == sec2.daysLeft(days - 1) } }

    /**
     * True only when the click throws with a message containing disabled; if the click succeeds it
     * also performs the tap and the result is false.
     */
    private fun disabled(text: String) = runCatching { Screen.click(text) }.exceptionOrNull()?.message?.contains("disabled") == true

    /** The requests the app has made since the last call (the stand-in records each). */
    private fun requests(): List<RecordedRequest> = generateSequence { StandIn.server.takeRequest(10, TimeUnit.MILLISECONDS) }.toList()

    @Test
    fun theTermShowsTheOverdueDaysTheErasureAndTheCreditOffer() {
        open(sec.billing, sec2.paidUntil.uppercase())
        // Ten overdue days, the erasure line and the five-day credit button must all show for the
        // unpaid server.
        Screen.waitFor(sec2.overdue(10))
        Screen.waitFor(sec2.eraseAt)
        Screen.waitFor("Отложить на 5 дн.")
    }

    @Test
    fun aPaidTermCountsTheWholeDaysLeft() {
        StandIn.setServer(8, true, false)
        // Server 8 is given a running term first, so the days-left count shows and no erasure line
        // may appear.
        open(sec.billing, sec2.paidUntil.uppercase(), "Demo Arena CS2")
        waitForDaysLeft(30)
        assertFalse(Screen.texts().any { it.startsWith(sec2.eraseAt) })
    }

    @Test
    fun renewingMeetsTheEmptyBalanceThenPaysAMonthWithAKey() {
        open(sec.billing, "Продлить на месяц")
        confirm("Продлить на месяц")
        // With a zero balance the renewal is refused with the no-funds message.
        Screen.waitFor(noFunds)
        StandIn.setBalance("demo", 30000.0)
        // Drains earlier requests so the single renew request can be picked out afterwards.
        requests()
        confirm("Продлить на месяц")
        Screen.waitFor("Сервер продлён до")
        waitForDaysLeft(30)
        val renew = requests().single { it.path == "/app/v1/servers/7/actions/renew" }
        // Exactly one renew request must be made, and it must carry an Idempotency-Key header.
        assertNotNull(renew.getHeader("Idempotency-Key"))
    }

    @Test
    fun takingCreditDefersThePaymentForFiveDays() {
        open(sec.billing, "Отложить на 5 дн.")
        confirm("Отложить на 5 дн.")
        Screen.waitFor("Отсрочка до")
        // Credit moves the term five days from now, so either 5 or 4 days left is accepted.
        waitForDaysLeft(5)
    }

    @Test
    fun theShortfallIsToppedUpOnTheSiteAndTheTermReloadsOnReturn() {
        open(sec.billing, "Не хватает")
        Screen.click(sec.topUpOnSite)
        // The site is asked for the missing 30000, the whole shortfall against the empty balance.
        Flows.until("the top-up page") { Screen.opened().any { "/cabinet/balance/topup?sum=30000&key=" in it } }
        StandIn.setBalance("demo", 30000.0)
        // A short time away and back makes the term reload, after which no shortfall line may
        // remain.
        Screen.away(1)
        Flows.until("the balance after the top-up") { Screen.texts().none { it.startsWith("Не хватает") } }
    }

    @Test
    fun theAddressShowsOnTheSharedIpAndCopies() {
        open(sec.network, sec2.sharedIp)
        // Tapping the address copies it exactly as shown.
        Screen.click("127.0.0.1:27015")
        assertEquals("127.0.0.1:27015", clip)
        Screen.waitFor("198.51.100.40")
    }

    @Test
    fun aRandomPortOnTheSharedIpIsPaid() {
        open(sec.network, sec2.sharedIp)
        confirm("Сменить порт на случайный")
        // The random port is paid, so the first try meets no funds; after 20000 is added the port
        // changes.
        Screen.waitFor(noFunds)
        StandIn.setBalance("demo", 20000.0)
        confirm("Сменить порт на случайный")
        Screen.waitFor("127.0.0.1:27100")
    }

    @Test
    fun aPortIsBoughtTheServerMovesToMyIpAndTheIpRenewalIsPaid() {
        StandIn.setBalance("demo", 40000.0)
        open(sec.network, sec2.portShop.uppercase())
        confirm("Купить —")
        Screen.waitFor("127.0.0.1:27000")
        // Moving to the own IP keeps the port just bought, now paired with that IP.
        confirm(sec2.moveHere)
        Screen.waitFor(sec2.ownIp)
        Screen.waitFor("198.51.100.40:27000")
        confirm("Продлить адрес")
        // The 40000 given at the start does not also cover renewing the address, so this ends on
        // the no-funds message.
        Screen.waitFor(noFunds)
    }

    @Test
    fun onMyOwnIpATypedPortMustLieFrom1024To65535() {
        open(sec.network, sec2.sharedIp)
        confirm(sec2.moveHere)
        Screen.waitFor(sec2.ownIp)
        // 1023 and 65536 leave changePort disabled; 65535, the upper bound, is accepted and shown
        // with the own IP.
        Screen.type(1, "1023")
        assertTrue(disabled(sec2.changePort))
        Screen.type(1, "65536")
        assertTrue(disabled(sec2.changePort))
        Screen.type(1, "65535")
        Screen.click(sec2.changePort)
        Screen.waitFor("198.51.100.40:65535")
    }

    @Test
    fun hltvShowsItsStateAndCopiesItsAddress() {
        open(sec.hltvHint, sec2.hltvOff.uppercase())
        Screen.click("127.0.0.1:27025")
        assertEquals("127.0.0.1:27025", clip)
        Screen.waitFor("16 / 64")
    }

    @Test
    fun hltvTurnsOnForItsPriceAndOff() {
        open(sec.hltvHint, sec2.hltvOff.uppercase())
        confirm("Включить —")
        Screen.waitFor(noFunds)
        StandIn.setBalance("demo", 15000.0)
        confirm("Включить —")
        // After paying, turning HLTV off brings back the hltvTurnOnFree button.
        Screen.waitFor(sec2.hltvTurnOff)
        Screen.click(sec2.hltvTurnOff)
        Screen.waitFor(sec2.hltvTurnOnFree)
    }

    @Test
    fun hltvSettingsAreSavedAndReloaded() {
        open(sec.hltvHint, sec2.hltvName)
        Screen.type(1, "Demo Cup TV")
        // Field 4 sets the number shown before / 64, which after the save must read 24.
        Screen.type(4, "24")
        Screen.click(sec2.hltvChat)
        Screen.scroll(sec2.save)
        Screen.click(sec2.save)
        Screen.waitFor("Настройки HLTV сохранены")
        Screen.waitFor("24 / 64")
        // Going back and reopening the tile reloads the settings, so the saved name must come
        // back.
        Screen.back()
        Screen.scroll(sec.hltvHint)
        Screen.click(sec.hltvHint)
        Screen.waitFor("Demo Cup TV")
    }

    @Test
    fun coownersShowTheSeatsUsed() {
        open(sec.coowners, sec2.limit(0, 3))
    }

    @Test
    fun anInviteFindsTheLoginFromThreeLettersAndGivesThePermissions() {
        open(sec.coowners, sec2.limit(0, 3))
        Screen.click(sec2.invite)
        Screen.waitFor(sec2.permName("console_read"))
        requests()
        // Two letters then three: only the three-letter text may be sent as a search, the
        // two-letter one asks nothing.
        Screen.type(1, "pl")
        Screen.type(1, "pla")
        Screen.waitFor("playmaker")
        assertEquals(listOf("pla"), requests().filter { it.path!!.startsWith("/app/v1/servers/7/users") }
            .map { it.requestUrl!!.queryParameter("q") })
        Screen.click("playmaker")
        Screen.click(sec2.permName("power"))
        Screen.click(sec2.invite)
        Screen.waitFor(sec2.limit(1, 3))
        // The invitee lists console_read and cfg_read plus the power permission that was picked,
        // joined with a dot.
        Screen.waitFor(listOf("console_read", "cfg_read", "power").joinToString(" · ") { sec2.permName(it) })
    }

    @Test
    fun aCoownerIsRevoked() {
        open(sec.coowners, sec2.limit(0, 3))
        Screen.click(sec2.invite)
        // A full login is typed and invited without picking it from the search results.
        Screen.type(1, "player_one")
        Screen.click(sec2.invite)
        Screen.waitFor(sec2.limit(1, 3))
        // Revoke first asks a question naming the login, and the same button confirms; the seats
        // go back to 0 of 3.
        Screen.click(sec2.revoke)
        Screen.waitFor(sec2.revokeConfirm("player_one"))
        Screen.click(sec2.revoke)
        Screen.waitFor(sec2.limit(0, 3))
    }

    @Test
    fun theScheduleShowsItsRuleAndTheNextRun() {
        open(sec.schedule, sec2.everyDay + " · 05:00")
        // The next run must be filled in, not the dash shown when there is none.
        assertTrue(Screen.texts().any { it.startsWith("${sec2.everyDay} · 05:00 · ${sec2.nextRun.lowercase()}: ") && !it.endsWith("—") })
    }

    @Test
    fun aRuleIsCreatedAndEdited() {
        open(sec.schedule, sec2.schedNew)
        Screen.click(sec2.schedNew)
        Screen.click(sec2.kind("cmd"))
        Screen.type(1, "06:30")
        Screen.type(2, "say hello")
        Screen.click(sec2.save)
        Screen.waitFor("say hello")
        // Tapping the rule opens it for editing, where delete is the marker, and the new time
        // replaces 06:30.
        Screen.click("say hello")
        Screen.waitFor(sec2.delete)
        Screen.type(1, "07:45")
        Screen.click(sec2.save)
        Screen.waitFor("${sec2.everyDay} · 07:45")
    }

    @Test
    fun aRuleIsTurnedOffAndOnAndDeleted() {
        open(sec.schedule, sec2.kind("restart"))
        Screen.toggle(sec2.kind("restart"))
        // Turned off, the next run shows a dash; turned back on, the dash is replaced once a next
        // run is computed.
        Screen.waitFor("${sec2.nextRun.lowercase()}: —")
        Screen.toggle(sec2.kind("restart"))
        Screen.waitFor("Правило включено")
        Flows.until("the next run") { Screen.texts().none { it.endsWith("${sec2.nextRun.lowercase()}: —") } }
        Screen.click(sec2.kind("restart"))
        Screen.click(sec2.delete)
        Screen.waitFor(sec2.schedDeleteConfirm)
        Screen.click(sec2.delete)
        Screen.waitFor("Правило удалено")
        // The list reloads after the deletion, so this polls until the rule is gone.
        Flows.until("the list without the rule") { sec2.kind("restart") !in Screen.texts() }
    }

    @Test
    fun aRuleNeedsAWeekdayAndAClockTime() {
        open(sec.schedule, sec2.schedNew)
        Screen.click(sec2.schedNew)
        // 24:00 is out of range, so the time error shows and save stays disabled.
        Screen.type(1, "24:00")
        Screen.waitFor(sec2.timeBad)
        assertTrue(disabled(sec2.save))
        Screen.type(1, "23:59")
        // Each tap toggles a weekday, so tapping all of them clears every day and save stays
        // disabled until one is picked again.
        sec2.daysShort.forEach { Screen.click(it) }
        assertTrue(disabled(sec2.save))
        Screen.click(sec2.daysShort[2])
        Screen.click(sec2.save)
        Screen.waitFor("${sec2.daysShort[2]} · 23:59")
    }
}
