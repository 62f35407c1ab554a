package uz.cstop.panel.ui

import kotlinx.coroutines.delay

/** Balansni yuklaydi; away belgisi bo'lsa, uni o'chirib, 4 soniyadan keyin yana yuklaydi. */
suspend fun balanceAutoLoad(vm: BalanceVM) {
    vm.load()
    if (vm.away) {
        vm.away = false
        // The flag is cleared before the wait, so a single away mark gives exactly one delayed
        // reload.
        delay(4000)
        vm.load()
    }
}
