/*
 * Draws the server screen's bottom tab bar and turns online-player JSON into OnlinePlayer values
 * with cleaned display names. ServerNav only reports taps through onTab; the caller owns which tab
 * is selected and passes it back as tab. parsePlayer accepts either a bare string or an object and
 * fills in name, score, time and bot flag. cleanDisplayName works on nick strings on its own;
 * nothing in this file calls it.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Lays out one equally weighted column per entry in tabs, in list order, so the bar's width is
 * split evenly however many tabs are passed.
 */
@Composable
private fun ServerNav(tabs: List<STab>, tab: STab, onTab: (STab) -> Unit) {
    val s = LocalStrings.current; val sec = LocalSec.current; val scr = LocalScr.current
    Row(
        modifier = Modifier.navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp).fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(P.card)
            .border(1.dp, P.line, RoundedCornerShape(24.dp))
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        tabs.forEach { t ->
            val (icon, label) = when (t) {
                STab.OVERVIEW -> Icons.Default.Speed to sec.overview
                STab.CONSOLE -> Icons.Default.Terminal to s.console
                // The label is the text of scr.fw before its first space, or the whole string if
                // it has no space.
                STab.SHIELD -> Icons.Default.Shield to scr.fw.substringBefore(' ')
                STab.JOURNAL -> Icons.AutoMirrored.Filled.ListAlt to sec.events
                STab.MORE -> Icons.Default.MoreHoriz to sec.more
            }
            val sel = t == tab
            Column(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .clickable { onTab(t) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label doubles as the icon's content description, so icon and text always
                // name the tab the same way.
                Icon(icon, label, Modifier.size(22.dp),
                    tint = if (sel) P.acc else P.muted)
                Text(label, color = if (sel) P.acc else P.muted,
                    fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}

// Транслитерация кириллицы в латиницу для отображаемых ников.
private val CYR_TO_LAT = mapOf(
    'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e",
    'ё' to "e", 'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k",
    'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r",
    'с' to "s", 'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "kh", 'ц' to "ts",
    'ч' to "ch", 'ш' to "sh", 'щ' to "shch", 'ъ' to "", 'ы' to "y", 'ь' to "",
    'э' to "e", 'ю' to "yu", 'я' to "ya", 'қ' to "q", 'ғ' to "g", 'ҳ' to "h",
    'ў' to "o", 'ҷ' to "j", 'ӣ' to "i", 'ӯ' to "u",
)

/** Маркер бота в нике: [BOT] без учёта регистра. */
val BOT_MARKER = Regex("""\[BOT\]""", RegexOption.IGNORE_CASE)

/**
 * Matches an opening bracket at the very start, its content, one or more closing brackets and any
 * trailing spaces, for example "[BOT] " at the start of "[BOT] Ivan".
 */
private val PAREN_PREFIX = Regex("""^(\(|\[|\{)[^)\]}]*(\)|\]|})+\s*""")
/**
 * Matches one complete bracketed group of any of the three kinds anywhere in the string.
 */
private val BRACKET_TAG = Regex("""\[[^]]*]|\([^)]*\)|\{[^}]*}""")

// Убирает из ника теги в скобках и транслитерирует кириллицу;
// если ничего не осталось — возвращает исходный ник.
fun cleanDisplayName(nick: String): String {
    var n = nick
    while (true) {
        // Leading tags are dropped outright, while inner tags become a space so the words on
        // either side stay apart. The loop repeats until a pass changes nothing, which handles
        // tags exposed by earlier removals.
        val next = n.replace(PAREN_PREFIX, "").replace(BRACKET_TAG, " ").trim()
        if (next == n) break
        n = next
    }
    // Only non-ASCII characters are looked up, by their lowercase form. Characters missing from
    // the map pass through unchanged.
    n = n.map { if (it.code < 128) it else (CYR_TO_LAT[it.lowercaseChar()]?.replaceFirstChar { c -> c.uppercaseChar() } ?: it) }.joinToString("")
    // For "[BOT]" the loop yields "", so the original "[BOT]" is returned instead of an empty
    // name.
    return n.trim().ifEmpty { nick }
}

/** Игрок приходит либо строкой, либо объектом {name, score, ...} — парсим оба случая. */
fun parsePlayer(e: JsonElement): OnlinePlayer? {
    // A bare string becomes the name with no score or time; the bot flag here needs an uppercase
    // "[BOT]" prefix.
    if (e is JsonPrimitive) return e.contentOrNull?.let { OnlinePlayer(it, null, null, it.startsWith("[BOT]")) }
    val o = e as? JsonObject ?: return null
    // Returns the content of the first listed key holding a primitive with non-null content, so
    // JSON null values fall through to the next key.
    fun str(vararg keys: String): String? = keys.firstNotNullOfOrNull {
        (o[it] as? JsonPrimitive)?.contentOrNull
    }
    val name = str("name", "nick") ?: return null
    // A JSON boolean true or a number 1 both arrive as the content "true" or "1" and count as a
    // bot.
    val bot = str("bot", "is_bot") in setOf("true", "1") || name.startsWith("[BOT]")
    val time = str("minutes", "time", "duration")?.let { t ->
        // значение больше 600 считаем секундами и переводим в минуты;
        // нечисловое значение оставляем как есть.
        t.toDoubleOrNull()?.let { d -> (if (d > 600) d / 60 else d).toInt().toString() } ?: t
    }
    // The score stays a raw string taken from the first present key among score, frags and kills,
    // or null.
    return OnlinePlayer(name, str("score", "frags", "kills"), time, bot)
}
