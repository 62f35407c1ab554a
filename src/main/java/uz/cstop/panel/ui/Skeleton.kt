/*
 * Draws placeholder blocks that stand in for content while it loads. Skeleton runs one infinite
 * animation and hands its current alpha down through LocalPulse. Every Sk block reads that alpha,
 * so all blocks inside one Skeleton pulse in step. A block outside any Skeleton gets the default
 * of 1f and stays fully opaque. The other composables build lines, cards, grouped lists, tile
 * rows, and chart and server layouts out of Sk blocks, and SkScreen wraps a heading line and a
 * grouped list in Skeleton.
 */
package uz.cstop.panel.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

// Skeleton — matn o'rniga ko'rsatiladigan yarim-shaffof shimmer bloklar.
// `Skeleton {}` pulsatsiyani (alpha 0.45→1, 700ms, takroriy) uzatadigan provider beradi.

private val LocalPulse = staticCompositionLocalOf { 1f }

@Composable
fun Skeleton(content: @Composable () -> Unit) {
    val t = rememberInfiniteTransition(label = "sk")
    // With RepeatMode.Reverse each 700 ms tween runs 0.45 up to 1 and then back down, so one full
    // pulse takes 1400 ms.
    val a by t.animateFloat(
        0.45f, 1f,
        infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "a"
    )
    // Reading the delegated `a` here means this scope recomposes on every animation frame, and
    // each frame pushes the new alpha down to all blocks in `content`.
    CompositionLocalProvider(LocalPulse provides a, content = content)
}

/** Bitta shimmer blok. `modifier` bilan o'lcham/rang berilsa bo'ladi. */
@Composable
fun Sk(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(6.dp)) {
    // The caller's modifier comes first, so its size and padding apply before alpha. The alpha
    // layer then wraps the background, so only the block's fill fades.
    Box(modifier.alpha(LocalPulse.current).background(P.card2, shape))
}

/** Qator o'rnida matn blok (`SkLine`). `widthFraction` — qator kengligi ulushi. */
@Composable
fun SkLine(widthFraction: Float = 1f, height: androidx.compose.ui.unit.Dp = 12.dp) {
    // The fraction is taken from the parent's available width. For example, 0.4f in a 300dp column
    // gives a 120dp line.
    Sk(Modifier.fillMaxWidth(widthFraction).height(height))
}

/** `SkCard` — karta shakli, ichiga kontent sifatida qator yig'ish uchun. */
@Composable
fun SkCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The background and border share this shape so the border follows the rounded corners.
    // Padding comes after the border, so the 14dp inset sits inside it.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier
            .fillMaxWidth()
            .background(P.card, shape)
            .border(1.dp, P.line, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

/**
 * `SkGroup` — guruhlangan ro'yxat shimmeri. Har qatorda ixtiyoriy
 * icon kvadrati + [SkLine] qatorlari. `count` — qatorlar soni, `subLine` — har qatorda 2-qator.
 */
@Composable
fun SkGroup(
    count: Int = 5,
    icon: Boolean = true,
    subLine: Boolean = true
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(P.card, shape)
            .border(1.dp, P.line, shape)
    ) {
        // A divider is drawn only before rows after the first, so 5 rows get 4 dividers. A count
        // of 0 or less draws no rows and leaves only the empty card.
        repeat(count) { i ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(P.line))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (icon) {
                    Sk(Modifier.size(32.dp), RoundedCornerShape(10.dp))
                    Spacer(Modifier.width(12.dp))
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Indexing with i % 4 cycles the widths so neighbouring rows differ. For
                    // example, i = 5 gets 0.7f here and 0.5f for its sub-line.
                    val w = listOf(0.55f, 0.7f, 0.45f, 0.62f)[i % 4]
                    SkLine(w, 13.dp)
                    if (subLine) SkLine(listOf(0.35f, 0.5f, 0.42f, 0.3f)[i % 4], 10.dp)
                }
            }
        }
    }
}

/**
 * Teng kenglikdagi kartochkalar shimmeri: `count` ta karta, har biri `weight(1f)`.
 */
@Composable
fun SkTiles(count: Int = 3) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        repeat(count) {
            SkCard(Modifier.weight(1f)) {
                SkLine(0.5f, 16.dp)
                SkLine(0.8f, 14.dp)
                SkLine(0.7f, 10.dp)
            }
        }
    }
}

/**
 * Grafik kartasi shimmeri: sarlavha, metrika va grafik joyi.
 */
@Composable
fun SkChart(height: androidx.compose.ui.unit.Dp = 140.dp) {
    SkCard {
        Row(verticalAlignment = Alignment.Top) {
            // The Row measures the unweighted metric line first, at 25% of the row width. The
            // weighted Box then gets the rest, and the title fills 40% of that leftover.
            Box(Modifier.weight(1f)) { SkLine(0.4f, 10.dp) }   // sarlavha
            SkLine(0.25f, 10.dp)                               // metrika chetda
        }
        Sk(Modifier.fillMaxWidth().height(height), RoundedCornerShape(10.dp))
    }
}

/**
 * Server-boshqaruv kartasi shimmeri.
 */
@Composable
fun SkServerCard() {
    SkCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unweighted children in a Row are measured in order against the width still left. In
            // a 300dp row the first line is 90dp, then the spacer takes 8dp, and the second line
            // is 45% of the remaining 202dp, about 91dp.
            SkLine(0.3f, 18.dp); Spacer(Modifier.width(8.dp))
            SkLine(0.45f, 14.dp)
            // This weighted Box takes whatever width is left, which pushes the 60×24dp pill to the
            // right end.
            Box(Modifier.weight(1f))
            Sk(Modifier.size(60.dp, 24.dp), RoundedCornerShape(6.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            repeat(3) { Sk(Modifier.weight(1f).height(36.dp), RoundedCornerShape(10.dp)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            repeat(2) { SkLine(0.4f, 12.dp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Sk(Modifier.size(42.dp), RoundedCornerShape(10.dp))
            Sk(Modifier.size(42.dp), RoundedCornerShape(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SkLine(0.6f, 13.dp); SkLine(0.8f, 10.dp)
            }
            // The weighted column is measured last, so this line is 10% of the width left after
            // the two 42dp squares and the gaps.
            SkLine(0.1f, 13.dp)
        }
    }
}

/**
 * To'liq skeleton ekran: sarlavha (compact) + guruhlangan shimmer ro'yxat.
 */
@Composable
fun SkScreen(rows: Int = 6) {
    // Only SkScreen wraps itself in Skeleton. The other layouts pulse only when a caller places
    // them inside one.
    Skeleton {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SkLine(0.4f, 20.dp)
            // `rows` becomes SkGroup's count, and the icon square and sub-line keep their default
            // of true.
            SkGroup(rows)
        }
    }
}
