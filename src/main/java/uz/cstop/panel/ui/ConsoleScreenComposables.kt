/*
 * Wraps SkConsoleLines as one shared lazy-list item lambda.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val consoleLinesContent: @Composable LazyItemScope.() -> Unit = { SkConsoleLines() }
