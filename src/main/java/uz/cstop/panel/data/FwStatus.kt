/*
 * Turns line-oriented key=value text into an immutable status value. Scalar keys overwrite earlier
 * values through copy, and list keys accumulate in input order. Values for "who" and "conn" go
 * through regex-based parsers that return null for lines they can't read, and those lines are
 * dropped. The derived properties are recomputed on every access.
 */
package uz.cstop.panel.data

data class FwStatus(
    val protect: Boolean = false,
    val crowdsec: Boolean = false,
    val flood24: Long = 0L,
    val logs: Boolean = true,
    val top: List<Pair<String, Long>> = emptyList(),
    val recent: List<String> = emptyList(),
    val block: List<String> = emptyList(),
    val who: List<FwWho> = emptyList(),
    val conn: List<FwConn> = emptyList(),
) {
    /**
     * Recomputed on every read; it keeps only entries whose bot flag is false.
     */
    val humans: List<FwWho>
        get() = who.filter { !it.bot }

    /**
     * Union of the first elements of top and all recent entries, so an address present in both
     * appears once.
     */
    val suspicious: Set<String>
        get() = top.map { it.first }.toSet() + recent.toSet()

    companion object {
        private val NUM = Regex("""^#\s*(\d+)""")
        private val IP_PORT = Regex("""^\d{1,3}(\.\d{1,3}){3}:\d+$""")
        private val TIME = Regex("""^\d{1,2}(:\d\d){1,2}$""")
        private val CONN = Regex("""^L\s+\S+\s+-\s+(\d\d:\d\d:\d\d):\s+"(.*)<\d+><([^>]*)><[^>]*>"\s+(?:connected, address "([\d.]+):\d+"|(disconnected))""")

        fun parse(out: String): FwStatus {
            var s = FwStatus()
            val tops = mutableListOf<Pair<String, Long>>()
            val recents = mutableListOf<String>()
            val blocks = mutableListOf<String>()
            val whos = mutableListOf<FwWho>()
            val conns = mutableListOf<FwConn>()
            for (line in out.lineSequence()) {
                val eq = line.indexOf('=')
                // Skips lines with no '=' and lines starting with '=' (empty key); only the first
                // '=' splits, so values may contain more.
                if (eq <= 0) continue
                val k = line.substring(0, eq).trim()
                val v = line.substring(eq + 1).trim()
                // Unknown keys are ignored, and for a repeated scalar key the last line wins.
                when (k) {
                    "protect" -> s = s.copy(protect = v == "1")
                    "crowdsec" -> s = s.copy(crowdsec = v == "active")
                    "logs" -> s = s.copy(logs = v != "0")
                    "flood24" -> s = s.copy(flood24 = v.toLongOrNull() ?: 0L)
                    "top" -> {
                        val parts = v.split(' ', '\t').filter { it.isNotBlank() }
                        if (parts.isNotEmpty()) tops += parts[0] to (parts.getOrNull(1)?.toLongOrNull() ?: 0L)
                    }
                    "recent" -> if (v.isNotBlank()) recents += v
                    "block" -> if (v.isNotBlank()) blocks += v
                    "who" -> parseWho(v)?.let { whos += it }
                    "conn" -> parseConn(v)?.let { conns += it }
                }
            }
            // conn is reversed so the last line read comes first; the other lists keep input
            // order.
            return s.copy(top = tops, recent = recents, block = blocks, who = whos, conn = conns.reversed())
        }

        // "Name" followed by fields: ip:port, a time, and two numbers after the time
        fun parseWho(line: String): FwWho? {
            val l = line.indexOf('"')
            val r = line.lastIndexOf('"')
            if (l < 0 || r <= l) return null
            val name = line.substring(l + 1, r)
            // NUM is anchored at the start, so an id is found only when the line begins with '#',
            // e.g. "# 3 ..." gives 3.
            val id = NUM.find(line)?.groupValues?.get(1)?.toIntOrNull()
            val parts = line.substring(r + 1).split(' ', '\t').filter { it.isNotBlank() }
            // Also checks the whole line, so "BOT" inside the quoted name marks the entry as a bot
            // too.
            val bot = parts.contains("BOT") || line.contains("BOT")
            val ip = parts.firstOrNull { IP_PORT.matches(it) }?.substringBefore(':')
            val idx = parts.indexOfFirst { TIME.matches(it) }
            val since = if (idx >= 0) parts[idx] else null
            val ping = if (!bot && idx >= 0) parts.getOrNull(idx + 1)?.toIntOrNull() else null
            val loss = if (!bot && idx >= 0) parts.getOrNull(idx + 2)?.toIntOrNull() else null
            return FwWho(id, name, ip, since, ping, loss, bot)
        }

        // L <date> - HH:MM:SS: "Name<pid><sid><team>" connected, address "ip:port" | disconnected
        fun parseConn(line: String): FwConn? {
            val m = CONN.find(line) ?: return null
            // An alternative that did not match leaves its group empty, so an empty address
            // becomes null and a non-empty disc marks a disconnect.
            val (t, name, sid, bip, disc) = m.destructured
            return FwConn(t, name, sid, bip.takeIf { it.isNotBlank() }, disc.isNotBlank())
        }
    }
}
