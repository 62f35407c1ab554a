/*
 * Supplies the block icon used on the firewall screen.
 */
package uz.cstop.panel.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Unlike the other icons, this one carries a readable label, fwxBlockThis from LocalScr.
 */
internal val blockIconContent: @Composable () -> Unit = {
    val scr = LocalScr.current
    Icon(Icons.Default.Block, scr.fwxBlockThis, tint = P.bad)
}
