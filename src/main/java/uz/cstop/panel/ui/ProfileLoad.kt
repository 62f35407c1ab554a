/*
 * Suspends until the home view model has finished its load.
 */
package uz.cstop.panel.ui

internal suspend fun profileLoad(home: HomeVM) {
    home.load()
}
