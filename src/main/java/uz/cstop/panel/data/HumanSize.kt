/*
 * Formats a byte count with 1024-based units, e.g. 1610612736 gives "1.5 GB"; only gigabytes keep
 * a decimal.
 */
package uz.cstop.panel.data

fun humanSize(bytes: Long): String {
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return if (gb >= 1) "%.1f GB".format(gb)
    else if (mb >= 1) "%.0f MB".format(mb)
    else if (kb >= 1) "%.0f KB".format(kb)
    else "$bytes B"
}
