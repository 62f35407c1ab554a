package uz.cstop.panel.ui

/**
 * Any exception from load reaches the caller, since nothing is caught here.
 */
private suspend fun profileLoad(home: HomeVM) {
    home.load()
}
