/*
 * Reports whether weak-or-strong biometrics can be used now, and shows a system biometric prompt
 * that runs a callback only on success. prompt finds the hosting FragmentActivity that
 * BiometricPrompt needs, then builds the prompt with texts from Strings.
 */
package uz.cstop.panel.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Biometric gate. 255 = BIOMETRIC_WEAK, which accepts weak or strong
 * biometrics; the negative button lets the user fall back to the PIN.
 */
object Bio {
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK

    fun available(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun prompt(ctx: Context, s: Strings, onOk: () -> Unit) {
        // With no FragmentActivity in the chain, nothing is shown and onOk never runs.
        val activity = ctx.findActivity() ?: return
        // The callback runs on the main thread, so onOk may touch UI.
        val executor = ContextCompat.getMainExecutor(activity)
        // Only success is overridden; errors, failures and the PIN button leave onOk uncalled.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onOk()
            }
        }
        val prompt = BiometricPrompt(activity, executor, callback)
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(s.bioTitle)
            .setSubtitle(s.bioSubtitle)
            .setNegativeButtonText(s.usePin)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        prompt.authenticate(info)
    }

    /**
     * Unwraps ContextWrapper layers until a FragmentActivity appears, or returns null.
     */
    private fun Context.findActivity(): FragmentActivity? {
        var c: Context? = this
        while (c is ContextWrapper) {
            if (c is FragmentActivity) return c
            c = c.baseContext
        }
        return null
    }
}
