/*
 * Keeps index entries whose combined t, g and e text contains every query word, then ranks them by
 * how many words appear in t.
 */
package uz.cstop.panel.data

fun kbSearch(index: List<KbIndex>, q: String): List<KbIndex> {
    val words = q.lowercase().split(' ', ',').map { it.trim() }.filter { it.length >= 2 }
    // A query such as "a ," yields only words shorter than two characters, so nothing matches.
    if (words.isEmpty()) return emptyList()
    return index.filter { k ->
        val hay = "${k.t} ${k.g} ${k.e}".lowercase()
        words.all { hay.contains(it) }
    }.sortedByDescending { k ->
        val t = k.t.lowercase()
        words.count { t.contains(it) }
    }
}
