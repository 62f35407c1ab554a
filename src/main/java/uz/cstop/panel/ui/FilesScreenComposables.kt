/*
 * Keeps two file-list slot lambdas as shared top-level values: an overflow-menu icon and a
 * placeholder row, both built once and passed to callers.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A fixed 20dp size keeps the icon the same whatever its slot offers; it has no description.
 */
internal val moreVertIconContent: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, null, Modifier.size(20.dp), tint = P.muted)
}

/**
 * Fills the row width at 96dp tall, with its shape taken from Ds.rControl.
 */
internal val skeletonRowContent: @Composable () -> Unit = {
    Sk(Modifier.fillMaxWidth().height(96.dp), Ds.rControl)
}
