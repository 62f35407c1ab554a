/*
 * Collects the shared design tokens (text styles, corner shapes, spacing steps and sizes) and
 * builds Material 3 Typography and Shapes from them. typography and shapes come last because they
 * read the tokens above while the object initialises.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Единая дизайн-система: скругления, отступы, размеры, типографика.
 */
object Ds {

    // ---------- Типографика ----------
    val overline = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp, lineHeight = 14.sp)
    /**
     * caption is reused below as both bodySmall and labelMedium.
     */
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val body = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val bodyStrong = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
    val title = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val h2 = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    val h1 = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
    /** Самый крупный стиль. */
    val display = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)

    // ---------- Скругления ----------
    val rIcon = RoundedCornerShape(10.dp)
    val rControl = RoundedCornerShape(14.dp)
    val rCard = RoundedCornerShape(18.dp)
    val rSheet = RoundedCornerShape(24.dp)
    val rTag = RoundedCornerShape(6.dp)
    /**
     * The Int argument is a percentage, and 50% gives fully round ends at any height.
     */
    val rPill = RoundedCornerShape(50)

    // ---------- Отступы (кратны 4) ----------
    val s1 = 4.dp
    val s2 = 8.dp
    val s3 = 12.dp
    val s4 = 16.dp
    /**
     * The suffix is the multiple of 4 dp (s6 = 6 × 4 = 24 dp), and s5 is not defined.
     */
    val s6 = 24.dp

    // ---------- Размеры ----------
    /** Размер элемента управления. */
    val control = 48.dp
    /** Высота строки. */
    val row = 56.dp
    /** Квадрат под иконку. */
    val iconBox = 36.dp
    /** Размер иконки. */
    val icon = 20.dp

    /**
     * headlineMedium and headlineSmall share h1. bodyLarge is body raised to 16/22 sp at the same
     * weight. labelLarge sets no lineHeight.
     */
    val typography = Typography(
        displaySmall = display,
        headlineMedium = h1,
        headlineSmall = h1,
        titleLarge = h2,
        titleMedium = title,
        titleSmall = bodyStrong,
        bodyLarge = body.copy(fontSize = 16.sp, lineHeight = 22.sp),
        bodyMedium = body,
        bodySmall = caption,
        labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        labelMedium = caption,
        labelSmall = overline,
    )

    /**
     * extraSmall and small both use the 14 dp control radius, and large and extraLarge both use
     * the 24 dp sheet radius, so components in those size classes get identical corners.
     */
    val shapes = Shapes(
        extraSmall = rControl,
        small = rControl,
        medium = rCard,
        large = rSheet,
        extraLarge = rSheet,
    )
}
