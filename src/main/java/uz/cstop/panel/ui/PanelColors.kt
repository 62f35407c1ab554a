/*
 * Holds the panel's fixed ARGB colors in one shared object for Compose code.
 */
package uz.cstop.panel.ui

import androidx.compose.ui.graphics.Color

/** Палитра. */
object P {
    val bg = Color(0xFF111417)
    val card = Color(0xFF181C21)
    val card2 = Color(0xFF1F242A)
    val line = Color(0xFF2A3038)
    val ink = Color(0xFFEEF1F4)
    val muted = Color(0xFF8A929D)
    val acc = Color(0xFF4A90F0)
    /**
     * Alpha 0x29 is 41 of 255, about 16%, over the same RGB as acc.
     */
    val accSoft = Color(0x294A90F0)   // acc с прозрачностью 16%
    val ok = Color(0xFF3DDC84)
    val warn = Color(0xFFF2994A)
    val bad = Color(0xFFEF5350)
    val logBg = Color(0xFF0A0C0E)     // фон консоли логов
    val info = Color(0xFF4FC3F7)
    val warnSoft = Color(0xFFE8B04A)
    val warnNeon = Color(0xFFFFC940)
}
