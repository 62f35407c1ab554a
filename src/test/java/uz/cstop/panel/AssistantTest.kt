/*
 * Drives a game server's assistant through the card's More tab with Screen, and checks what it
 * shows against the app's own data calls (app.owner, app.servers, app.auth). The helpers build on
 * each other: more opens the card's section, newChat resets the conversation through aiOp before
 * the tile is tapped so the screen opens on an empty chat, open then waits for the quota text, and
 * ask types into the first field and sends. askDone and undoAll skip the UI: the first creates
 * history ahead of time, the second reverts server.cfg edits so later tests see server 9's first
 * name again.
 */
package uz.cstop.panel

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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
import uz.cstop.panel.ui.fmtMoney
import uz.cstop.panel.ui.sec2For
import uz.cstop.panel.ui.secFor

/** Jobs 123-131: a server's assistant, from the card's More tab, against the stand-in's assistant. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AssistantTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val sec = secFor("ru")
    private val ai = sec2For("ru")
    /**
     * Formats the quota text for zero and strips one trailing "0", leaving only the text before
     * the count, so open can wait on it whatever count the server reports.
     */
    private val left = ai.aiLeft(0).removeSuffix("0")
    private val rename = "Назови сервер «Night DM»"
    /**
     * The exact confirmation the assistant asks for the rename on server 9; tests wait for it
     * before pressing yes or no.
     */
    private val asked = "Записать в server.cfg: hostname \"Night DM\" (было \"Demo Source DM\")?"

    /**
     * Reads the card's name from app.servers, so a rename is checked on the data side and not just
     * on screen.
     */
    private fun name(id: Long) = runBlocking { app.servers.card(id).name }

    /** Starts a new chat on server [id], so that the screen opens on it. */
    private fun newChat(id: Long) = runBlocking { app.owner.aiOp(id, "chat", buildJsonObject { put("act", "new") }) }

    /** Opens the More tab of the card of [server]. */
    private fun more(server: String) {
        Flows.openCard(server)
        Screen.click(ru.section("activity"))
    }

    /** Opens the assistant of [server] (id [id]) on a new chat. */
    private fun open(id: Long = 7, server: String = "Demo Public") {
        more(server)
        // The chat is reset only after the card is open and before the tile is tapped, so the
        // assistant loads the new empty chat.
        newChat(id)
        Screen.waitFor(sec.assistant)
        Screen.click(sec.assistant)
        Screen.waitFor(left)
    }

    private fun ask(q: String) {
        // Field 1 is the question input on this screen.
        Screen.type(1, q)
        Screen.click(ru.conSend)
    }

    /** Asks [q] on server [id] as the app would, and checks the task until it stops. */
    private fun askDone(id: Long, q: String) = runBlocking {
        val t = app.owner.aiAsk(id, q, null)
        // Polls the task's status with no pause between calls and returns once running turns
        // false.
        while (app.owner.aiStatus(id, t, 0).running) Unit
    }

    /** Takes back the changes that the assistant's tasks on server [id] made and that are still undoable. */
    private fun undoAll(id: Long) = runBlocking {
        // History holds several messages per task, so distinct keeps each task id once, in history
        // order.
        val tasks = app.owner.assistant(id).history.map { it.taskId }.distinct()
        // Collects every still-undoable change of each task and sends one "undo" op per change id.
        tasks.flatMap { app.owner.aiStatus(id, it, 0).undo }.forEach { app.owner.aiOp(id, "undo", buildJsonObject { put("undo", it.id) }) }
    }

    @Test
    fun theAssistantShowsItsHistoryQuotaAndWallet() {
        more("Demo Public")
        newChat(7)
        askDone(7, "Как там сервер?")
        Screen.waitFor(sec.assistant)
        Screen.click(sec.assistant)
        Screen.waitFor("Как там сервер?")
        val a = runBlocking { app.owner.assistant(7) }
        // The wallet is read as a JSON object whose "total" primitive is parsed as a Double; the
        // same number is formatted below to find it on screen.
        val wallet = ((a.wallet as JsonObject)["total"] as JsonPrimitive).content.toDouble()
        val texts = Screen.texts()
        // Expects the quota line for the reported count, the wallet sum, a step line and the last
        // history message; a failure prints both the screen and each message as role:content.
        listOf(ai.aiLeft(a.quota.left), fmtMoney(wallet, "UZS", "ru"), "Посмотрел список игроков", a.history.last().content)
            .forEach { assertTrue("$it in $texts; ${a.history.map { m -> m.role + ":" + m.content }}", it in texts) }
    }

    @Test
    fun aQuestionIsAnsweredStepByStepFromTheServersState() {
        // Server 7 is set with both flags on so the answer can report its players.
        StandIn.setServer(7, true, true)
        open()
        val quota = runBlocking { app.owner.assistant(7).quota.left }
        ask("Кто сейчас играет?")
        Screen.waitFor("Игроков: 2 из 20")
        // One question costs exactly one unit of quota, e.g. 20 left becomes 19.
        Screen.waitFor(ai.aiLeft(quota - 1))
        assertTrue(Screen.texts().any { "работает, карта" in it && "играют: [BOT] Alpha, [BOT] Bravo" in it })
    }

    @Test
    fun aHistoryThatFailsToReloadAfterTheTaskIsTold() {
        open()
        // Replies on the assistant path are dropped, so the history reload after the task fails
        // and the network error must show; the finally block restores replies for later tests.
        StandIn.dropReplies("/app/v1/servers/7/assistant")
        try {
            ask("Как там сервер?")
            Screen.waitFor(ru.networkError)
        } finally {
            StandIn.dropReplies(null)
        }
    }

    @Test
    fun aProposedChangeIsDeclinedOrConfirmed() {
        open(9, "Demo Source DM")
        ask(rename)
        Screen.waitFor(asked)
        // Declining first must leave the name unchanged; the second, confirmed ask then renames,
        // and undoAll puts the old name back.
        Screen.click(ai.aiConfirmNo)
        Screen.waitFor("Прочитал server.cfg")
        assertTrue("Хорошо, ничего не меняю." in Screen.texts())
        assertEquals("Demo Source DM", name(9))
        ask(rename)
        Screen.waitFor(asked)
        Screen.click(ai.aiConfirmYes)
        Screen.waitFor("Готово: сервер называется «Night DM».")
        assertEquals("Night DM", name(9))
        undoAll(9)
    }

    @Test
    fun oneOfTheOfferedMapsIsChosen() {
        StandIn.setServer(9, true, false)
        open(9, "Demo Source DM")
        // Picks a map other than the current one: if the current map is "de_inferno" the target is
        // "dm_lockdown", otherwise "de_inferno".
        val to = runBlocking { app.servers.card(9).map }.let { if (it == "de_inferno") "dm_lockdown" else "de_inferno" }
        ask("Поставь другую карту")
        Screen.waitFor("Какую карту поставить?")
        Screen.click(to)
        Screen.waitFor("Готово: карта сменена на $to.")
        assertEquals(to, runBlocking { app.servers.card(9).map })
    }

    @Test
    fun aRunningTaskIsCancelled() {
        open()
        ask("Что с сервером?")
        // The cancel button only appears while the task runs; after it stops the thinking text
        // must be gone too.
        Screen.waitFor(ai.aiCancel)
        Screen.click(ai.aiCancel)
        Screen.waitFor("Задача остановлена.")
        assertFalse(ai.aiThinking in Screen.texts())
    }

    @Test
    fun aChangeIsUndone() {
        open(9, "Demo Source DM")
        ask(rename)
        Screen.waitFor(asked)
        Screen.click(ai.aiConfirmYes)
        Screen.waitFor(ai.aiUndo("server.cfg"))
        assertEquals("Night DM", name(9))
        Screen.click(ai.aiUndo("server.cfg"))
        // Undo completes asynchronously, so the name is read only once its button has left the
        // screen.
        Flows.until("the undone change's button to go") { ai.aiUndo("server.cfg") !in Screen.texts() }
        assertEquals("Demo Source DM", name(9))
    }

    @Test
    fun aNewChatStartsAndAnOldOneIsPickedAgain() {
        more("Demo Public")
        newChat(7)
        // The chat is filled through askDone before the tile is opened, so the chat list already
        // holds it.
        askDone(7, "Как дела у сервера?")
        Screen.waitFor(sec.assistant)
        Screen.click(sec.assistant)
        Screen.waitFor("Как дела у сервера?")
        Screen.click(ai.aiChats)
        Screen.click(ai.aiNewChat)
        Screen.waitFor(ai.aiEmpty)
        Screen.click(ai.aiChats)
        Screen.click("Как дела у сервера?")
        Screen.waitFor("Проверил состояние сервера")
        // Picking the old chat must show its step and not the empty-chat hint.
        assertFalse(ai.aiEmpty in Screen.texts())
    }

    @Test
    fun theWalletIsToppedUpFromTheBalanceAfterASecondYes() {
        // A zero balance makes the first top-up fail; 25000 then covers a 10000 top-up and leaves
        // 15000, checked below. The balance goes back to zero at the end.
        StandIn.setBalance("demo", 0.0)
        open()
        val before = runBlocking { ((app.owner.assistant(7).wallet as JsonObject)["total"] as JsonPrimitive).content.toDouble() }
        val sum = ai.aiTopupConfirm(fmtMoney(10000.0, "UZS", "ru"))
        // Tapping the wallet sum opens the top-up controls.
        Screen.click(fmtMoney(before, "UZS", "ru"))
        Screen.click(ai.aiTopup)
        Screen.waitFor(sum)
        Screen.click(ru.yes)
        Screen.waitFor("Недостаточно средств на балансе")
        StandIn.setBalance("demo", 25000.0)
        Screen.click(fmtMoney(before, "UZS", "ru"))
        Screen.click(ai.aiTopup)
        Screen.waitFor(sum)
        Screen.click(ru.yes)
        Screen.waitFor(fmtMoney(before + 10000, "UZS", "ru"))
        assertEquals(15000.0, runBlocking { app.auth.me().balance }, 0.0)
        StandIn.setBalance("demo", 0.0)
    }

    @Test
    fun theFinishedTasksPanelCloses() {
        open(9, "Demo Source DM")
        ask(rename)
        Screen.waitFor(asked)
        Screen.click(ai.aiConfirmYes)
        Screen.waitFor(ai.aiUndo("server.cfg"))
        Screen.waitFor("Записал server.cfg")
        Screen.click(ru.ok)
        // Closing the finished tasks panel hides the undo buttons but keeps the step line.
        assertFalse(ai.aiUndo("server.cfg") in Screen.texts())
        assertTrue("Записал server.cfg" in Screen.texts())
        undoAll(9)
    }

    // The rules

    @Test
    fun eachStepShowsOnceAlsoAfterTheTaskWaitedForAnAnswer() {
        open(9, "Demo Source DM")
        ask(rename)
        Screen.waitFor(asked)
        val step = "В server.cfg: hostname \"Demo Source DM\""
        // The step line must appear once both while the task waits for the answer and after it
        // resumes, not once per reload.
        assertEquals(1, Screen.texts().count { it == step })
        Screen.click(ai.aiConfirmYes)
        Screen.waitFor("Название сменено: Night DM")
        assertEquals(1, Screen.texts().count { it == step })
        undoAll(9)
    }

    @Test
    fun theTileHidesWhereTheAssistantIsUnavailable() {
        more("Demo Arena CS2")
        Screen.waitFor(sec.charts)
        // The tile must stay hidden over ten frames about 50 ms apart on the CS2 server; returning
        // to Demo Public then shows it, so its absence is not just a slow load.
        repeat(10) {
            Screen.settle()
            Thread.sleep(50)
            assertFalse(sec.assistant in Screen.texts())
        }
        Screen.back()
        Screen.waitFor("Demo Public")
        Screen.click("Demo Public")
        Screen.click(ru.section("activity"))
        Screen.waitFor(sec.assistant)
    }

    @Test
    fun aTopUpBelowTheMinimumCannotBeConfirmed() {
        open()
        val before = runBlocking { ((app.owner.assistant(7).wallet as JsonObject)["total"] as JsonPrimitive).content.toDouble() }
        Screen.click(fmtMoney(before, "UZS", "ru"))
        // Field 2 is the amount; 9999 leaves the top-up button disabled, so clicking it throws
        // with "disabled" in the message, while 10000 is accepted.
        Screen.type(2, "9999")
        assertTrue(runCatching { Screen.click(ai.aiTopup) }.exceptionOrNull()?.message.orEmpty().contains("disabled"))
        Screen.type(2, "10000")
        Screen.click(ai.aiTopup)
        Screen.waitFor(ai.aiTopupConfirm(fmtMoney(10000.0, "UZS", "ru")))
    }
}
