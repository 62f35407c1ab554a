package uz.cstop.panel.data

/** Dash-separated keys: XXX-XXXXXXX-XXX → XXX-•••••••-XXX.
 *  Other keys longer than 6 chars: keep first 3 + last 3. */
fun maskKey(k: String): String {
    val parts = k.split('-')
    // Any key with three or more dash parts masks every middle part, keeping dash positions;
    // "AB-CD-EF-GH" becomes "AB-••-••-GH".
    if (parts.size >= 3) {
        return parts.mapIndexed { i, p ->
            if (i == 0 || i == parts.lastIndex) p else "•".repeat(p.length)
        }.joinToString("-")
    }
    // Keys of six chars or fewer are masked entirely, so no character shows.
    if (k.length <= 6) return "•".repeat(k.length)
    return k.take(3) + "•".repeat(k.length - 6) + k.takeLast(3)
}
