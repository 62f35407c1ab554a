package uz.cstop.panel.ui

/**
 * Suspends until the card view model finishes loading.
 */
suspend fun monCardLoad(vm: MonCardVM) {
    vm.load().join()
}
