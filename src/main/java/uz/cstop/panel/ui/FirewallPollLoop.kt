package uz.cstop.panel.ui

import kotlinx.coroutines.delay

/** Hər 5 saniyədən bir canlı məlumatları sorğulayır. */
internal suspend fun firewallPollLoop(vm: FwVM) {
    while (true) {
        vm.pollLive()
        // Gap counts from poll end, so each cycle exceeds 5 s.
        delay(5_000)
    }
}
