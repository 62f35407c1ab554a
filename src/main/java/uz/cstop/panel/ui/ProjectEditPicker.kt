/*
 * Stages a picked image as either the project logo or the banner upload, chosen by the what key,
 * and reports failures through a snackbar instead of throwing.
 */
package uz.cstop.panel.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import uz.cstop.panel.data.ImageUpload

/** Downscale and encode a picked logo (square) or banner (wide) into a staged upload. */
internal suspend fun pickProjectImage(
    what: String, ctx: Context, uri: Uri, snack: SnackbarHostState, s: Strings,
    logo: MutableState<ImageUpload?>,
    removeLogo: MutableState<Boolean>,
    banner: MutableState<ImageUpload?>,
    removeBanner: MutableState<Boolean>,
) {
    try {
        // Any value other than "logo", including unexpected ones, is treated as the banner.
        if (what == "logo") {
            logo.value = prepareImage(ctx, uri, aspect = 1f, maxW = 512, maxBytes = 2_000_000)
            // Picking a new image cancels a pending removal of the same slot.
            removeLogo.value = false
        } else {
            banner.value = prepareImage(ctx, uri, aspect = 4f, maxW = 1600, maxBytes = 5_000_000)
            removeBanner.value = false
        }
    } catch (e: Exception) {
        snack.showSnackbar(errorText(e, s))
    }
}
