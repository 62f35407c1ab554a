package uz.cstop.panel.ui

import androidx.compose.ui.graphics.Color

/** Палитра. */
object P {
    /**
     * Colours are ARGB; the first byte FF means fully opaque.
     */
    val Bg = Color(0xFF111417)
    val Card = Color(0xFF181C21)
    val Card2 = Color(0xFF1F242A)
    val Line = Color(0xFF2A3038)
    val Ink = Color(0xFFEEF1F4)
    val Muted = Color(0xFF8A929D)
    val Acc = Color(0xFF4A90F0)
    /**
     * Alpha 0x29 is 41 of 255, about 16%.
     */
    val AccSoft = Color(0x294A90F0)   // Acc с прозрачностью 16%
    val Ok = Color(0xFF3DDC84)
    val Warn = Color(0xFFF2994A)
    val Bad = Color(0xFFEF5350)
    val LogBg = Color(0xFF0A0C0E)     // фон консоли логов
}
