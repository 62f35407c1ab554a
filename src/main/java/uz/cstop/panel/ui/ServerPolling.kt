package uz.cstop.panel.ui

import kotlinx.coroutines.delay

// Polls the live server state every 5 seconds until the coroutine is cancelled.
suspend fun serverRefresh(vm: ServerVM) {
    while (true) {
        vm.pollLive()
        // The delay follows each poll, so the period is five seconds plus poll time.
        delay(5_000L)
    }
}
