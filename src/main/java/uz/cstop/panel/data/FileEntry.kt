/*
 * Turns a pipe-separated listing into entries sorted directories first, then by lowercased name;
 * malformed lines are skipped and an unparseable size or mtime becomes 0.
 */
package uz.cstop.panel.data

/**
 * One directory listing entry. Sorted: directories first, then name (case-insensitive).
 *
 * Line format (fields separated by `|`):
 *   `type|name|size|mtime`
 */
data class FileEntry(
    val type: Char,        // 'd' directory, 'l' symlink
    val name: String,
    val size: Long,
    val mtime: Long,
) {
    val isDir: Boolean get() = type == 'd'
    val isLink: Boolean get() = type == 'l'

    companion object {
        fun parseList(text: String): List<FileEntry> = text.lineSequence()
            .mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                val firstPipe = line.indexOf('|')
                // Rejects lines with no pipe (-1) or a pipe at index 0, which leaves no type
                // character.
                if (firstPipe < 1) return@mapNotNull null
                val last = line.lastIndexOf('|')
                val secondLast = line.lastIndexOf('|', last - 1)
                // Requires at least three pipes; the name spans from the first pipe to the
                // second-last one, so "f|a|b|10|5" yields name "a|b", size 10, mtime 5.
                if (secondLast <= firstPipe) return@mapNotNull null
                // Only the first character is kept, even when the field before the first pipe is
                // longer.
                val type = line[0]
                val name = line.substring(firstPipe + 1, secondLast)
                val sizeStr = line.substring(secondLast + 1, last).trim()
                val mtimeStr = line.substring(last + 1).trim()
                FileEntry(
                    type = type,
                    name = name,
                    size = sizeStr.toLongOrNull() ?: 0L,
                    // fractional seconds are dropped
                    mtime = mtimeStr.substringBefore('.').toLongOrNull() ?: 0L,
                )
            }
            .sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() }))
            .toList()
    }
}
