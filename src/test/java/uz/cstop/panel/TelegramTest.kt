/*
 * Exercises the Telegram bot screen against the StandIn server. Most tests call open, which signs
 * in with a PIN, links the bot if needed by fetching its link URL, deletes every subscription,
 * optionally subscribes the Demo Clan group to one address, and then navigates to the screen.
 * Results are checked two ways: through Screen texts and through info(), which reads the bot state
 * from app.tg in a blocking call. Two tests skip the UI: one inspects the JSON bodies the
 * repository sends, and one decodes settings whose flags arrive as numbers, booleans or strings.
 */
package uz.cstop.panel

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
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
import uz.cstop.panel.data.TgInfo
import uz.cstop.panel.data.TgSettings
import uz.cstop.panel.data.TgSub
import uz.cstop.panel.data.answering
import uz.cstop.panel.data.ok
import uz.cstop.panel.ui.LOOK_RU
import uz.cstop.panel.ui.MON_RU
import uz.cstop.panel.ui.TG_RU

/** Jobs 113-122: the Telegram bot screen, from home, against the stand-in's bot. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class TelegramTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * The Russian strings of the bot screen, used both to tap and to wait for texts.
     */
    private val s = TG_RU
    /**
     * Title of the group chat as StandIn reports it; open and several taps find the group by this
     * name.
     */
    private val clan = "Demo Clan"

    /**
     * Blocks the test thread on the repository call, so each assertion sees the bot state as the
     * server holds it at that moment.
     */
    private fun info(): TgInfo = runBlocking { app.tg.info() }

    /** Opens the bot link as the user's Telegram does when Start is pressed. */
    private fun follow(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }

    /** Signs in, leaves the bot linked with no servers in chats, plus [subscribed] by address in the group, and opens the screen. */
    private fun open(subscribed: String? = null) {
        Flows.signInWithPin()
        // Linking happens only when needed, so open works whether or not the bot starts out
        // linked.
        info().let { i ->
            if (!i.linked) follow(i.linkUrl)
            // With every subscription removed first, single() and the emptiness checks in the
            // tests count only what each test adds.
            runBlocking { i.subscriptions.forEach { app.tg.deleteSub(it.id) } }
        }
        // first() throws if no group has this title, so the setup fails before the screen is
        // opened.
        val group = info().groups.first { it.title == clan }.chatId
        // The server id is null, so the subscription targets the address, with offline alerts on.
        if (subscribed != null) runBlocking { app.tg.subscribe(group, null, subscribed, TgSub(alertsOffline = true)) }
        Screen.click(LOOK_RU.tTg)
        Screen.waitFor(s.features)
    }

    @Test
    fun theScreenShowsTheLinkChatsServersFeaturesAndLimits() {
        open("198.51.100.7:27015")
        val texts = Screen.texts()
        listOf(s.linked("demo"), s.dm, clan, "198.51.100.7:27015", "$clan · ${s.foreign}", s.limits(1, 3, 1, 5), s.feat("brand"), s.feat("autopost"))
            .forEach { assertTrue(it, it in texts) }
    }

    @Test
    fun linkingOpensTheBotOutsideAndReloadsOnReturn() {
        open()
        // Unlinks behind the screen's back; leaving and coming back then has to show the link
        // prompt.
        runBlocking { app.tg.unlink() }
        Screen.away(1)
        Screen.waitFor(s.linkTitle)
        Screen.click(s.link)
        // The bot link must point at the StandIn server's bot start path with a key.
        val bot = shadowOf(app).nextStartedActivity.dataString!!
        assertTrue(bot, bot.startsWith(StandIn.start() + "/bot/start?key="))
        // Fetching the link stands for pressing Start, so the next return shows the account as
        // linked.
        follow(bot)
        Screen.away(5)
        Screen.waitFor(s.linked("demo"))
    }

    @Test
    fun unlinkingAsksFirst() {
        open()
        Screen.click(s.unlink)
        Screen.waitFor(s.unlinkQ)
        // The same label is tapped twice: once to raise the question, once to confirm it.
        Screen.click(s.unlink)
        Screen.waitFor(s.linkTitle)
        assertFalse(info().linked)
        // Leaves the bot linked again for whatever runs next.
        follow(info().linkUrl)
    }

    @Test
    fun theBotLanguageIsSaved() {
        open()
        Screen.click("UZ")
        Screen.waitFor("Язык бота сохранён")
        assertEquals("uz", info().lang)
        Screen.click("RU")
        Screen.waitFor(s.features)
        assertEquals("ru", info().lang)
    }

    @Test
    fun aChatsCardSettingsAreSaved() {
        open()
        // showPlayers is a 0/1 flag, so one toggle must give 1 - before: 0 becomes 1 and 1 becomes
        // 0.
        val before = info().groups.first().settings.showPlayers
        Screen.click(clan)
        Screen.click(s.showPlayers)
        Screen.type(2, "#1E88E5")
        Screen.click(s.save)
        Screen.waitFor("Карточка сохранена")
        val saved = info().groups.first().settings
        assertEquals(1 - before, saved.showPlayers)
        assertEquals("#1E88E5", saved.color)
    }

    @Test
    fun aChatIsSubscribedToAServerOfMineOrAnyAddress() {
        open()
        Screen.click(s.add)
        Screen.click(clan)
        Screen.click(s.server)
        Screen.waitFor("CS-TOP Public #1")
        Screen.click("CS-TOP Public #1")
        Screen.click(s.add)
        Screen.waitFor("Сервер добавлен в «$clan»")
        // Picking one of my servers stores that server's own address with foreign false.
        assertEquals(listOf("203.0.113.10:27015", false), info().subscriptions.single().let { listOf(it.server.address, it.foreign) })
        Screen.click(s.add)
        Screen.click(clan)
        Screen.click(s.address)
        // A typed address plus a digest time; the checks below expect foreign true, offline and
        // online alerts on, and live alerts off.
        Screen.type(1, "203.0.113.5:27015")
        Screen.type(2, "21:00")
        Screen.click(s.add)
        Screen.waitFor("Сервер добавлен в «$clan»")
        Screen.waitFor("$clan · ${s.foreign}")
        val sub = info().subscriptions.single { it.foreign }
        assertEquals(listOf("203.0.113.5:27015", "21:00"), listOf(sub.server.address, sub.digestTime))
        assertTrue(sub.foreign && sub.alertsOffline && sub.alertsOnline && !sub.alertsLive)
    }

    @Test
    fun aSubscriptionTargetsAServerOfMineElseTheAddress() {
        // Both calls get ok("{}"), and the block returns the two request bodies the server
        // received, in order.
        val sent = app.answering(ok("{}"), ok("{}")) {
            runBlocking {
                app.tg.subscribe(5, null, "203.0.113.9:27015", TgSub())
                app.tg.subscribe(5, 7, "203.0.113.9:27015", TgSub())
            }
            List(2) { Json.parseToJsonElement(StandIn.server.takeRequest().body.readUtf8()).jsonObject }
        }
        // The first body has the address and no server_id key; the second has server_id 7 (content
        // "7" whether it is sent as a number or a string) and no address key.
        assertEquals(listOf("203.0.113.9:27015", null), listOf(sent[0]["address"]?.jsonPrimitive?.content, sent[0]["server_id"]))
        assertEquals(listOf(null, "7"), listOf(sent[1]["address"], sent[1]["server_id"]?.jsonPrimitive?.content))
    }

    @Test
    fun aSubscriptionIsEdited() {
        open("198.51.100.8:27015")
        Screen.click("198.51.100.8:27015")
        // Turns live alerts on, while the offline alerts set by open stay on.
        Screen.click(s.alertsLive)
        Screen.type(1, "09:30")
        Screen.click(s.save)
        Screen.waitFor("Сохранено")
        val sub = info().subscriptions.single()
        assertTrue(sub.alertsLive && sub.alertsOffline)
        assertEquals("09:30", sub.digestTime)
    }

    @Test
    fun aSubscriptionIsRemovedAfterAsking() {
        open("198.51.100.9:27015")
        Screen.click("198.51.100.9:27015")
        Screen.click(s.remove)
        Screen.waitFor(s.removeQ)
        Screen.click(s.remove)
        Screen.waitFor(s.noSubs)
        assertEquals(emptyList<TgSub>(), info().subscriptions)
    }

    @Test
    fun aTestPostIsSent() {
        open("198.51.100.10:27015")
        Screen.click("198.51.100.10:27015")
        Screen.click(s.test)
        Screen.waitFor("Тестовый пост отправлен в «$clan»")
    }

    @Test
    fun aFeatureIsBoughtFromTheBalanceAndNoFundsOffersATopUp() {
        open()
        // The buy label carries the price; each purchase takes two taps, one to ask and one to
        // confirm.
        val buy = s.buy("10 000 сум")
        Screen.click(buy)
        Screen.waitFor(s.buyQ(s.feat("autopost"), "10 000 сум", 30))
        Screen.click(buy)
        // The first confirmation fails for lack of funds, the top-up action is offered, and the
        // feature stays unbought.
        Screen.waitFor("Недостаточно средств на балансе")
        assertTrue(MON_RU.topUp in Screen.texts())
        assertFalse(info().has("autopost"))
        // A balance of exactly the 10 000 price lets the second pair of taps pay.
        StandIn.setBalance("demo", 10000.0)
        Screen.click(buy)
        Screen.click(buy)
        Screen.waitFor("Оплачено до")
        // The paid-until label is matched without its date.
        Screen.waitFor(s.until("").trim())
        assertTrue(info().has("autopost"))
    }

    @Test
    fun theBrandTextIsCutTo40Characters() {
        open()
        // Buys brand only when it is missing, topping the balance up to 15 000 first so the
        // purchase can go through.
        if (!info().has("brand")) {
            StandIn.setBalance("demo", 15000.0)
            runBlocking { app.tg.buy("brand", "brand-for-the-text-limit") }
        }
        val group = info().groups.first()
        // Sends 50 characters; only the first 40 come back as saved.
        runBlocking { app.tg.chat(group.chatId, group.settings.copy(brandText = "B".repeat(50)), "ru") }
        assertEquals("B".repeat(40), info().groups.first().settings.brandText)
    }

    @Test
    fun flagsReadNumbersBooleansAndStrings() {
        val json = app.client.json
        // photo "0" gives 0, show_map true gives 1, show_votes false gives 0, buttons "2" gives 2
        // and show_chart 1.0 gives 1.
        val settings = json.decodeFromString(TgSettings.serializer(), """{"photo":"0","show_map":true,"show_votes":false,"buttons":"2","show_chart":1.0}""")
        assertEquals(listOf(0, 1, 0, 2, 1), with(settings) { listOf(photo, showMap, showVotes, buttons, showChart) })
        // alerts_offline "1" reads true, alerts_online "false" reads false, and the number 2 in
        // alerts_live also reads true.
        val sub = json.decodeFromString(TgSub.serializer(), """{"alerts_offline":"1","alerts_online":"false","alerts_live":2}""")
        assertEquals(listOf(true, false, true), with(sub) { listOf(alertsOffline, alertsOnline, alertsLive) })
    }
}
