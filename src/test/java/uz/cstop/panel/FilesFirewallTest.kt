/*
 * Tests the card's file browser and shield tab through Screen, and the FileNode, FwClient and
 * FwStatus classes directly. UI tests check their effect by reading back through a fresh FileNode
 * for the same server, so what the screen claims is matched against what the node holds.
 * openShield restarts the server's game before opening the tab, so its player list starts anew.
 * Tests after the divider skip the UI and cover session renewal, chunked and refused uploads,
 * status parsing, the IPv4 pattern and the fallback when the node is down.
 */
package uz.cstop.panel

import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.Nodes
import stubs.PanelRunner
import stubs.Screen
import stubs.StandIn
import uz.cstop.panel.Flows.ru
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.FileEntry
import uz.cstop.panel.data.FileNode
import uz.cstop.panel.data.FwClient
import uz.cstop.panel.data.FwStatus
import uz.cstop.panel.data.FwWho
import uz.cstop.panel.ui.IPV4_RE
import uz.cstop.panel.ui.fmtDateTime
import uz.cstop.panel.ui.scrFor
import uz.cstop.panel.ui.sec2For
import uz.cstop.panel.ui.secFor

/** Jobs 62-72: the server's files and the card's shield tab, against the stand-in's nodes of servers 7 and 9. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class FilesFirewallTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val scr = scrFor("ru")
    private val sec = secFor("ru")
    private val s2 = sec2For("ru")

    /**
     * Each call makes a new FileNode, so read and list never reuse the screen's session.
     */
    private fun node(id: Long = 7) = FileNode(id, app.owner, app.client)
    private fun read(path: String, id: Long = 7) = runBlocking { node(id).op("read", path) }.out
    /**
     * The raw result of the "list" op is turned into entries by the same node's list.
     */
    private fun list(dir: String, id: Long = 7): List<FileEntry> = runBlocking { node(id).let { n -> n.list(n.op("list", dir)) } }

    /** Signs in and opens server [id]'s card. */
    private fun openFiles() {
        Flows.openCard()
        Screen.click(sec.more)
        Screen.scroll(sec.files)
        Screen.click(sec.files)
        // server.cfg shows only once the root listing has loaded.
        Screen.waitFor("server.cfg")
    }

    /** Server [id] paid, its game started afresh (so its players have just joined); opens its shield tab. */
    private fun openShield(id: Long, name: String) {
        StandIn.setServer(id, true, false)
        // The server is stopped and the nodes synced before restarting, so players join a new
        // game.
        Nodes.sync(id)
        StandIn.setServer(id, true, true)
        Flows.openCard(name)
        // The tab is clicked by the first word of its label, the text before the first space.
        Screen.click(scr.fw.substringBefore(' '))
        Screen.waitFor(scr.fwxShield + ": " + scr.fwxShieldOn)
    }

    @Test
    fun browsingGoesIntoAFolderAndBackUp() {
        openFiles()
        Screen.click("maps")
        Screen.waitFor("de_dust2.bsp")
        // Inside maps, the root's server.cfg must no longer be listed.
        assertFalse("server.cfg" in Screen.texts())
        Screen.click(s2.up)
        Screen.waitFor("server.cfg")
    }

    @Test
    fun anEditedFileIsSavedAndUnsavedChangesAskBeforeLeaving() {
        openFiles()
        Screen.click("motd.txt")
        Screen.waitFor("Добро пожаловать на Demo Public!\n")
        // The typed text replaces the editor's content; the saved file is then read back from the
        // node.
        Screen.type(1, "Привет, игроки!\n")
        Screen.click(s2.save)
        Screen.waitFor(s2.saved)
        assertEquals("Привет, игроки!\n", read("motd.txt"))
        Screen.type(1, "не сохранять")
        // An unsaved edit makes back ask first; discarding leaves the file as last saved.
        Screen.back()
        Screen.waitFor(s2.unsaved)
        Screen.click(s2.discard)
        Screen.waitFor("server.cfg")
        assertEquals("Привет, игроки!\n", read("motd.txt"))
    }

    @Test
    fun aFolderIsMadeRenamedAndDeleted() {
        openFiles()
        // The same label opens the dialog and then confirms it, hence two clicks; rename and
        // delete below work the same way.
        Screen.click(s2.newFolder)
        Screen.type(1, "sounds")
        Screen.click(s2.newFolder)
        Screen.waitFor("sounds")
        Screen.hold("sounds")
        Screen.click(s2.rename)
        Screen.type(1, "music")
        Screen.click(s2.rename)
        Screen.waitFor("music")
        // The node must hold "music" as a folder and no longer hold "sounds".
        assertTrue(list("").any { it.name == "music" && it.isDir } && list("").none { it.name == "sounds" })
        Screen.hold("music")
        Screen.click(s2.delete)
        Screen.click(s2.delete)
        // Waits until the folder is gone both on screen and on the node.
        Flows.until("the folder gone") { "music" !in Screen.texts() && list("").none { it.name == "music" } }
    }

    @Test
    fun anUploadedFileArrivesAndAnExistingOneIsReplacedAfterAsking() {
        val f = File.createTempFile("rules", ".txt").apply { writeText("no camping\n"); deleteOnExit() }
        openFiles()
        Screen.click(s2.upload)
        Screen.pick(f)
        Screen.waitFor(f.name)
        assertEquals("no camping\n", read(f.name))
        f.writeText("no camping, no spawn kill\n")
        Screen.click(s2.upload)
        Screen.pick(f)
        // The second upload of the same name has to ask before replacing; the new content is then
        // polled from the node.
        Screen.waitFor(s2.exists(f.name))
        Screen.click(s2.replace)
        Flows.until("the file replaced") { read(f.name) == "no camping, no spawn kill\n" }
    }

    @Test
    fun theTrashGivesAFileBackAndIsEmptied() {
        openFiles()
        Screen.click(s2.trash)
        Screen.waitFor("motd_old.txt")
        Screen.click(s2.trashRestore)
        Screen.waitFor(s2.restored)
        assertEquals("Старое приветствие\n", read("motd_old.txt"))
        // Deleting through the node puts mapcycle.txt in the trash; the trash is reopened so it
        // reloads.
        runBlocking { node().op("delete", "mapcycle.txt") }
        Screen.back()
        Screen.click(s2.trash)
        Screen.waitFor("mapcycle.txt")
        Screen.click(s2.trashClear)
        // The first click asks and the second confirms emptying.
        Screen.click(s2.trashClear)
        Screen.waitFor(s2.trashEmpty)
    }

    @Test
    fun anEarlierVersionOfAFileIsReadAndTakenBack() {
        openFiles()
        // Each history line starts with a number before '|'; the last line's number, formatted by
        // fmtDateTime, is the text of the version's row.
        val label = runBlocking { node().op("hist", "server.cfg") }.out.lines().last().substringBefore('|')
        Screen.click("server.cfg")
        Screen.waitFor("hostname")
        Screen.click(s2.history)
        Screen.waitFor(fmtDateTime(label.toLong()))
        Screen.click(fmtDateTime(label.toLong()))
        Screen.waitFor(s2.historyUse)
        Screen.click(s2.historyUse)
        Screen.click(s2.save)
        // The older version holds "mp_timelimit 30", so once saved it shows in the file.
        Flows.until("the version saved") { "mp_timelimit 30" in read("server.cfg") }
    }

    @Test
    fun theShieldShowsTheProtectionThePlayersAndTheLagVerdict() {
        openShield(7, "Demo Public")
        Screen.waitFor("Sardor")
        // Scrolls to Timur's protection verdict, the hit count for 1520 packets and the top
        // address.
        listOf(scr.fwxVProt("Timur"), scr.fwxHits + ": " + scr.packets(1520), "203.0.113.7")
            .forEach { Screen.scroll(it) }
        assertTrue(Screen.texts().any { "${scr.fwxPing} 190 · ${scr.fwxLoss} 6" in it })
    }

    @Test
    fun anAddressIsBlockedAfterTheIpv4CheckAndUnblocked() {
        openShield(7, "Demo Public")
        Screen.scroll(scr.fwBlockBtn)
        // 300 is above 255, so the address is refused; a valid one is confirmed and must then
        // appear in the node's block list.
        Screen.type(1, "300.1.2.3")
        Screen.click(scr.fwBlockBtn)
        Screen.waitFor(scr.notIpv4)
        Screen.type(1, "198.51.100.99")
        Screen.click(scr.fwBlockBtn)
        Screen.click(ru.yes)
        Screen.waitFor(scr.unblock)
        assertTrue("198.51.100.99" in runBlocking { FwClient(7, app.client).status() }.block)
        Screen.click(scr.unblock)
        Screen.click(ru.yes)
        Flows.until("the address unblocked") { "198.51.100.99" !in Screen.texts() }
    }

    @Test
    fun aPlayerIsKickedThroughTheNode() {
        openShield(7, "Demo Public")
        Screen.waitFor("Sardor")
        Screen.click(scr.fwxKick)
        Screen.click(ru.yes)
        Screen.waitFor(scr.fwxKickDone)
        // After the kick, the node's player list must no longer hold Sardor.
        assertTrue(runBlocking { FwClient(7, app.client).status() }.who.none { it.nick == "Sardor" })
    }

    @Test
    fun withoutTheSidecarTheShieldGoesThroughTasksAndKicksThroughTheConsole() {
        openShield(9, "Demo Source DM")
        // Server 9 has no sidecar: the shield shows the fallback notice and a kick is offered
        // through the console.
        Screen.waitFor(scr.fwFallback)
        Screen.waitFor("Sardor")
        Screen.click(scr.fwxKick)
        Screen.click(ru.yes)
        Screen.waitFor(scr.kickViaConsoleQ("Sardor"))
        Screen.click(scr.kickViaConsole)
        Screen.waitFor("Kicked \"Sardor\"")
    }

    @Test
    fun connectionLoggingIsTurnedOnInServerCfg() {
        openShield(8, "Demo Arena CS2")
        Screen.scroll(scr.fwxLogOnBtn)
        Screen.click(scr.fwxLogOnBtn)
        Screen.waitFor(scr.fwxLogQueued)
        // Server 8's server.cfg must gain a line that is exactly "log on".
        assertTrue("log on" in read("server.cfg", 8).lines())
    }

    @Test
    fun theTrafficInAndOutShows() {
        openShield(7, "Demo Public")
        Screen.scroll(scr.fwxTraffic)
        // Traffic arrives later than the rest of the tab, so this waits for a line starting with
        // the inbound label.
        Flows.until("the traffic") { Screen.texts().any { it.startsWith(scr.fwxInS + ": ") } }
    }

    // --- the rules --------------------------------------------------------------------------

    @Test
    fun aNodeThatForgotTheSessionGetsANewOne() {
        Flows.signInWithPin()
        val n = node()
        // The first op opens a session; after Nodes.restart the same FileNode must still list the
        // root, so it has to get a new session.
        runBlocking { n.op("list", "") }
        Nodes.restart()
        assertTrue(runBlocking { n.list(n.op("list", "")) }.any { it.name == "server.cfg" })
    }

    @Test
    fun uploadsGoInChunksAndAnExistingFileNeedsForce() {
        Flows.signInWithPin()
        // 8 MiB plus 5 bytes, 8,388,613 in all, filled with a pattern repeating every 251 values;
        // the listed size must match after upload.
        val bytes = ByteArray(8 * 1024 * 1024 + 5) { (it % 251).toByte() }
        // The stream is made anew by a factory on each upload; progress is ignored.
        val up = { force: Boolean -> runBlocking { node().upload("maps", "big.bsp", bytes.size.toLong(), { ByteArrayInputStream(bytes) }, force) {} } }
        up(false)
        assertEquals(bytes.size.toLong(), list("maps").first { it.name == "big.bsp" }.size)
        val e = runCatching { up(false) }.exceptionOrNull()
        // A second upload without force fails with "exists"; with force it succeeds.
        assertEquals("exists", (e as ApiException).code)
        up(true)
    }

    @Test
    fun uploadsRefuseOtherExtensionsAndFilesOver512Mib() {
        Flows.signInWithPin()
        fun code(name: String, size: Long) = try {
            // Returns "none" when the upload goes through, otherwise the error's code.
            runBlocking { node().upload("", name, size, { ByteArrayInputStream(ByteArray(0)) }, false) {} }; "none"
        } catch (e: ApiException) { e.code }
        assertEquals("ext", code("cheat.exe", 10))
        // 536,870,913 is 512 MiB plus one byte, so it is refused; an empty "Empty.CFG" passes, so
        // the extension check ignores case and zero size is allowed.
        assertEquals("too_big", code("huge.bsp", 536_870_913))
        assertEquals("none", code("Empty.CFG", 0))
    }

    @Test
    fun theStatusIsParsedBlockByBlock() {
        val st = FwStatus.parse(
            """
            protect=1
            crowdsec=active
            logs=0
            flood24=77
            top=203.0.113.7 940
            recent=198.51.100.2
            block=192.0.2.1
            who=#1 "[BOT] Alpha" 1 BOT 0 05:12 0 0
            who=#12 "Timur" 12 STEAM_0:0:77 0 1:02:33 190 6 203.0.113.7:27005
            conn=L 12/18/2026 - 22:10:05: "Timur<12><STEAM_0:0:77><>" connected, address "203.0.113.7:27005"
            conn=L 12/18/2026 - 22:20:00: "Timur<12><STEAM_0:0:77><CT>" disconnected
            """.trimIndent()
        )
        assertTrue(st.protect && st.crowdsec && !st.logs)
        assertEquals(77L, st.flood24)
        assertEquals(listOf("203.0.113.7" to 940L), st.top)
        assertEquals(listOf("198.51.100.2"), st.recent)
        assertEquals(listOf("192.0.2.1"), st.block)
        // A BOT id marks a bot with no address, ping or loss; Timur's address loses its port 27005
        // and ping 190, loss 6 are kept.
        assertEquals(listOf(FwWho(1, "[BOT] Alpha", null, "05:12", null, null, true),
            FwWho(12, "Timur", "203.0.113.7", "1:02:33", 190, 6, false)), st.who)
        // conn lists the newest event first: the disconnect comes first with left true, the
        // connect line second, with its address and time.
        assertEquals(listOf(true, false), st.conn.map { it.left })
        assertEquals("203.0.113.7", st.conn[1].ip)
        assertEquals("22:10:05", st.conn[1].time)
    }

    @Test
    fun theIpv4CheckTakesFourNumbersUpTo255AndNoPort() {
        // 0 and 255 are accepted as bounds; 256, three parts, a port, a leading zero and letters
        // are refused.
        listOf("203.0.113.7", "0.0.0.0", "255.255.255.255").forEach { assertTrue(it, IPV4_RE.matches(it)) }
        listOf("256.1.1.1", "1.2.3", "1.2.3.4:27015", "01.2.3.4", "a.b.c.d").forEach { assertFalse(it, IPV4_RE.matches(it)) }
    }

    @Test
    fun afterTheNodeIsDownStatusGoesThroughTasksAndKickSaysNodeDown() {
        Flows.signInWithPin()
        val fw = FwClient(9, app.client)
        // Server 9's status still arrives, through the fallback path, which sets fallback.
        assertTrue(runBlocking { fw.status() }.protect)
        assertTrue(fw.fallback)
        try {
            runBlocking { fw.kick(11) }
            // A kick must throw with the code "node_down"; if it returns, the test fails.
            fail("kick went through")
        } catch (e: ApiException) {
            assertEquals("node_down", e.code)
        }
    }
}
