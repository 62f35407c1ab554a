package uz.cstop.panel

import java.util.concurrent.TimeUnit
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
import uz.cstop.panel.Flows.ru
import uz.cstop.panel.ui.OrderVM
import uz.cstop.panel.ui.SCR_RU
import uz.cstop.panel.ui.fmtMoney
import uz.cstop.panel.ui.secFor

/** Jobs 73-74: ordering a game server and topping up what it lacks; the live quote and the wizard's steps. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class OrderTest {
    private val sec = secFor("ru")
    // Counter-Strike 1.6 as the wizard sets it up: 20 slots, 512 MB of RAM, 5 GB of disk, a month.
    private val price = fmtMoney(55000.0, "UZS", "ru")

    @After
    fun noFunds() = StandIn.setBalance("demo", 0.0)

    /** Signs in, opens the order and walks the wizard to its summary with the values it offers, naming the server [name]. */
    private fun toSummary(name: String) {
        Flows.signInWithPin()
        Screen.click(ru.tabOrder)
        Screen.waitFor(sec.chooseGame)
        Screen.click("Counter-Strike 1.6")
        repeat(3) { Screen.click(sec.next) }
        Screen.type(1, name)
        Screen.click(sec.next)
        Screen.waitFor(sec.summary)
    }

    @Test
    fun anOrderPaidFromTheBalanceCreatesTheServer() {
        StandIn.setBalance("demo", 55000.0)
        toSummary("Test Arena")
        Screen.click(sec.orderPay(price))
        Screen.waitFor(sec.orderConfirm("Test Arena", price))
        Screen.click(sec.orderPay(price))
        Screen.waitFor(sec.orderDone)
        // The new server's card opens, over home, paid; its list shows it too.
        Screen.waitFor(ru.tabOverview)
        assertTrue("Test Arena" in Screen.texts())
        assertFalse(SCR_RU.unpaidPlate in Screen.texts())
        Screen.back()
        Screen.click(ru.tabServers)
        Screen.waitFor("0 / 4")
        Screen.scroll("Test Arena")
    }

    @Test
    fun aBalanceThatFallsShortOffersToTopUpWhatIsMissing() {
        toSummary("Short Arena")
        Screen.waitFor(sec.notEnough(price))
        Screen.click(sec.topUpOnSite)
        Flows.until("the top-up page") { Screen.opened().any { "/cabinet/balance/topup?sum=55000&key=" in it } }
    }

    @Test
    fun quickChangesAskOneQuoteWithTheLastValues() {
        Flows.signInWithPin()
        val vm = OrderVM()
        Flows.until("the first quote") { vm.quote.value != null }
        while (StandIn.server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
        vm.slots = 12; vm.requote()
        vm.slots = 16; vm.requote()
        vm.ram = 1024; vm.requote()
        Flows.until("the last quote") { vm.quote.value?.ramMb == 1024 }
        val quotes = generateSequence { StandIn.server.takeRequest(0, TimeUnit.SECONDS) }
            .map { it.requestUrl!! }.filter { it.encodedPath.endsWith("/order/quote") }.toList()
        assertEquals(1, quotes.size)
        assertEquals(listOf("16", "1024"), listOf(quotes[0].queryParameter("slots"), quotes[0].queryParameter("ram")))
        assertEquals(16, vm.slots)
    }

    @Test
    fun withOneGameTheWizardStartsAtTheBuild() {
        StandIn.orderGames("cs16")
        try {
            Flows.signInWithPin()
            Screen.click(ru.tabOrder)
            Screen.waitFor(sec.chooseBuild)
            assertTrue(sec.step(1, 4) in Screen.texts())
            assertFalse(sec.chooseGame in Screen.texts())
        } finally {
            StandIn.orderGames()
        }
    }
}
