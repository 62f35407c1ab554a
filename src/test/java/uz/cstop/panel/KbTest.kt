/*
 * Checks the knowledge base screen reached from home through Screen, and the search function
 * kbSearch directly on a small built index. UI tests start from openKb, which waits for the
 * categories header before reading texts.
 */
package uz.cstop.panel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.PanelRunner
import stubs.Screen
import uz.cstop.panel.data.KbIndex
import uz.cstop.panel.data.kbSearch
import uz.cstop.panel.ui.KB_RU
import uz.cstop.panel.ui.lookFor

/** Jobs 109-112: the knowledge base from home, its search, a category and an article. */
@RunWith(PanelRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class KbTest {
    private val look = lookFor("ru")

    private fun openKb() {
        Flows.signInWithPin()
        Screen.click(look.tKb)
        Screen.waitFor(KB_RU.categories)
    }

    @Test
    fun theHomeShowsPopularArticlesAndCategoriesWithTheirCounts() {
        openKb()
        val texts = Screen.texts()
        assertTrue(KB_RU.popular in texts)
        assertTrue("Как пополнить баланс" in texts)
        // Each category follows the header with its article count: 2, 2 and 1.
        assertEquals(listOf("Первые шаги", KB_RU.articles(2), "Игровые серверы", KB_RU.articles(2), "Оплата", KB_RU.articles(1)),
            texts.dropWhile { it != KB_RU.categories }.drop(1))
    }

    @Test
    fun searchStartsAtTwoCharactersAndSaysWhenNothingIsFound() {
        openKb()
        Screen.type(1, "п")
        // One letter is too short to search, so the popular list stays; a full word replaces it
        // with results, and an unknown word shows the empty notice.
        assertTrue(KB_RU.popular in Screen.texts())
        Screen.type(1, "плагин")
        Screen.waitFor("Как установить плагин")
        assertFalse(KB_RU.popular in Screen.texts())
        Screen.type(1, "дракон")
        Screen.waitFor(look.nothingFound)
    }

    @Test
    fun aCategoryListsItsArticles() {
        openKb()
        Screen.click("Игровые серверы")
        Screen.waitFor("Как установить плагин")
        assertTrue("запуск, ошибка, консоль" in Screen.texts())
        assertFalse("Как пополнить баланс" in Screen.texts())
    }

    @Test
    fun anArticleOpensWithItsText() {
        openKb()
        Screen.click("Как заказать первый сервер")
        Screen.waitFor("Сервер оплачивается с баланса")
        Screen.back()
        Screen.waitFor(KB_RU.categories)
    }

    @Test
    fun searchNeedsEveryWordAndRanksTitleMatchesFirst() {
        val index = listOf(
            KbIndex("a", t = "Баланс", e = "как пополнить сервер"),
            KbIndex("b", t = "Сервер и баланс", g = "оплата"),
            KbIndex("c", t = "Плагины", e = "сервер"),
        )
        // Both words must match, so "c", lacking the second, drops out; "b" has both in its title
        // and ranks before "a". Case and commas are ignored.
        assertEquals(listOf("b", "a"), kbSearch(index, "сервер, БАЛАНС").map { it.s })
        // Words shorter than two letters are left out; a query of them alone finds nothing.
        assertEquals(listOf("b"), kbSearch(index, "оплата и").map { it.s })
        // Single letters are dropped, leaving no word to search and no result.
        assertEquals(emptyList<KbIndex>(), kbSearch(index, "и я"))
    }
}
