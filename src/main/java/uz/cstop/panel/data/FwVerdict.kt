package uz.cstop.panel.data

/** Diagnosis of a firewall status: which lagging player, if any, to point at. */
sealed interface FwVerdict {
    val nick: String
    /** The worst lagging player has high ping but little packet loss. */
    data class OnePing(override val nick: String) : FwVerdict
    /** The worst lagging player loses packets (loss of 3 or more). */
    data class OneLoss(override val nick: String) : FwVerdict
    /** At least 60% of three or more players lag at once. */
    data object Many : FwVerdict {
        override val nick: String = ""
    }
    /** A lagging player connects from an IP listed as suspicious. */
    data class Protection(override val nick: String) : FwVerdict

    companion object {
        fun of(st: FwStatus): FwVerdict? {
            val humans = st.humans
            // Missing loss or ping counts as 0, so a player with no readings never lags.
            val bad = humans.filter { (it.loss ?: 0) >= 3 || (it.ping ?: 0) > 120 }
            if (bad.isEmpty()) return null
            // Checked before Many, so a suspicious IP wins even when most players lag.
            bad.firstOrNull { it.ip != null && st.suspicious.contains(it.ip) }
                ?.let { return Protection(it.nick) }
            // Integer form of 60%: 3 of 5 gives 300 >= 300 and counts as Many.
            if (humans.size >= 3 && bad.size * 100 >= humans.size * 60) return Many
            // Loss is compared first and ping only breaks ties. bad is non-empty here, so maxWith
            // cannot throw.
            val w = bad.maxWith(compareBy({ it.loss ?: 0 }, { it.ping ?: 0 }))
            return if ((w.loss ?: 0) >= 3) OneLoss(w.nick) else OnePing(w.nick)
        }
    }
}
