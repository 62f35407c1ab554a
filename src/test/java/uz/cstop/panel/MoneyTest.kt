/*
 * Checks the money screens against StandIn's demo account: the balance history with its paged
 * invoices and moves, an invoice's details, the top-up bounds and hand-off to the site, the shop,
 * a bought key and the purchases list. Expected texts come from the monFor and lookFor string sets
 * and fmtMoney, so assertions follow the locale's wording. Tests that give the account funds rely
 * on the @After hook to empty it again. Several read back through app.money to compare what the
 * screen shows with what the server holds.
 */
package uz.cstop.panel

import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import stubs.StandIn
import uz.cstop.panel.data.maskKey
import uz.cstop.panel.ui.fmtMoney
import uz.cstop.panel.ui.lookFor
import uz.cstop.panel.ui.monFor

/** Jobs 75-80: the balance with its invoices and moves, an invoice, the top-up, the shop, a bought key and my purchases. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class MoneyTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val m = monFor("ru")
    private val look = lookFor("ru")

    private fun money(v: Double) = fmtMoney(v, "UZS", "ru")
    private fun shows(text: String) = Screen.texts().any { text in it }
    /**
     * beforeAfter with empty arguments leaves only its fixed wording, and substringBefore(' ')
     * keeps its first word; each text holding that word is counted as a move row.
     */
    private fun moves() = Screen.texts().count { m.beforeAfter("", "").substringBefore(' ') in it }

    /**
     * Runs after every test, since the buy and top-up tests leave funds on the demo account.
     */
    @After
    fun noFunds() = StandIn.setBalance("demo", 0.0)

    private fun open(action: String, loaded: String) {
        Flows.signInWithPin()
        Screen.click(action)
        Screen.waitFor(loaded)
    }

    /** Taps a product's buy button, then the same words in the question that it asks. */
    private fun buy(price: Double) {
        Screen.click(m.buy(money(price)))
        Screen.click(m.buy(money(price)))
    }

    @Test
    fun theBalanceListsInvoicesAndMovesEachWithItsOwnMore() {
        open(look.qHistory, m.invoiceN(5013))
        assertTrue(money(0.0) in Screen.texts())
        assertFalse(shows(m.invoiceN(5003)))
        // The first page holds ten moves, while invoices past the first page stay hidden behind
        // their own more link.
        assertEquals(10, moves())
        // The invoices' "more" comes first; once they are all shown, only the moves' one stays.
        Screen.click(m.more)
        Screen.waitFor(m.invoiceN(5001))
        assertEquals(10, moves())
        // 24 months' moves, and those of the keys that other tests bought.
        val total = runBlocking { app.money.balance() }.log.total
        Screen.click(m.more)
        Flows.until("the second page of moves") { moves() == 20 }
        Screen.click(m.more)
        // With, say, 27 moves the third page stops at 27 and the more link disappears; only when
        // the total is above 30 does it remain.
        Flows.until("the third page of moves") { moves() == minOf(30, total) }
        assertEquals(total > 30, m.more in Screen.texts())
    }

    @Test
    fun anInvoiceOpensWithItsItems() {
        open(look.qHistory, m.invoiceN(5013))
        Screen.click(m.invoiceN(5013))
        // The list has no items: they come with the invoice's details.
        Screen.waitFor(m.items.uppercase())
        val texts = Screen.texts()
        assertTrue("${m.st("pending")} · ${m.system("paycstop")}" in texts)
        assertTrue(texts.any { m.monServer(3) in it && m.days(7) in it })
        assertTrue(m.notApplied in texts)
        Screen.click("OK")
        // Closing with OK removes the details, so the heading is no longer on screen.
        assertFalse(m.items.uppercase() in Screen.texts())
    }

    @Test
    fun aTopUpWithinItsBoundsOpensTheSiteAndTheBalanceReloadsOnReturnWithoutThePin() {
        open(look.qTopUp, m.invoiceN(5013))
        // 999 and 10000001 both hide the pay button, bounding the amount from below and above;
        // 50000 then shows it with the formatted sum.
        Screen.type(1, "999")
        assertFalse(shows(m.topUpGo("")))
        Screen.type(1, "10000001")
        assertFalse(shows(m.topUpGo("")))
        Screen.type(1, "50000")
        Screen.click(m.topUpGo(money(50000.0)))
        // The opened page carries the sum as a plain number, not in the formatted form shown on
        // the button.
        Flows.until("the top-up page") { Screen.opened().any { "/cabinet/balance/topup?sum=50000&key=" in it } }
        // Paid on the site; back after a while there, the app is not locked and shows the new balance.
        StandIn.setBalance("demo", 50000.0)
        // Forty units away is more than the 31 that locks in LockTest, yet after returning from
        // the site the app must stay unlocked.
        Screen.away(40)
        assertFalse(app.lock.locked.value)
        Screen.waitFor(money(50000.0))
    }

    @Test
    fun theShopListsItsProductsAndABuyWithoutFundsOffersTheTopUp() {
        open(look.qShop, "Half-Life")
        assertTrue(listOf("Counter-Strike 2 Prime", "Left 4 Dead 2", m.inStock, m.outOfStock).all { it in Screen.texts() })
        Screen.click(m.buy(money(45000.0)))
        Screen.waitFor(m.buyQ("Half-Life", money(45000.0), money(0.0)))
        Screen.click(m.buy(money(45000.0)))
        Screen.waitFor(m.noFunds)
        val texts = Screen.texts()
        // The top-up action must be the very next text after the no-funds message.
        assertEquals(m.topUp, texts[texts.indexOf(m.noFunds) + 1])
        assertFalse(m.ready in texts)
    }

    @Test
    fun aBoughtKeyShowsMaskedUntilShownAndCopiesAndActivatesOnTheSite() {
        StandIn.setBalance("demo", 45000.0)
        open(look.qShop, "Half-Life")
        buy(45000.0)
        Screen.waitFor(m.ready)
        // first() is taken as the key this buy made and is compared with what the screen shows.
        val key = runBlocking { app.money.purchases() }.first().key
        assertTrue(maskKey(key) in Screen.texts())
        assertFalse(key in Screen.texts())
        Screen.click(m.show)
        assertTrue(key in Screen.texts())
        Screen.click(m.copy)
        // The clipboard must hold the full key, not its masked form.
        assertEquals(key, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        Screen.click(m.openOnSite)
        Flows.until("the purchases on the site") { Screen.opened().any { "/cabinet/purchases?key=" in it } }
        Screen.click("OK")
        Screen.waitFor(money(0.0))
    }

    @Test
    fun aPurchaseWhoseAnswerIsLostIsSentAgainWithItsKeyAndPaidOnce() {
        StandIn.setBalance("demo", 180000.0)
        // The first reply to the buy request is dropped, so the app has to send it again; counting
        // a single purchase afterwards shows the resend was paid only once.
        StandIn.dropNextReply("/app/v1/shop/cs2-prime/buy")
        open(look.qShop, "Counter-Strike 2 Prime")
        buy(180000.0)
        // Run twice, the second would have found no funds, or made a second key.
        Screen.waitFor(m.ready, 20)
        assertEquals(1, runBlocking { app.money.purchases() }.count { it.product == "cs2-prime" })
    }

    @Test
    fun myPurchasesShowTheKeysMaskedAndLeadBackToTheShop() {
        StandIn.setBalance("demo", 45000.0)
        open(look.qShop, "Half-Life")
        // Buys through app.money directly with a fresh UUID as its key, so the purchase exists
        // before the purchases list is opened.
        val key = runBlocking { app.money.buy("half-life", UUID.randomUUID().toString()) }.key
        Screen.click(m.myPurchases)
        Screen.waitFor(maskKey(key))
        assertFalse(key in Screen.texts())
        Screen.click(m.shop)
        Screen.waitFor("Left 4 Dead 2")
    }
}
