package uz.cstop.panel.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/** Palette, colouring and the stamp split of a console line. */
object ConsolePaint {
    val Text = Color(0xFFCFD6E2)
    val Dim = Color(0xFF6B7584)
    val Reply = Color(0xFF9FD0FF)
    val Calm = Color(0xFF7FB8A4)
    val Join = Color(0xFF8FD9A8)
    val Chat = Color(0xFFC4A7FF)
    val Plugin = Color(0xFF86B6F6)

    /**
     * Checked before WARN, so a line holding both an error word and a warning word is painted as
     * an error.
     */
    private val ERR = Regex("""(?i)\b(error|fatal|failed|failure|segmentation|overflow|exception|crash(ed)?|denied|cannot|can't|unable)\b|SZ_GetSpace""")
    private val WARN = Regex("""(?i)\b(warning|warn|deprecated|timed? ?out|lag|retry)\b""")
    private val JOIN = Regex("""(?i)\b(connected|entered the game|disconnected|dropped)\b""")
    private val CHAT = Regex("""(?i)"[^"]*" (say|say_team) """)
    private val PLUGIN = Regex("""^\s*\[(AMXX|META|ReAPI|Reunion)[^\]]*\]""", RegexOption.IGNORE_CASE)
    /**
     * Matches the "L MM/DD/YYYY - HH:MM:SS: " prefix, trailing space included, only at the line
     * start.
     */
    private val STAMP = Regex("""^L \d{2}/\d{2}/\d{4} - \d{2}:\d{2}:\d{2}: """)

    /** Compile a filter, stripping a /.../flags delimiter form. Null when it won't parse. */
    fun compile(re: String): Regex? {
        var s = re.trim()
        // Length over 2 keeps a lone "/" or "//" as a literal pattern; "/abc/i" becomes "abc" and
        // the trailing flags are dropped.
        if (s.length > 2 && s.startsWith("/")) {
            val i = s.lastIndexOf('/')
            if (i > 0) s = s.substring(1, i)
        }
        // Case-insensitivity is always applied, whatever flags the delimited form carried.
        return try { Regex(s, RegexOption.IGNORE_CASE) } catch (e: Exception) { null }
    }

    /** Colour for a line. A known level wins; patterns are the fallback. */
    fun color(text: String, level: String?): Color = when (level) {
        "err" -> P.bad
        "calm" -> Calm
        "warn" -> P.warn
        else -> when {
            // Order sets priority: error, warning, chat, join, plugin; the first match wins.
            ERR.containsMatchIn(text) -> P.bad
            WARN.containsMatchIn(text) -> P.warn
            CHAT.containsMatchIn(text) -> Chat
            JOIN.containsMatchIn(text) -> Join
            PLUGIN.containsMatchIn(text) -> Plugin
            else -> Text
        }
    }

    /** Dim the log stamp, paint the rest — one string so it wraps as one. */
    fun styled(text: String, color: Color): AnnotatedString {
        // Without a stamp the whole line takes the one colour.
        val m = STAMP.find(text)
        if (m == null) return buildAnnotatedString {
            withStyle(SpanStyle(color = color)) { append(text) }
        }
        return buildAnnotatedString {
            withStyle(SpanStyle(color = Dim)) { append(m.value) }
            // The stamp is anchored at index 0, so its length is exactly where the remainder
            // begins.
            withStyle(SpanStyle(color = color)) { append(text.substring(m.value.length)) }
        }
    }
}
