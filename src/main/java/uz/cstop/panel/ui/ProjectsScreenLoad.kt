package uz.cstop.panel.ui

/** Triggers a load on [vm]. */
internal fun loadProjectsScreen(vm: ProjectsVM) = vm.load()
