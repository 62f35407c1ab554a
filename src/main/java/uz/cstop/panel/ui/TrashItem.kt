package uz.cstop.panel.ui

/** A trashed file: its label, original path, size and timestamp. */
data class TrashItem(val label: String, val from: String, val size: Long, val at: Long) {
    companion object {
        /** `label|from|size|at` per line; the middle fields are rejoined so a
         *  pipe inside `from` survives, and malformed rows are skipped. */
        fun parse(out: String): List<TrashItem> = out.lineSequence().mapNotNull { line ->
            val p = line.trim().split('|')
            // Rows need at least four fields and a non-empty label; bad size or time parse to
            // zero.
            if (p.size < 4 || p[0].isEmpty()) null else TrashItem(
                label = p[0],
                from = p.subList(1, p.size - 2).joinToString("|"),
                size = p[p.size - 2].toLongOrNull() ?: 0,
                at = p.last().toLongOrNull() ?: 0,
            )
        }.toList()
    }
}
