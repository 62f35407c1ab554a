/*
 * Signs the user out by suspending on the app's auth logout.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.App

internal suspend fun profileLogout(app: App) {
    app.auth.logout()
}
