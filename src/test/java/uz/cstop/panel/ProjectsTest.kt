/*
 * Drives the projects section through the UI under Robolectric with native graphics, so picked
 * images are really decoded, cropped and scaled. openProjects reaches the list from the look
 * screen and waits for the limit line; withProject adds a second project through app.projects
 * first, hands its id to the test body and deletes it in finally. Pictures picked on the device
 * come from photo, and the sizes the server stored are read back by downloading their URLs with
 * size. until and opened poll frames and the network for results that arrive asynchronously.
 */
package uz.cstop.panel

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PanelRunner
import stubs.Screen
import uz.cstop.panel.data.ProjectAttr
import uz.cstop.panel.data.ProjectDraft
import uz.cstop.panel.ui.lookFor
import uz.cstop.panel.ui.projFor
import uz.cstop.panel.ui.sec2For

/**
 * Jobs 102-108: my projects, creating, editing, the card, deleting, news and reviews; and the rules
 * they rest on: the project limit, field errors on their fields, the multipart parts with the
 * prepared images, the news toolbar's HTML. The demo account has one project, with two reviews; a
 * test that needs another makes it through the app's repository and deletes it at the end.
 */
@RunWith(PanelRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ProjectsTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val p = projFor("ru")
    private val look = lookFor("ru")

    private fun openProjects(signIn: Boolean = true) {
        // signIn is false only when called from withProject, which has already signed in to make
        // its project.
        if (signIn) Flows.signInWithPin()
        Screen.scroll(look.tProjects)
        Screen.click(look.tProjects)
        // The limit line built with 2 is the sign that the list has loaded.
        Screen.waitFor(p.limit(2))
    }

    /** Signs in and opens the projects with one more of them, made through the app's repository and deleted after [block]. */
    private fun withProject(title: String, block: (Long) -> Unit) {
        Flows.signInWithPin()
        // The draft names the first server the create form offers and leaves every other optional
        // field empty.
        val server = runBlocking { app.projects.form().servers.first().id }
        val id = runBlocking { app.projects.create(ProjectDraft(title, "", "UZ", "", "", emptyList(), listOf(server), emptyList(), emptyMap())).id!! }
        // The delete runs even when the block throws, and runCatching keeps a failed delete from
        // hiding the test's own failure.
        try { openProjects(false); block(id) } finally { runCatching { runBlocking { app.projects.delete(id) } } }
    }

    /**
     * Looks a project up by title; first throws NoSuchElementException if none has it.
     */
    private fun idOf(title: String) = runBlocking { app.projects.list().items.first { it.title == title }.id }

    /** A picture the user picks on the device, [w]×[h]. */
    private fun photo(w: Int, h: Int): File = File.createTempFile("photo", ".png").apply {
        // One flat opaque colour written as PNG at full quality to a temp file removed when the
        // JVM exits; only its width and height matter to the tests.
        deleteOnExit()
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(220, 120, 40)) }
        outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The width and height of the image that [url] serves. */
    private fun size(url: String): Pair<Int, Int> {
        // Downloads with a new OkHttpClient and decodes the bytes; the body is read fully inside
        // use, so the response is closed before decoding.
        val bytes = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return b.width to b.height
    }

    /** Runs frames and waits for the network until [done]. */
    private fun until(done: () -> Boolean) {
        // Up to 100 tries with 20 ms sleeps between; on failure the message lists the screen texts
        // to show where the flow stopped.
        repeat(100) { if (done()) return; Screen.settle(); Thread.sleep(20) }
        error("not done; on screen: ${Screen.texts()}")
    }

    /** The next page that the app opened, once the site has signed its link. */
    private fun opened(): String {
        var page: String? = null
        // Keeps the first opened page seen; the lambda turns true only after page is set, so the
        // !! below holds.
        until { Screen.opened().firstOrNull()?.also { page = it } != null }
        return page!!
    }

    private fun openCard(title: String) {
        Screen.click(title)
        Screen.waitFor(p.openPage)
    }

    @Test
    fun myProjectsShowWithTheLimitAndTheAddButton() {
        openProjects()
        val texts = Screen.texts()
        assertTrue("CS-TOP Community" in texts)
        assertTrue(p.add in texts)
    }

    @Test
    fun atTheLimitTheListOffersNoNewProject() = withProject("Вторая площадка") {
        // With the second project added the list is at its limit: no add button on screen, and the
        // repository's canAdd agrees.
        Screen.waitFor("Вторая площадка")
        assertFalse(p.add in Screen.texts())
        assertFalse(runBlocking { app.projects.list() }.canAdd)
    }

    @Test
    fun aNewProjectIsSentWithItsFieldsAndItsSquareLogo() {
        openProjects()
        Screen.click(p.add)
        Screen.waitFor(p.name)
        // Fields 1 to 3 are name, site and country; the lower-case "uz" comes back as "UZ" in the
        // card below.
        Screen.type(1, "Ташкент Арена")
        Screen.type(2, "https://arena.example")
        Screen.type(3, "uz")
        Screen.click(p.pick)
        // A 900×700 picture: its middle 700×700 square is scaled down to 512×512.
        Screen.pick(photo(900, 700))
        // Cropped to the middle square and brought down to 512.
        Screen.waitFor("512×512")
        // Tapping a game and a server selects them; the card below shows them as game id 3 and
        // server id 102.
        Screen.click("Counter-Strike 2")
        Screen.click("CS-TOP AWP only")
        Screen.click(p.addAttr)
        // The added attribute row takes fields 6 to 8 (two names and a value), and field 9 is the
        // telegram link.
        Screen.type(6, "Слотов")
        Screen.type(7, "Slotlar")
        Screen.type(8, "32")
        Screen.type(9, "t.me/arena")
        Screen.click(p.save)
        // From here the project may exist on the server, so finally deletes it by title whatever
        // fails.
        try {
            Screen.waitFor(p.design)
            assertTrue("Ташкент Арена" in Screen.texts())
            val c = runBlocking { app.projects.card(idOf("Ташкент Арена")) }
            assertEquals(listOf("https://arena.example", "UZ"), listOf(c.url, c.country))
            assertEquals(listOf(3L) to listOf(102L), c.gameIds to c.serverIds)
            assertEquals(listOf(ProjectAttr("Слотов", "Slotlar", "32")), c.attributes)
            assertEquals(mapOf("telegram" to "t.me/arena"), c.links)
            // The stored logo itself is downloaded, so the check covers what the server kept, not
            // just the preview label.
            assertEquals(512 to 512, size(c.logoUrl))
        } finally {
            runCatching { runBlocking { app.projects.delete(idOf("Ташкент Арена")) } }
        }
    }

    @Test
    fun aProjectIsEditedAfterItsFieldErrorShowsOnTheField() = withProject("Правка") { id ->
        openCard("Правка")
        Screen.click(p.edit)
        Screen.waitFor(p.name)
        // A two-letter name is refused; the error must sit directly above the name field, which
        // Screen lists next as "[1] ab".
        Screen.type(1, "ab")
        Screen.click(p.save)
        Screen.waitFor("от 3 символов")
        val texts = Screen.texts()
        assertEquals("[1] ab", texts[texts.indexOfFirst { "от 3 символов" in it } + 1])
        Screen.type(1, "Правка завершена")
        Screen.click(p.pick)
        Screen.pick(photo(900, 900))
        Screen.waitFor("512×512")
        Screen.click(p.pick)
        // Worked through: 2000×800 cut to 4:1 keeps the full width, giving 2000×500, then scaled
        // to 1600×400; the square logo picked before is not checked again.
        Screen.pick(photo(2000, 800))
        // Cropped to 4:1 and brought down to 1600 wide.
        Screen.waitFor("1600×400")
        Screen.type(4, "Новое описание")
        Screen.click(p.save)
        // Back on the card, which shows what was saved.
        until { p.design in Screen.texts() && listOf("Правка завершена", "Новое описание").all { it in Screen.texts() } }
        // The banner is fetched from the card's URL to check the saved size rather than the
        // preview.
        assertEquals(1600 to 400, size(runBlocking { app.projects.card(id) }.bannerUrl))
    }

    @Test
    fun aCardShowsTheProjectAndOpensItsPagesOnTheSite() {
        openProjects()
        openCard("CS-TOP Community")
        listOf("Паблики и турниры для игроков из Ташкента.", "2019", "Основан", "https://t.me/cstop_community")
            .forEach { assertTrue(it, it in Screen.texts()) }
        Screen.click(p.openPage)
        assertTrue(opened().matches(Regex("${Intent.ACTION_VIEW} http://127\\.0\\.0\\.1:\\d+/projects/project-\\d+\\?key=\\w+")))
        Screen.click(p.design)
        assertTrue(opened().contains("/design?key="))
    }

    @Test
    fun aProjectIsDeleted() = withProject("На удаление") {
        openCard("На удаление")
        Screen.scroll(p.delete)
        // Tapped twice: the first asks, the second confirms.
        Screen.click(p.delete)
        Screen.click(p.delete)
        // Done only when the title has gone and the limit line shows again, so the list has
        // reloaded after the delete.
        until { "На удаление" !in Screen.texts() && p.limit(2) in Screen.texts() }
        assertTrue(runBlocking { app.projects.list() }.items.none { it.title == "На удаление" })
    }

    @Test
    fun newsAreAddedWithAnImageEditedAndDeleted() = withProject("С новостями") { id ->
        openCard("С новостями")
        Screen.click(p.news)
        Screen.waitFor(look.emptyNews)
        Screen.click(p.newsAdd)
        Screen.type(1, "Турнир")
        Screen.type(2, "Запись до пятницы")
        // Pinned and with a picture; waiting for the change button shows the picture was taken
        // before saving.
        Screen.click(p.pinned)
        Screen.click(p.pick)
        Screen.pick(photo(800, 600))
        Screen.waitFor(p.change)
        Screen.click(p.save)
        Screen.waitFor(p.pinnedTag)
        val n = runBlocking { app.projects.news(id) }.single()
        assertTrue(n.pinned && n.imageUrl.isNotBlank())
        Screen.click("Турнир")
        Screen.type(1, "Турнир: финал")
        // Removing the picture on edit must leave imageUrl empty, as the repository check below
        // confirms.
        Screen.click(p.remove)
        Screen.click(p.save)
        Screen.waitFor(p.saved)
        Screen.waitFor("Турнир: финал")
        assertEquals("" to "Турнир: финал", runBlocking { app.projects.news(id) }.single().let { it.imageUrl to it.title })
        val delete = sec2For("ru").delete
        Screen.click("Турнир: финал")
        // The first delete opens a question naming the news item; the second tap, inside it,
        // confirms.
        Screen.click(delete)
        Screen.waitFor(p.newsDeleteQ("Турнир: финал"))
        Screen.click(delete)
        Screen.waitFor(look.emptyNews)
    }

    @Test
    fun theNewsToolbarPutsItsTagsAtTheCursorAndThePreviewRendersThem() {
        openProjects()
        openCard("CS-TOP Community")
        Screen.click(p.news)
        Screen.click(p.newsAdd)
        Screen.type(2, "Итоги")
        // Each button inserts its tag pair at the cursor, which then sits inside that pair, so
        // they nest: bold holds the link, the link holds the list, all after "Итоги".
        Screen.click(p.bold)
        Screen.click(p.link)
        Screen.click(p.list)
        assertTrue("[2] Итоги<b><a href=\"https://\"><ul>\n<li></li>\n</ul></a></b>" in Screen.texts())
        // Before preview the body shows only as the field's "[2] …" text; after preview some text
        // starts with "Итоги" and has no tags left.
        assertFalse(Screen.texts().any { it.startsWith("Итоги") })
        Screen.click(p.preview)
        assertTrue(Screen.texts().any { it.startsWith("Итоги") && '<' !in it })
    }

    @Test
    fun reviewsShowTheirAverageAndTakeAReply() {
        openProjects()
        openCard("CS-TOP Community")
        Screen.click(p.reviews)
        Screen.waitFor("Dima")
        // An average of 4.5 over the demo project's 2 reviews.
        assertTrue(p.avg("4.5", 2) in Screen.texts())
        // The reply label opens the field and then submits it; two edit-reply labels, one per
        // review, are the sign the reply was saved.
        Screen.click(p.reply)
        Screen.type(1, "Добавим админов")
        Screen.click(p.reply)
        until { Screen.texts().count { it == p.replyEdit } == 2 }
        assertTrue("Добавим админов" in Screen.texts())
    }
}
