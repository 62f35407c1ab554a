/*
 * Covers the hosting screens against the StandIn server: the site list with its NS servers,
 * ordering with domain checks and live quotes, a new site's card polling until the site runs, then
 * renewal, credit, resize, password resets, panel login, sync and deletion. open signs in with a
 * PIN and, when given a domain, first orders that site through app.web with a funded balance,
 * waits for it to become active and returns its id. Otherwise tests use the seeded mysite.uz.
 * Results are read both from Screen texts and from blocking repository helpers such as site and
 * balance, while money formats sums in UZS the Russian way so labels match.
 */
package uz.cstop.panel

import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import stubs.StandIn
import uz.cstop.panel.Flows.ru
import uz.cstop.panel.data.WebPick
import uz.cstop.panel.ui.LOOK_RU
import uz.cstop.panel.ui.MON_RU
import uz.cstop.panel.ui.fmtDate
import uz.cstop.panel.ui.fmtMoney
import uz.cstop.panel.ui.normalizeDomain
import uz.cstop.panel.ui.webFor

/** Jobs 81-91: my sites, ordering a site and the site card, from home, against the stand-in's hosting. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class WebTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val ws = webFor("ru")
    private val noFunds = "Недостаточно средств на балансе"
    private val seeded = "mysite.uz" // the demo site, whose paid term has ended

    private fun site(id: Long) = runBlocking { app.web.site(id) }
    /**
     * Looks the seeded site up by domain on each call; first() throws if it is not listed.
     */
    private fun seededId() = runBlocking { app.web.list() }.subs.first { it.domain == seeded }.id
    /**
     * Formats like the screen does, so a built label such as ws.pay(money(20_000.0)) matches the
     * button text exactly.
     */
    private fun money(sum: Double) = fmtMoney(sum, "UZS", "ru")
    private fun balance() = runBlocking { app.auth.me() }.balance

    /** The link that the app opened outside last, waiting for it a while. */
    private fun opened(): String {
        // Tries up to 100 times, settling the UI between tries, and returns the data of the first
        // started activity found; after that it fails with an error.
        repeat(100) { shadowOf(app).nextStartedActivity?.let { return it.dataString!! }; Screen.settle() }
        error("the app opened nothing")
    }

    /** Signs in and opens my sites, after ordering a site for [order] if given; gives that site's id. */
    private fun open(order: String? = null): Long {
        Flows.signInWithPin()
        // Without an order the returned id is 0, and the callers that pass no domain ignore it.
        val id = order?.let(::ordered) ?: 0
        Screen.click(LOOK_RU.tWeb)
        Screen.waitFor(ws.ns)
        return id
    }

    private fun openCard(domain: String) {
        Screen.click(domain)
        Screen.waitFor(ws.resources)
    }

    /** A paid site for [domain], ordered through the app's repository and left running; funds for the order come from the test. */
    private fun ordered(domain: String): Long {
        // 100 000 less a one-month order at 20 000 leaves the 80 000 that the resize test counts
        // from.
        StandIn.setBalance("demo", 100_000.0)
        val id = runBlocking { app.web.order(domain, WebPick(), 1, UUID.randomUUID().toString()) }.id!!
        // Waits in 100 ms steps, with no time limit, until the site reports active.
        while (site(id).status != "active") Thread.sleep(100)
        return id
    }

    @Test
    fun mySitesShowTheirStateAndTheNsServersAndATapCopiesAnNs() {
        open()
        // The usage line uses Russian formatting with a decimal comma, as in 2,0 ГБ.
        listOf(seeded, ws.status(site(seededId()).status), "${ws.usage}: 312 МБ / 2,0 ГБ", "ns1.panel.example", "ns2.panel.example")
            .forEach { assertTrue(it, it in Screen.texts()) }
        Screen.click("ns2.panel.example")
        // The tapped NS must be exactly the first item on the clipboard.
        assertEquals("ns2.panel.example", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun anOrderChecksTheDomainAndWithoutFundsOffersTheBalance() {
        open()
        StandIn.setBalance("demo", 0.0)
        Screen.click(ws.order)
        Screen.waitFor(ws.pay(money(20_000.0)))
        // A bare word without a dot is refused on the screen, before any payment step.
        Screen.type(1, "shop")
        Screen.click(ws.pay(money(20_000.0)))
        Screen.waitFor(ws.domainBad)
        // A whole name that the API refuses (already connected) shows its answer under the field.
        Screen.type(1, seeded)
        // Two taps are needed before the API's answer for an already connected name shows.
        Screen.click(ws.pay(money(20_000.0)))
        Screen.click(ws.pay(money(20_000.0)))
        Screen.waitFor("Этот домен уже подключён")
        // The address is normalised before it is asked about and sent.
        Screen.type(1, "https://www.Shop-One.UZ/")
        // Three months cost 57 000 rather than 3 × 20 000 = 60 000, so the quote takes 3 000 off.
        Screen.click(ws.months(3))
        Screen.waitFor(ws.pay(money(57_000.0)))
        Screen.click(ws.pay(money(57_000.0)))
        // The confirmation names the normalised shop-one.uz, not the URL that was typed.
        Screen.waitFor(ws.payQ("shop-one.uz", money(57_000.0), ws.months(3)))
        Screen.click(ws.pay(money(57_000.0)))
        Screen.waitFor(noFunds)
        assertTrue(MON_RU.topUp in Screen.texts())
        // A refused payment leaves no site behind.
        assertFalse(runBlocking { app.web.list() }.subs.any { it.domain == "shop-one.uz" })
        // Two steppers moved while a quote is still on its way (the stand-in held): the newer change
        // replaces it, and no error shows.
        synchronized(StandIn) { Screen.slide(1, 2f); Screen.slide(2, 2f) }
        // 94 050 is the price after both slides; it must be shown even though the earlier quote
        // was still pending.
        Screen.waitFor(ws.pay(money(94_050.0)))
        assertFalse(ru.genericError in Screen.texts())
    }

    @Test
    fun aPaidOrderShowsTheNsAndItsCardFollowsTheSiteUntilItRunsThenStopsPolling() {
        open()
        // 25 000 less the 20 000 order leaves the 5 000 checked below.
        StandIn.setBalance("demo", 25_000.0)
        Screen.click(ws.order)
        Screen.type(1, "shop-two.uz")
        Screen.click(ws.pay(money(20_000.0)))
        Screen.click(ws.pay(money(20_000.0)))
        Screen.waitFor(ws.created)
        assertTrue("ns1.panel.example" in Screen.texts())
        Screen.click("OK")
        Screen.waitFor(ws.creating)
        assertEquals(5_000.0, balance(), 0.0)
        // Nobody taps: the card's poll sees the site come up.
        Screen.waitFor(ws.status("active"))
        assertFalse(ws.creating in Screen.texts())
        // With the site active, 7 seconds of idle settling must add no requests, which shows the
        // card stopped polling.
        val requests = StandIn.server.requestCount
        val end = System.currentTimeMillis() + 7_000
        while (System.currentTimeMillis() < end) { Screen.settle(); Thread.sleep(100) }
        assertEquals(requests, StandIn.server.requestCount)
    }

    @Test
    fun domainsAreNormalisedAndWholeNamesOnly() {
        // Spaces, scheme, www, the trailing slash and upper case are all stripped or lowered, and
        // so is a trailing dot.
        assertEquals("mysite.uz", normalizeDomain(" HTTPS://www.MySite.uz/ "))
        assertEquals("a-b.example.com", normalizeDomain("a-b.example.com."))
        // Each of these gives null, and the assertion message names the input that failed.
        listOf("shop", "a.b", "-shop.uz", "shop-.uz", "my_site.uz", "shop.u2", "").forEach { assertNull(it, normalizeDomain(it)) }
    }

    @Test
    fun renewingWithoutFundsOffersTheBalanceAndWithFundsAddsAMonth() {
        val id = open("renew.uz")
        val until = site(id).expiresAt!!
        StandIn.setBalance("demo", 0.0)
        openCard("renew.uz")
        Screen.click(ws.renew(money(20_000.0)))
        Screen.click(ru.yes)
        Screen.waitFor(noFunds)
        assertTrue(MON_RU.topUp in Screen.texts())
        // A renewal that fails for lack of funds leaves the expiry unchanged.
        assertEquals(until, site(id).expiresAt)
        StandIn.setBalance("demo", 30_000.0)
        Screen.click(ws.renew(money(20_000.0)))
        Screen.click(ru.yes)
        Screen.waitFor("Сайт продлён на месяц")
        // expiresAt counts seconds: one month is 30 days of 86 400 seconds each.
        assertEquals(until + 30 * 86_400, site(id).expiresAt)
        // 30 000 less the 20 000 renewal leaves 10 000.
        assertEquals(10_000.0, balance(), 0.0)
    }

    @Test
    fun creditLetsASiteWhoseTermEndedRunUntilTheCreditEnds() {
        open()
        openCard(seeded)
        Screen.click(ws.credit(7))
        Screen.click(ru.yes)
        Screen.waitFor(ws.status("active"))
        val s = site(seededId())
        // After taking credit the site runs on credit, the card shows the grace date, and credit
        // cannot be taken a second time.
        assertTrue(s.onCredit)
        assertTrue(ws.onCredit(fmtDate(s.graceUntil!!)) in Screen.texts())
        assertFalse(s.credit.can)
    }

    @Test
    fun aResizeShowsItsPriceFirstAndChargesIt() {
        val id = open("resize.uz")
        openCard("resize.uz")
        Screen.click(ws.resize)
        Screen.waitFor(ws.resizeSame)
        // Moving the first slider to 3 gives a new monthly price of 36 000.
        Screen.slide(1, 3f)
        Screen.waitFor(ws.resizeNew(money(36_000.0)))
        // The charge comes from the same quote the screen asks for, so the confirm label can be
        // built from it.
        val charge = runBlocking { app.web.resizeQuote(id, WebPick(disk = 3)) }.charge
        assertTrue(charge > 0)
        Screen.click(ws.resizeCharge(money(charge)))
        Screen.waitFor(ws.resizeQ(money(charge)))
        Screen.click(ws.resize)
        Screen.waitFor("${ws.usage}: 1 МБ / 3,0 ГБ")
        assertEquals(36_000.0, site(id).priceMonth, 0.0)
        // The charge comes off the 80 000 left after the order.
        assertEquals(80_000.0 - charge, balance(), 0.0)
    }

    @Test
    fun resettingAPasswordShowsTheNewOne() {
        open()
        openCard(seeded)
        val old = site(seededId()).ftp!!.password
        Screen.click(ws.newFtp)
        Screen.waitFor(ws.newPassQ)
        Screen.click(ru.yes)
        Screen.waitFor("Пароль FTP изменён")
        val new = site(seededId()).ftp!!.password
        // The new password must differ from the old one and appear in the top dialog, not only on
        // the card.
        assertTrue(old != new && dialogShows(ws.newFtp, new))
        Screen.click("OK")
        Screen.click(ws.newPanel)
        Screen.click(ru.yes)
        Screen.waitFor("Пароль панели изменён")
        assertTrue(dialogShows(ws.newPanel, site(seededId()).panel!!.password))
    }

    /** The dialog on top (the last window) has [title] and shows [text]; the card under it shows the password too. */
    private fun dialogShows(title: String, text: String) = Screen.texts().let { it.subList(it.lastIndexOf(title), it.size) }.contains(text)

    @Test
    fun thePanelOpensSignedInAndTheSiteInTheBrowser() {
        open()
        openCard(seeded)
        Screen.click(ws.openPanel)
        val link = opened()
        // The panel link must lead to the StandIn server's login path with a key and answer 200.
        assertTrue(link, link.startsWith(StandIn.start() + "/plesk/login?key="))
        OkHttpClient().newCall(Request.Builder().url(link).build()).execute().use { assertEquals(200, it.code) }
        Screen.click(ws.openSite)
        assertEquals("https://$seeded", opened())
    }

    @Test
    fun syncingReloadsTheCard() {
        open()
        openCard(seeded)
        val events = site(seededId()).events.size
        Screen.click(ws.sync)
        Screen.waitFor("Данные обновлены из панели")
        // A sync adds exactly one event to the site.
        assertEquals(events + 1, site(seededId()).events.size)
    }

    @Test
    fun deletingWantsTheAddressTypedAndTheCardLeavesOnceTheSiteIsGone() {
        val id = open("delete.uz")
        openCard("delete.uz")
        Screen.click(ws.delete)
        // One letter short of the domain, so the button stays disabled and the click throws with
        // "disabled" in its message.
        Screen.type(1, "delete.u")
        // Both the title and the button say so: the button is the one that is disabled.
        assertTrue(runCatching { Screen.click(ws.delete) }.exceptionOrNull()!!.message!!.contains("disabled"))
        // Accepted despite the capital D, so the typed address is matched without regard to case.
        Screen.type(1, "Delete.uz")
        Screen.click(ws.delete)
        Screen.waitFor(ws.deleting)
        // Back on my sites, which no longer list it.
        Screen.waitFor(ws.nsHint)
        // Waits until the list, reloaded, no longer shows the deleted site.
        Flows.until("my sites without delete.uz") { "delete.uz" !in Screen.texts() }
        assertFalse(runBlocking { app.web.list() }.subs.any { it.id == id })
    }
}
