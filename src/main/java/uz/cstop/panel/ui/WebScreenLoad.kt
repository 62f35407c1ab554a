package uz.cstop.panel.ui

/**
 * Suspends until the view model finishes loading; a failure propagates to the caller.
 */
suspend fun loadWebScreen(vm: WebListVM) { vm.load() }
