/*
 * Stages a picked news image as an upload, or records a readable error in err instead of throwing.
 */
package uz.cstop.panel.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import uz.cstop.panel.data.ImageUpload

/** Downscale and encode a picked news image. */
internal suspend fun pickNewsImage(
    ctx: Context, uri: Uri, s: Strings,
    imageState: MutableState<ImageUpload?>,
    removeImage: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    try {
        imageState.value = prepareImage(ctx, uri, null, 1600, 5_000_000)
        // A fresh image overrides any earlier request to remove the existing one.
        removeImage.value = false
    } catch (e: Exception) {
        err.value = errorText(e, s)
    }
}
