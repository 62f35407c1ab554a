/*
 * Exercises Demo Public's sections through the UI, plus parseMetrics directly. Most tests reach a
 * section with open, which opens the card via Flows, switches to the activity section and scrolls
 * to the title before tapping it; questions are answered with confirm. Two tests check that a late
 * answer cannot overwrite a newer choice: StandIn holds back the next reply to a path for 2 s,
 * clickSent makes sure that held request has been sent, the test switches back, and outlast waits
 * past the delay before the final assertion. The metrics test runs no UI and feeds parseMetrics
 * each JSON shape in turn.
 */
package uz.cstop.panel

import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import stubs.StandIn
import uz.cstop.panel.Flows.ru
import uz.cstop.panel.data.parseMetrics
import uz.cstop.panel.ui.runAction
import uz.cstop.panel.ui.sec2For
import uz.cstop.panel.ui.secFor

/** Jobs 34-44 and 57: the server card's sections of the demo server Demo Public (id 7) against the stand-in. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class SectionsTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val sec = secFor("ru")
    private val sec2 = sec2For("ru")
    /**
     * Reads the first clip item as text; the !! make a test fail at once if nothing was copied.
     */
    private val clip get() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /** Signs in and opens the section [title] from the card's "More" tab of Demo Public. */
    private fun open(title: String) {
        Flows.openCard()
        Screen.click(ru.section("activity"))
        Screen.scroll(title)
        Screen.click(title)
    }

    private fun confirm(button: String) {
        Screen.click(button)
        Screen.click(ru.yes)
    }

    /** Taps [text] and waits until the stand-in has the request to [path] that the tap sends. */
    private fun clickSent(text: String, path: String) {
        // Drains requests already queued, 10 ms at a time, so the match below can only be one sent
        // by this tap.
        while (StandIn.server.takeRequest(10, TimeUnit.MILLISECONDS) != null) Unit
        Screen.click(text)
        // Waits up to 5 s for each request and skips others until a path starts with [path]; an
        // empty wait gives null, which ends the sequence and makes first throw.
        generateSequence { StandIn.server.takeRequest(5, TimeUnit.SECONDS) }.first { it.path!!.startsWith(path) }
    }

    /** Lets an answer that the stand-in holds back for 2 s land, and the screen draw it. */
    private fun outlast() {
        // 2500 ms outlasts the 2000 ms hold-back with 500 ms to spare; the settle rounds then let
        // the late answer be drawn if the app accepted it.
        Thread.sleep(2500)
        repeat(5) { Screen.settle(); Thread.sleep(50) }
    }

    @Test
    fun pluginsShowTheSnapshotAndItIsTakenAnew() {
        open(sec.plugins)
        Screen.waitFor("Admin Base")
        // The snapshot time is the text right after its upper-cased header; it is kept to spot the
        // change after refreshing.
        val before = Screen.texts()[Screen.texts().indexOf(sec.snapshotAt.uppercase()) + 1]
        listOf(sec.metamod, sec.modules, sec.amxx, "hamsandwich").forEach { assertTrue(it, it in Screen.texts()) }
        Screen.click(sec.refreshSnapshot)
        Screen.waitFor("Снимок обновлён")
        Flows.until("the new snapshot's time") { before != Screen.texts()[Screen.texts().indexOf(sec.snapshotAt.uppercase()) + 1] }
    }

    @Test
    fun chartsShowThePeriodChosen() {
        open(sec.charts)
        // The server last ran a day ago: the last 24 hours have no samples, the week has.
        Screen.waitFor(sec.noData)
        // Four charts, each with its own no-data notice, for the 24-hour default.
        assertEquals(4, Screen.texts().count { it == sec.noData })
        Screen.click(sec.days(7))
        Flows.until("the week's charts") { sec.noData !in Screen.texts() && sec.cpuChart.uppercase() in Screen.texts() }
        // The day's answer comes late, after the week chosen again: the week stays.
        StandIn.slowNextReply("/app/v1/servers/7/metrics", 2000)
        // The 24-hour request is sent and held back; choosing the week again must win, and after
        // outlast the late day answer must not bring the no-data notices back.
        clickSent(sec.hours(24), "/app/v1/servers/7/metrics")
        Screen.click(sec.days(7))
        Flows.until("the week's charts again") { sec.noData !in Screen.texts() && sec.cpuChart.uppercase() in Screen.texts() }
        outlast()
        assertFalse(sec.noData in Screen.texts())
    }

    @Test
    fun statsShowTheWeeksDowntimeFallsAndOnline() {
        open(sec.stats)
        Screen.waitFor(sec.downtimeWeek.uppercase())
        listOf("${sec.falls}: 1", sec.downNow, sec.onlineByHour.uppercase(), sec.peakOnline).forEach { assertTrue(it, it in Screen.texts()) }
    }

    @Test
    fun settingsAreBrowsedByGroupAndSearched() {
        open(sec.config)
        Screen.waitFor("hostname")
        // Groups filter the list: hostname is in the first group shown, mp_timelimit only under
        // "Игра".
        assertFalse("mp_timelimit" in Screen.texts())
        Screen.click("Игра")
        Screen.waitFor("mp_timelimit")
        assertFalse("hostname" in Screen.texts())
        // Demo Public runs ReGameDLL: the ReGameDLL-only setting carries no warning.
        Screen.scroll("mp_round_infinite")
        assertFalse(sec2.cfgReWarn in Screen.texts())
        // Field 1 is the search; typing "round" shows matches and drops mp_timelimit, whose name
        // does not contain it.
        Screen.type(1, "round")
        Screen.waitFor("mp_roundtime")
        assertTrue("mp_round_infinite" in Screen.texts())
        assertFalse("mp_timelimit" in Screen.texts())
    }

    @Test
    fun aChangedSettingIsSavedAndTheJournalTellsIt() {
        open(sec.config)
        Screen.waitFor("hostname")
        Screen.click("Игра")
        Screen.waitFor("mp_timelimit")
        // Field 2 is the mp_timelimit value once the "Игра" group shows.
        Screen.type(2, "45")
        // An edit counts as one pending change before anything is sent; after saving, the counter
        // line disappears.
        Screen.waitFor(sec2.cfgChanges(1))
        Screen.click(sec2.save)
        Screen.waitFor(sec2.cfgSaved)
        assertFalse(sec2.cfgChanges(1) in Screen.texts())
        // Back on the card, the events journal must list the settings change and name
        // mp_timelimit.
        Screen.back()
        Screen.click(sec.events)
        Screen.waitFor("Настройки изменены")
        Screen.waitFor("mp_timelimit")
    }

    @Test
    fun serverCfgOpensInTheFileEditorWithTheSettingSaved() {
        open(sec.config)
        Screen.waitFor("hostname")
        Screen.click("Игра")
        Screen.waitFor("mp_timelimit")
        Screen.type(2, "25")
        Screen.click(sec2.save)
        Screen.waitFor(sec2.cfgSaved)
        Screen.click(sec2.cfgEditFile)
        // The file editor shows the saved value as a "name value" line of server.cfg.
        Screen.waitFor("mp_timelimit 25")
    }

    @Test
    fun aNumberOutsideItsRangeIsRefusedAndStaysPending() {
        open(sec.config)
        Screen.waitFor("hostname")
        Screen.click("Игра")
        Screen.waitFor("mp_timelimit")
        // 99 is past the 0 … 60 range hinted on the field; saving is refused with the setting's
        // name and range, and the change stays counted as pending.
        Screen.type(2, "99")
        Screen.waitFor("0 … 60")
        Screen.click(sec2.save)
        Screen.waitFor("mp_timelimit: число от 0 до 60")
        assertTrue(sec2.cfgChanges(1) in Screen.texts())
    }

    @Test
    fun accessShowsCopiesAndRevealsAndItsPasswordsAreRenewed() {
        open(sec.access)
        Screen.waitFor("srv7")
        Screen.click("srv7")
        // Tapping a value copies it to the clipboard.
        assertEquals("srv7", clip)
        // show reveals exactly one masked value, so the count of mask texts drops by one.
        val hidden = Screen.texts().count { it == "••••••••" }
        Screen.click(sec.show)
        assertEquals(hidden - 1, Screen.texts().count { it == "••••••••" })
        val texts = Screen.texts()
        // The revealed password is the text just before its label.
        val pass = texts[texts.indexOf(sec.password) - 1]
        confirm(sec.newFtpPass)
        Screen.waitFor("Пароль FTP изменён")
        // After renewal the new password is masked again, restoring the first mask count; show
        // then reveals a value that must differ from the old one.
        Flows.until("the new password, hidden") { Screen.texts().count { it == "••••••••" } == hidden }
        Screen.click(sec.show)
        val now = Screen.texts()
        assertNotEquals(pass, now[now.indexOf(sec.password) - 1])
    }

    @Test
    fun theDatabaseIsCreatedAndThePermissionsFixed() {
        open(sec.access)
        Screen.waitFor(sec.createDb)
        Screen.click(sec.createDb)
        Screen.waitFor(sec.dbName)
        // The new database password control may be below the fold: either it already shows or
        // scrolling finds it.
        assertTrue(sec.newDbPass in Screen.texts() || runCatching { Screen.scroll(sec.newDbPass) }.isSuccess)
        Screen.scroll(sec.fixPerms)
        Screen.click(sec.fixPerms)
        Screen.waitFor("Права файлов исправлены")
    }

    @Test
    fun aBackupIsMadeRestoredAndTheRestoreUndone() {
        open(sec.backups)
        Screen.waitFor(sec.makeBackup)
        Screen.click(sec.makeBackup)
        Screen.waitFor(sec.restore)
        assertFalse(sec.noBackup in Screen.texts())
        confirm(sec.restore)
        Screen.waitFor("Сервер восстановлен из копии")
        Screen.waitFor(sec.undoRestore)
        Screen.scroll(sec.undoRestore)
        confirm(sec.undoRestore)
        Screen.waitFor("Файлы возвращены")
        // The undo point is used up, so its button must vanish.
        Flows.until("the undo point gone") { sec.undoRestore !in Screen.texts() }
        Screen.scroll(sec.nightly)
        Screen.click(sec.nightly)
        Screen.waitFor("Ночные копии включены")
    }

    @Test
    fun theJournalPagesFiltersAndSearches() {
        Flows.signInWithPin()
        // 45 events more than the demo's own: the oldest (the server's creation) is on the second page.
        runBlocking { repeat(45) { runAction(7, "backup_auto", buildJsonObject { put("on", it % 2 == 1) }) } }
        Screen.click(ru.tabServers)
        Screen.waitFor("Demo Public")
        Screen.click("Demo Public")
        Screen.waitFor(ru.tabOverview)
        Screen.click(sec.events)
        Screen.waitFor("Ночные копии")
        Screen.scroll(sec.showMore)
        assertFalse("Сервер создан" in Screen.texts())
        // The next page comes late, after the crashes were chosen: they stay alone.
        StandIn.slowNextReply("/app/v1/servers/7/events", 2000)
        // The held-back page request leaves first; choosing crashes must then not be undone when
        // that older page lands after outlast.
        clickSent(sec.showMore, "/app/v1/servers/7/events")
        Screen.click("Падения и ошибки")
        Flows.until("the crashes alone") { "Ночные копии" !in Screen.texts() && Screen.texts().any { "Segmentation fault" in it } }
        outlast()
        assertFalse("Ночные копии" in Screen.texts())
        // Back on all events, one more page loads the rest: the creation event shows and the
        // show-more button is gone.
        Screen.click("Всё")
        Screen.scroll(sec.showMore)
        Screen.click(sec.showMore)
        Screen.scroll("Сервер создан")
        assertFalse(sec.showMore in Screen.texts())
        // Searching narrows the journal to events containing the term.
        Screen.type(1, "Segmentation")
        Flows.until("the search's events") { "Ночные копии" !in Screen.texts() && Screen.texts().any { "Segmentation fault" in it } }
    }

    @Test
    fun aPresetIsAppliedAndTheServerReinstalledKeepingOrNotTheUsersFiles() {
        open(sec.build)
        Screen.waitFor("Чистый ReHLDS")
        confirm(sec.apply)
        Screen.waitFor("Сборка сменена")
        // The preset replaces the build: its ReHLDS version shows and the previous Metamod-R entry
        // goes.
        Flows.until("the new build") { "ReHLDS 3.13" in Screen.texts() && "Metamod-R 1.3.0" !in Screen.texts() }
        // The server's name is typed into field 1 to confirm; keepUser is tapped only to turn it
        // off, so it starts on; the two calls below cover both answers.
        fun reinstall(keep: Boolean) {
            Screen.scroll(sec.reinstall)
            Screen.click(sec.reinstall)
            Screen.type(1, "Demo Public")
            if (!keep) Screen.click(sec.keepUser)
            Screen.click(sec.reinstall)
            // The stand-in wipes server.cfg or keeps it as keep_user says, and tells which.
            Screen.waitFor(if (keep) "пользовательские файлы сохранены" else "переустановлен начисто")
        }
        reinstall(false)
        reinstall(true)
    }

    @Test
    fun metricsAreReadInEachShapeTheApiMayGive() {
        // Two object rows out of time order, using different key names: t and ts, net_in and in,
        // and out for netOut.
        val rows = buildJsonArray {
            add(buildJsonObject { put("t", 20); put("cpu", 2.5); put("net_in", 7) })
            add(buildJsonObject { put("ts", 10); put("mem", 300); put("in", 5); put("out", 6); put("players", 3) })
        }
        val objects = parseMetrics(rows)
        // Rows come back sorted by ts, and both in and net_in land in netIn.
        assertEquals(listOf(10L, 20L), objects.map { it.ts })
        assertEquals(listOf(5.0, 7.0), objects.map { it.netIn })
        assertEquals(6.0, objects[0].netOut)
        // A bare array row is read by position: ts, cpu, mem, netIn, netOut, players.
        val arrays = parseMetrics(JsonArray(listOf(buildJsonArray { add(JsonPrimitive(30)); add(JsonPrimitive(1)); add(JsonPrimitive(2)); add(JsonPrimitive(3)); add(JsonPrimitive(4)); add(JsonPrimitive(5)) })))
        assertEquals(listOf(30L to listOf(1.0, 2.0, 3.0, 4.0, 5.0)), arrays.map { it.ts to listOf(it.cpu, it.mem, it.netIn, it.netOut, it.players) })
        // A points wrapper around the same rows gives the same result.
        assertEquals(objects, parseMetrics(buildJsonObject { put("points", rows) }))
        // Column arrays are paired by index, then sorted by ts: cpu has one value for two
        // timestamps, so index 0 (ts 40) gets 9.0 and ts 35 gets null.
        val columns = parseMetrics(buildJsonObject {
            put("ts", buildJsonArray { add(JsonPrimitive(40)); add(JsonPrimitive(35)) })
            put("cpu", buildJsonArray { add(JsonPrimitive(9)) })
        })
        assertEquals(listOf(35L to null, 40L to 9.0), columns.map { it.ts to it.cpu })
        // A value of no known shape yields an empty list rather than an error.
        assertEquals(emptyList<Any>(), parseMetrics(JsonPrimitive("none")))
    }
}
