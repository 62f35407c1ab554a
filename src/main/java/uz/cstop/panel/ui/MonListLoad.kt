package uz.cstop.panel.ui

/**
 * Suspends until the list view model finishes loading.
 */
suspend fun monListLoad(vm: MonListVM) {
    vm.load().join()
}
