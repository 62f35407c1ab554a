/*
 * Holds composable lambdas as top-level values, so every screen that passes one as slot content
 * shares a single instance.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The null content description leaves this icon unlabelled for screen readers.
 */
internal val addIconContent: @Composable () -> Unit = {
    Icon(Icons.Default.Add, null, tint = P.acc)
}

/**
 * The label is read from LocalStrings at composition, so it follows the current strings.
 */
internal val okTextContent: @Composable RowScope.() -> Unit = {
    Text(LocalStrings.current.ok)
}
