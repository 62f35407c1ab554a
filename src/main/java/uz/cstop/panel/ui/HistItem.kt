/*
 * Parses label|size lines into items; at reads the label as a number, or 0.
 */
package uz.cstop.panel.ui

/** Tarixçə sətri: label + size. */
data class HistItem(val label: String, val size: Long) {
    val at: Long get() = label.toLongOrNull() ?: 0
    companion object {
        fun parse(out: String): List<HistItem> = out.lineSequence().mapNotNull { ln ->
            val p = ln.trim().split('|')
            // Blank lines are skipped, and "a|x" gives size 0.
            if (p[0].isEmpty()) null else HistItem(p[0], p.getOrNull(1)?.toLongOrNull() ?: 0)
        }.toList()
    }
}
