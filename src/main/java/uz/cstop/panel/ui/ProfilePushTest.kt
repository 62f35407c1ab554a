/*
 * Sends a test push through auth and shows the outcome in a snackbar: the sent message on success,
 * otherwise the exception's error text.
 */
package uz.cstop.panel.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import uz.cstop.panel.App

internal suspend fun profilePushTest(app: App, s: Strings, scope: CoroutineScope, snack: SnackbarHostState) {
    try { app.auth.pushTest(); profileSay(scope, snack, s.pushTestSent) }
    catch (e: Exception) { profileSay(scope, snack, e.errorText(s)) }
}
