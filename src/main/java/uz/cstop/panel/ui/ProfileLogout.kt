package uz.cstop.panel.ui

import uz.cstop.panel.App

/**
 * Exceptions from logout are not caught here and reach the caller.
 */
private suspend fun profileLogout(app: App) {
    app.auth.logout()
}
