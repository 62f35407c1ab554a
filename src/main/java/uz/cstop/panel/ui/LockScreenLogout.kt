package uz.cstop.panel.ui

import uz.cstop.panel.App

/**
 * Logs out the current session; launched from the lock screen.
 */
suspend fun logoutFromLockScreen() {
  // Suspends until the logout call returns, so it must be called from a coroutine.
  App.instance.auth.logout()
}
