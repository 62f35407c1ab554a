/*
 * Bundles a chosen file's content Uri, name and size.
 */
package uz.cstop.panel.ui

import android.net.Uri

data class PendingUpload(val uri: Uri, val name: String, val size: Long)
