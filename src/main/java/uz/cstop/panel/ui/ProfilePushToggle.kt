/*
 * Applies the push-notification switch: turning it off unregisters through auth, while turning it
 * on asks for notification permission where needed and registers with Push. Any exception is shown
 * as error text in a snackbar.
 */
package uz.cstop.panel.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import uz.cstop.panel.App
import uz.cstop.panel.push.Push

internal suspend fun profilePushToggle(
    enabled: Boolean,
    ctx: Context,
    askPerm: ManagedActivityResultLauncher<String, Boolean>,
    s: Strings,
    app: App,
    scope: CoroutineScope,
    snack: SnackbarHostState,
) {
    try {
        // Switching off returns right after unregistering, so it never prompts or registers.
        if (!enabled) { app.auth.pushUnregister(); return }
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Android 13 and later need this runtime permission to post notifications; launch does
            // not wait for the answer, so registration goes ahead either way.
            askPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only a result equal to false shows the not-configured message.
        if (Push.register(ctx) == false) profileSay(scope, snack, s.pushNotConfigured)
    } catch (e: Exception) { profileSay(scope, snack, e.errorText(s)) }
}
