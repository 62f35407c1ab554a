/*
 * Provides one shared search icon lambda, with no content description and a P.muted tint.
 */
package uz.cstop.panel.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val searchIconContent: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null, tint = P.muted)
}
