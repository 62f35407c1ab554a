/*
 * Saves the chosen language to the owner account first and then to the session, so a failed save
 * leaves the session unchanged and shows the error text in a snackbar.
 */
package uz.cstop.panel.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import uz.cstop.panel.App

internal suspend fun profileSaveLanguage(
    app: App,
    language: String,
    s: Strings,
    scope: CoroutineScope,
    snack: SnackbarHostState,
) {
    try {
        app.owner.saveLanguage(language); app.session.setProfileLanguage(language)
    } catch (e: Exception) { profileSay(scope, snack, e.errorText(s)) }
}
