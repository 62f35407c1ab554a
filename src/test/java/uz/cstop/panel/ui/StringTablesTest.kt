/*
 * Plain JUnit without an Android runner. It pairs each picker function with its Russian and Uzbek
 * tables and checks that each code picks the right instance. It then reads every String field of
 * both tables by reflection to check they are filled and that the Uzbek table holds no Cyrillic.
 */
package uz.cstop.panel.ui

import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The language switch: each xxxFor picks its table by code, and both tables are filled in. */
class StringTablesTest {
    /**
     * The picker and the tables are typed as Any so that tables of different classes fit in one
     * list.
     */
    private class Table(val pick: (String) -> Any, val ru: Any, val uz: Any)

    private val tables = listOf(
        Table(::stringsFor, RU, UZ),
        Table(::secFor, SEC_RU, SEC_UZ),
        Table(::sec2For, SEC2_RU, SEC2_UZ),
        Table(::scrFor, SCR_RU, SCR_UZ),
        Table(::monFor, MON_RU, MON_UZ),
        Table(::webFor, WEB_RU, WEB_UZ),
        Table(::monsFor, MONS_RU, MONS_UZ),
        Table(::projFor, PROJ_RU, PROJ_UZ),
        Table(::lookFor, LOOK_RU, LOOK_UZ),
        Table(::kbFor, KB_RU, KB_UZ),
        Table(::tgFor, TG_RU, TG_UZ),
    )

    @Test
    fun eachLanguagePicksItsOwnTable() {
        for (t in tables) {
            val name = t.ru.javaClass.simpleName
            // The two tables of a pair must not be equal by equals.
            assertNotEquals(name, t.ru, t.uz)
            assertSame(name, t.ru, t.pick("ru"))
            assertSame(name, t.uz, t.pick("uz"))
            // Any code other than "ru" or "uz", such as "en", must give the Russian instance
            // itself.
            assertSame("$name: unknown code falls back to Russian", t.ru, t.pick("en"))
        }
    }

    @Test
    fun bothLanguagesAreComplete() {
        // Ё and ё lie outside the А–я code range, so they are listed separately.
        val cyrillic = Regex("[А-Яа-яЁё]")
        for (t in tables) {
            // Fields come from the Russian table's class and are read from the Uzbek one too, so
            // both tables must be of that class. Fields of types other than String are skipped,
            // and isAccessible lets the private backing fields be read.
            for (f in t.ru.javaClass.declaredFields) {
                if (f.type != String::class.java) continue
                f.isAccessible = true
                val where = "${t.ru.javaClass.simpleName}.${f.name}"
                val ru = f.get(t.ru) as String
                val uz = f.get(t.uz) as String
                assertTrue("$where is blank in Russian", ru.isNotBlank())
                assertTrue("$where is blank in Uzbek", uz.isNotBlank())
                // A Russian text left in the Uzbek table is an untranslated field.
                assertTrue("$where is Russian in the Uzbek table: $uz", !cyrillic.containsMatchIn(uz))
            }
        }
    }
}
