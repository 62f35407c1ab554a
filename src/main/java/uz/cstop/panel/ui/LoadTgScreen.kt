package uz.cstop.panel.ui

/**
 * Delegates to vm.load and returns nothing, so any result is read through vm.
 */
private fun loadTgScreen(vm: TgVM) {
    vm.load()
}
