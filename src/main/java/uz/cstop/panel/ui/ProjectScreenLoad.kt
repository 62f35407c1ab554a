package uz.cstop.panel.ui

/** Triggers a load on [vm]. */
internal fun loadProjectScreen(vm: ProjectVM) = vm.load()
