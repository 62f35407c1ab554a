/*
 * Plays the timed splash as a pure function of elapsed time. IntroScreen runs one linear
 * Animatable from 0 to Intro.LENGTH, so its value equals milliseconds since the start. IntroFrame,
 * Logo and muzzle turn that value into opacities, offsets and drawn shapes. Each effect maps its
 * own time window to 0..1 with span and shapes it with outCubic or outBack. Intro.alpha fades the
 * whole frame at the end, and both the finished animation and a tap set Intro.shown and call
 * onDone.
 */
package uz.cstop.panel.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import uz.cstop.panel.R

/**
 * Единый источник тайминга интро «облако» старта.
 */
object Intro {
    /** Сколько живёт интро, мс. */
    const val LENGTH = 2150f

    /** С какого момента, мс, облако начинает растворяться. */
    private const val FADE_FROM = 1900f

    /** Было ли интро уже показано за время жизни процесса. */
    var shown: Boolean = false

    /** Альфа «облака» в момент [t] мс: держится, затем гаснет целиком. */
    fun alpha(t: Float): Float = 1f - span(t, FADE_FROM, LENGTH)
}

/*
 *  Intro — заставка.
 *  Сценарий (2150 мс):
 *   0–600    проявляется синее свечение за логотипом
 *   0–450    буквы логотипа появляются с пружинящим увеличением
 *   250–720  солдат въезжает слева
 *   880–1140 выстрел: дульная вспышка и отдача
 *   900–1480 гильзы разлетаются от ствола и по дуге падают
 *   1080–1600 световой блик скользит по логотипу
 *  Тап в любой момент сразу убирает заставку.
 */

// Положение дульного среза в долях размера логотипа.
private const val MUZZLE_X = 0.768f
private const val MUZZLE_Y = 0.16f
// Момент выстрела, мс.
private const val SHOT = 880f

/**
 * Linear progress of t through [a, b], clamped to 0..1: span(750f, 600f, 1000f) = 0.375, any t
 * before a gives 0 and any t after b gives 1.
 */
internal fun span(t: Float, a: Float, b: Float) = ((t - a) / (b - a)).coerceIn(0f, 1f)
/**
 * Ease-out cubic that starts fast and finishes slowly: outCubic(0.5) = 1 - 0.125 = 0.875.
 */
private fun outCubic(x: Float) = 1f - (1f - x) * (1f - x) * (1f - x)
/**
 * Ease-out with overshoot: it is 0 at x = 0 and 1 at x = 1 but rises above 1 in between (x = 0.8
 * gives about 1.043), so the letters grow slightly past full size before settling.
 */
private fun outBack(x: Float): Float { val c = 1.6f; val y = x - 1f; return 1f + (c + 1f) * y * y * y + c * y * y }

@Composable
fun IntroScreen(onDone: () -> Unit) {
    // Remembered so the per-frame recompositions keep the same running clock.
    val time = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The duration in ms equals the target value and the easing is linear, so time.value reads
        // directly as elapsed milliseconds against the timeline constants.
        time.animateTo(Intro.LENGTH, tween(Intro.LENGTH.toInt(), easing = LinearEasing))
        // Reached only after animateTo completes; if the effect is cancelled first, this line is
        // skipped.
        Intro.shown = true; onDone()
    }
    // A private interaction source together with indication = null gives a tap target with no
    // ripple.
    val interaction = remember { MutableInteractionSource() }

    // A tap anywhere ends the splash at once, through the same exit as the finished animation.
    Box(Modifier.fillMaxSize().clickable(interactionSource = interaction,
        indication = null) { Intro.shown = true; onDone() },
        contentAlignment = Alignment.TopStart) {
        // Reading time.value here recomposes the frame on every animation tick.
        IntroFrame(time.value)
    }
}

@Composable
fun IntroFrame(t: Float) {
    // The background glow fades in over the first 600 ms.
    val bgA = span(t, 0f, 600f)
    // The glow is a base of up to 0.32 plus a flare that jumps in during 880–920 ms and decays by
    // 1300 ms. At t = 920 it is 0.32 + (1 - 40/420)·0.35 ≈ 0.64, and from 1300 on it is back to
    // 0.32.
    val glow = (bgA * 0.32f + (1f - span(t, SHOT, 1300f)) * 0.35f *
        span(t, SHOT, 920f))

    // BoxWithConstraints supplies maxWidth for sizing the logo, and the layer alpha fades
    // everything, background included, during the last 250 ms.
    BoxWithConstraints(
        Modifier.fillMaxSize().graphicsLayer { alpha = Intro.alpha(t) }
            .background(P.bg),
        contentAlignment = Alignment.Center,
    ) {
        // The pattern fades in between 100 and 900 ms.
        SitePattern(Modifier.fillMaxSize().graphicsLayer { alpha = span(t, 100f, 900f) })

        // Синее свечение за логотипом.
        Canvas(Modifier.fillMaxSize()) {
            // The glow centre sits slightly above the vertical middle, at 46% of the height.
            val c = Offset(size.width / 2f, size.height * 0.46f)
            // A radial gradient from the glow colour to transparent over 0.75 of the shorter side,
            // drawn as a circle of the same radius so its edge is invisible.
            drawCircle(Brush.radialGradient(listOf(
                Color(0xFF1F6FD1).copy(alpha = glow), Color.Transparent), c,
                size.minDimension * 0.75f), size.minDimension * 0.75f, c)
        }

        // The logo takes 78% of the available width but no more than 380 dp; on a 360 dp wide
        // screen that is 280.8 dp.
        val logoWidth = min(maxWidth * 0.78f, 380.dp)
        // Shared progress (600–1000 ms) for the caption fade and the loading track background.
        val bodyTime = span(t, 600f, 1000f)
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(t, Modifier.width(logoWidth))
            Spacer(Modifier.height(28.dp))
            // The caption fades in while sliding up from 14 dp below its place.
            Text("GAMEHUB.EXAMPLE", Modifier.graphicsLayer {
                alpha = bodyTime
                translationY = (1f - outCubic(bodyTime)) * 14.dp.toPx()
            }, Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black,
                letterSpacing = 5.sp)
            Spacer(Modifier.height(18.dp))
            // Тонкая линия загрузки: заполняется по ходу заставки.
            val bar = outCubic(span(t, 300f, 1800f))
            // A 132 × 3 dp track whose faint background follows the caption fade.
            Box(
                Modifier.width(132.dp).height(3.dp).clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = bodyTime * 0.08f)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill width is the eased fraction of the track over 300–1800 ms: at t = 1050
                // span is 0.5 and the fill covers 87.5%.
                Box(Modifier.fillMaxWidth(bar).height(3.dp).background(
                    Brush.horizontalGradient(listOf(
                        P.acc.copy(alpha = 0.4f), P.acc))))
            }
        }
    }
}

@Composable
private fun Logo(t: Float, modifier: Modifier) {
    // The letters appear during 0–450 ms.
    val lettersT = span(t, 0f, 450f)
    val soldierT = span(t, 250f, 720f)
    // The soldier starts 32% of the logo width to the left and eases to 0 between 250 and 720 ms.
    val soldierX = (1f - outCubic(soldierT)) * 0.32f  // въезд слева
    // Тряска от выстрела: смещение по X в долях ширины.
    val flash = if (t < SHOT) 0f else span(t, SHOT, 930f) - span(t, 930f, 1110f)
    // The recoil shift peaks at 2.5% of the width at 930 ms and is back to 0 by 1110 ms.
    val recoil = flash * 0.025f
    // Progress of the highlight sweep, 1080–1600 ms.
    val shine = span(t, 1080f, 1600f)

    // The fixed aspect ratio keeps the fractional muzzle position aligned with the images at any
    // width.
    Box(modifier.aspectRatio(1.6100628f),
        contentAlignment = Alignment.TopStart) {
        // Буквы и солдат рисуются в отдельном offscreen-слое —
        // блик через SrcAtop ложится только на сам логотип.
        Box(Modifier.fillMaxSize().graphicsLayer {
            // Offscreen compositing makes SrcAtop blend only against this layer's own pixels, so
            // the highlight appears over the letters and soldier and not over the background
            // behind them.
            compositingStrategy = CompositingStrategy.Offscreen
        }.drawWithContent {
            drawContent()
            // Skips the sweep before it starts and after it ends, so no stray band remains.
            if (shine in 0.001f..0.999f) {
                // The band centre moves from 0.4 of the width left of the logo to 1.4 widths, so
                // it enters and leaves fully outside.
                val cx = -size.width * 0.4f + size.width * 1.8f * shine
                // A diagonal transparent–white–transparent gradient spanning ±0.14 of the width
                // around the centre.
                drawRect(Brush.linearGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = 0.75f),
                        Color.Transparent),
                    Offset(cx - size.width * 0.14f, 0f),
                    Offset(cx + size.width * 0.14f, size.height * 0.5f)),
                    blendMode = BlendMode.SrcAtop)
            }
        }) {
            Image(painterResource(R.drawable.intro_letters), null,
                Modifier.fillMaxSize().graphicsLayer {
                    alpha = lettersT
                    // The scale starts at 0.82 and, through outBack, briefly exceeds 1 before
                    // settling at 1.
                    val k = 0.82f + 0.18f * outBack(lettersT)
                    scaleX = k; scaleY = k
                })
            // Drawn after the letters, so the soldier lies on top of them.
            Image(painterResource(R.drawable.intro_soldier), null,
                Modifier.fillMaxSize().graphicsLayer {
                    // A negative translation moves the soldier left by the entry offset plus the
                    // recoil.
                    alpha = soldierT
                    // Лёгкая тряска от отдачи + въезд.
                    translationX = -size.width * (soldierX + recoil)
                })
        }

        // Дульная вспышка и гильзы поверх логотипа.
        Canvas(Modifier.fillMaxSize()) {
            // Converts the muzzle position from fractions of the logo size to pixels, and passes
            // the width so the effect scales with the logo.
            muzzle(t, Offset(size.width * MUZZLE_X, size.height * MUZZLE_Y),
                size.width)
        }
    }
}

/**
 * Draws the flash and the casings around the muzzle point at, sizing everything from w.
 */
private fun DrawScope.muzzle(t: Float, at: Offset, w: Float) {
    // Nothing is drawn outside 880–1480 ms, the window that covers both the flash and the casings.
    if (t < SHOT || t > 1480f) return
    // The flash rises during 880–950 ms and fades out by 1140 ms.
    val flash = span(t, SHOT, 950f) * (1f - span(t, 950f, 1140f))
    if (flash > 0f) {
        // The radius grows with intensity, from 0.072·w to 0.12·w.
        val r = 0.12f * w * (0.4f * flash + 0.6f)
        // The fireball centre is shifted right by 0.35·r, ahead of the muzzle.
        drawCircle(Brush.radialGradient(
            listOf(Color.White.copy(alpha = flash),
                Color(0xFFFFD27A).copy(alpha = 0.8f * flash),
                Color(0xFFFF8A3D).copy(alpha = 0f)),
            at.copy(x = at.x + r * 0.35f), r), r,
            at.copy(x = at.x + r * 0.35f))
        // Огненный язык вдоль ствола.
        drawLine(Brush.horizontalGradient(
            listOf(Color.White.copy(alpha = flash),
                Color(0xFFFFB347).copy(alpha = flash * 0.9f), Color.Transparent),
            at.x, at.x + r * 2.4f),
            at, Offset(at.x + r * 2.4f, at.y), strokeWidth = 0.022f * w * flash,
            cap = StrokeCap.Round)
        // Вертикальный штрих вспышки.
        drawLine(Color(0xFFFFD27A).copy(alpha = 0.8f * flash),
            Offset(at.x + r * 0.5f, at.y - r * 0.9f),
            Offset(at.x + r * 0.5f, at.y + r * 0.9f), w * 0.006f,
            cap = StrokeCap.Round)
    }
    // Гильзы разлетаются веером от ствола и дугой падают вниз.
    val sT = span(t, 900f, 1480f)
    // Nine casings, skipped at the window edges, where they would sit on the muzzle or be fully
    // transparent.
    if (sT in 0.001f..0.999f) repeat(9) { i ->
        val n = (i * 7 % 4) * 0.05f + 0.08f
        // Reach differs per casing: i*7 % 4 cycles through 0, 3, 2, 1, giving 0.08–0.23 of w,
        // eased outward over the window.
        val dist = n * w * outCubic(sT)
        // Fan angles step by 13.5° from −55° to 53°; with y pointing down, negative angles go up
        // and to the right.
        val ang = ((i * 13.5f - 55f) * kotlin.math.PI.toFloat() / 180f).toDouble()
        val x = at.x + kotlin.math.cos(ang).toFloat() * dist
        // A quadratic drop of up to 0.05·w is added to y to make the falling arc.
        val arc = 0.05f * w * sT * sT  // падение
        val y = at.y + kotlin.math.sin(ang).toFloat() * dist + arc
        val p0 = Offset(x, y)
        // The tail point lies 0.02·w back toward the muzzle along the flight direction, so each
        // casing is drawn as a short streak.
        val p1 = Offset(x - kotlin.math.cos(ang).toFloat() * w * 0.02f,
            y - kotlin.math.sin(ang).toFloat() * w * 0.02f)
        // Casings fade as 1 − sT², slowly at first and quickly near the end.
        drawLine(Color(0xFFFFD08A).copy(alpha = 1f - sT * sT), p1, p0,
            w * 0.009f, cap = StrokeCap.Round)
    }
}
