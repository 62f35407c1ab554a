/*
 * Reformats year-first timestamp strings into day-first display form, dropping seconds.
 */
package uz.cstop.panel.data

/** "2028-05-15 13:07:51" → "15.05.2028 13:07" */
fun ymdToShow(s: String?): String {
    if (s.isNullOrBlank()) return ""
    val p = s.split(' ', '-', ':')
    // Input with fewer than five parts is returned unchanged.
    return if (p.size >= 5) "${p[2]}.${p[1]}.${p[0]} ${p[3]}:${p[4]}" else s
}
