package uz.cstop.panel.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Lokal clock, saniyədə bir yenilənir — server fetch-siz. */
internal suspend fun firewallClockLoop(now: MutableLongState) {
    while (true) {
        // Wall-clock millis; only updates local state, with no network call.
        now.longValue = System.currentTimeMillis()
        delay(1_000)
    }
}
