package uz.cstop.panel.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The owner flag defaults to false and image defaults to zero.
 */
internal data class MoreRow(
    val icon: ImageVector, val title: String, val route: String, val hint: String,
    val owner: Boolean = false,
    val image: Int = 0,
)
