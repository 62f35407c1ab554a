/*
 * Draws time-series line charts on a Compose Canvas. TimeChart is the full chart, with axis
 * labels, dashed gridlines, an optional dashed limit line and a touch tooltip; Sparkline is a bare
 * thumbnail. Both compute a gap threshold with gapLimit once per data set, then pass
 * coordinate-mapping lambdas to drawSeries. drawSeries splits the points at large gaps and draws
 * each run as a line with an optional gradient fill, or as a dot if the run has one point.
 * Timestamps are epoch seconds. fmtKbs formats rate values and fits the shape of TimeChart's fmt
 * parameter.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Used for the tooltip header when the chart spans two days or less, while DDHH adds the day and
 * month for longer spans; both formatters use the Asia/Tashkent zone, not the device zone.
 */
private val HHMM = java.time.format.DateTimeFormatter.ofPattern("HH:mm")
    .withZone(java.time.ZoneId.of("Asia/Tashkent"))
private val DDHH = java.time.format.DateTimeFormatter.ofPattern("dd.MM HH:mm")
    .withZone(java.time.ZoneId.of("Asia/Tashkent"))

/** Uzilish chegarasi: qadamlar medianasining 2,5 baravari (kamida 60 s) — undan kattaroq bo'shliq uzilish sanaladi */
private fun gapLimit(series: List<ChartSeries>): Long {
    // Timestamps from all series are merged and de-duplicated, so the median step reflects the
    // combined sampling grid.
    val ts = series.flatMap { s -> s.points.map { it.first } }.distinct().sorted()
    // With fewer than three distinct timestamps nothing is split, because no difference can exceed
    // Long.MAX_VALUE.
    if (ts.size < 3) return Long.MAX_VALUE
    val steps = ts.zipWithNext { a, b -> b - a }.filter { it > 0 }.sorted()
    val med = steps.getOrNull(steps.size / 2) ?: 300L
    // For example, steps of 60, 60 and 600 give an upper median of 60 and a limit of 150 s; a
    // median of 20 would give 50, raised to the 60 s floor.
    return maxOf(med * 5 / 2, 60L)
}

/** Vaqtni grafikning ekrandagi X koordinatasiga o'tkazadi */
private fun chartX(left: Float, from: Long, to: Long, width: Float, t: Long): Float =
    left + (t - from).toFloat() / (to - from) * width

/** Qiymatni grafikning ekrandagi Y koordinatasiga o'tkazadi */
private fun chartY(bottom: Float, top: Double, topY: Float, v: Double): Float =
    bottom - (v / top).toFloat() * (bottom - topY)

/**
 * Vaqt o'qi bo'yicha seriyalar grafigi. [fmt] — o'q yorliqlari va maslahat oynasi uchun qiymat formatlovchisi,
 * [yMax] berilsa shu qiymatda uzuq ogohlantirish chizig'i chiziladi.
 * Bosish yoki gorizontal surish eng yaqin nuqtalarni va ularning qiymatlarini ko'rsatadi.
 * [minTop] — Y o'qi yuqori chegarasining eng kichik qiymati.
 */
@Composable
fun TimeChart(
    series: List<ChartSeries>,
    fmt: (Double) -> String,
    empty: String,
    modifier: Modifier = Modifier,
    height: Dp = 150.dp,
    yMax: Double? = null,
    minTop: Double = 1.0,
    fromOverride: Long? = null,
    toOverride: Long? = null,
) {
    val pts = series.flatMap { it.points }
    // The placeholder text shows unless at least two points exist across all series together, even
    // if they come from different series.
    if (pts.size < 2) {
        Box(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
            Text(empty, fontSize = 14.sp, color = P.muted)
        }
        return
    }
    val from = fromOverride ?: pts.minOf { it.first }
    // The 60 s minimum span keeps chartX from dividing by zero when every point shares one
    // timestamp.
    val to = (toOverride ?: pts.maxOf { it.first }).coerceAtLeast(from + 60)  // oraliq kamida 60 s
    // Adds 15% headroom above the larger of the data maximum and yMax, so the limit line stays
    // inside the plot; for example, a data maximum of 80 and a yMax of 100 give 115. minTop keeps
    // top positive when all values are zero, so chartY never divides by zero.
    val top = (max(pts.maxOf { it.second }, yMax ?: 0.0) * 1.15).coerceAtLeast(minTop)
    val gap = remember(series) { gapLimit(series) }
    val textMeasurer = rememberTextMeasurer()
    // Null means no tooltip; no handler resets it, so the tooltip stays at the last touched
    // position after release.
    var touchX by remember { mutableStateOf<Float?>(null) }  // bosish va surish bir xil holatni boshqaradi
    // 172 800 s is two days; longer spans switch the tooltip header to the date-and-time format.
    val wide = to - from > 172_800

    Canvas(
        modifier.fillMaxWidth().height(height)
            .pointerInput(series) {
                // onPress sets the position as soon as the finger lands, and tryAwaitRelease
                // suspends until it lifts; keying on series restarts both detectors when the data
                // changes.
                detectTapGestures(
                    onPress = { touchX = it.x; tryAwaitRelease() },
                )
            }
            .pointerInput(series) {
                detectHorizontalDragGestures(
                    onDragStart = { touchX = it.x },
                    onHorizontalDrag = { c, _ -> touchX = c.position.x },
                )
            },
    ) {
        val w = size.width
        // The plot band runs from 6 dp below the top edge to 4 dp above the bottom edge.
        val bottom = size.height - 4.dp.toPx()
        val topY = 6.dp.toPx()
        val axisStyle = TextStyle(color = P.muted, fontSize = 11.sp)
        val labels = (1..3).map { fmt(top / 3 * it) }
        // The left margin is the widest of the three tick labels (top/3, 2·top/3, top) plus 8 dp,
        // so the labels never overlap the plot.
        val left = labels.maxOf { textMeasurer.measure(it, axisStyle).size.width } + 8.dp.toPx()
        val chartW = w - left

        val grid = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
        repeat(3) { i ->
            val v = top / 3 * (i + 1)
            val y = chartY(bottom, top, topY, v)
            drawLine(P.line, Offset(left, y), Offset(w, y), 1f, pathEffect = grid)
            // Labels start at x = 0 and are shifted up by 7 sp so they sit roughly centred on
            // their gridline.
            drawText(textMeasurer, fmt(v), Offset(0f, y - 7.sp.toPx()), axisStyle)
        }
        drawLine(P.line, Offset(left, bottom), Offset(w, bottom), 1f)

        if (yMax != null) {
            val y = chartY(bottom, top, topY, yMax)
            drawLine(P.warn.copy(alpha = 0.8f), Offset(left, y), Offset(w, y), 1.5f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f))
        }

        // Every series uses the same gap limit, which was computed from all series together.
        for (s in series) drawSeries(s, gap, { chartX(left, from, to, chartW, it) }, { chartY(bottom, top, topY, it) }, bottom)

        touchX?.let { tx ->
            val t = from + ((tx - left) / chartW * (to - from)).toLong().coerceIn(0, to - from)
            // Takes the point nearest in time from each series; series with no points are dropped,
            // so at may hold fewer entries than series.
            val at = series.mapNotNull { s ->
                s.points.minByOrNull { kotlin.math.abs(it.first - t) }?.let { s to it }
            }
            if (at.isNotEmpty()) {
                // The crosshair follows the first matched series; markers for the other series may
                // sit at different times.
                val px = chartX(left, from, to, chartW, at[0].second.first)
                drawLine(P.muted, Offset(px, topY), Offset(px, bottom), 1f, pathEffect = grid)
                at.forEach { (s, p) ->
                    drawCircle(s.color, 4.dp.toPx(), Offset(chartX(left, from, to, chartW, p.first), chartY(bottom, top, topY, p.second)))
                    drawCircle(P.bg, 2.dp.toPx(), Offset(chartX(left, from, to, chartW, p.first), chartY(bottom, top, topY, p.second)))
                }
                val head = (if (wide) DDHH else HHMM).format(java.time.Instant.ofEpochSecond(at[0].second.first))
                // The tooltip has one line per series below the time header, and the label prefix
                // is omitted when the label is empty.
                val body = (listOf(head) + at.map { (s, p) ->
                    "${if (s.label.isNotEmpty()) "${s.label}: " else ""}${fmt(p.second)}"
                }).joinToString("\n")
                val measured = textMeasurer.measure(body, TextStyle(color = P.ink, fontSize = 11.sp))
                val pw = measured.size.width + 16.dp.toPx()
                val ph = measured.size.height + 10.dp.toPx()
                // The tooltip is placed 8 dp right of the crosshair, and flips to the left side if
                // it would cross the canvas edge.
                val bx = if (px + 8.dp.toPx() + pw < w) px + 8.dp.toPx() else px - 8.dp.toPx() - pw
                drawRoundRect(P.card2, Offset(bx, topY), Size(pw, ph), CornerRadius(8.dp.toPx()))
                drawRoundRect(P.line, Offset(bx, topY), Size(pw, ph), CornerRadius(8.dp.toPx()), style = Stroke(1f))
                drawText(measured, topLeft = Offset(bx + 8.dp.toPx(), topY + 5.dp.toPx()))
            }
        }
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawSeries(
    s: ChartSeries,
    gap: Long,
    x: (Long) -> Float,
    y: (Double) -> Float,
    bottom: Float,
) {
    // Sorting makes runs and paths go left to right whatever order the caller supplies.
    val sorted = s.points.sortedBy { it.first }
    if (sorted.isEmpty()) return
    // Nuqtalarni [gap] dan katta bo'shliqlar bo'yicha alohida bo'laklarga ajratadi
    val runs = mutableListOf<MutableList<Pair<Long, Double>>>()
    var run = mutableListOf<Pair<Long, Double>>()
    for (p in sorted) {
        // A run breaks when the step from the previous point exceeds gap; with gap 150, times 0,
        // 60, 120 and 400 form the runs [0, 60, 120] and [400].
        if (run.isNotEmpty() && p.first - run.last().first > gap) { runs.add(run); run = mutableListOf() }
        run.add(p)
    }
    runs.add(run)

    for (r in runs) {
        // A lone point has no segment to stroke, so it becomes a dot whose radius equals the
        // stroke width.
        if (r.size == 1) {
            drawCircle(s.color, s.width.toPx(), Offset(x(r[0].first), y(r[0].second)))
            continue
        }
        val line = Path()
        r.forEachIndexed { i, p ->
            if (i == 0) line.moveTo(x(p.first), y(p.second)) else line.lineTo(x(p.first), y(p.second))
        }
        if (s.fill) {
            // The area closes the run down to the baseline at both ends.
            val area = Path().apply {
                addPath(line)
                lineTo(x(r.last().first), bottom)
                lineTo(x(r.first().first), bottom)
                close()
            }
            // The gradient starts at the run's highest value and fades to transparent at the
            // baseline.
            drawPath(area, brush = Brush.verticalGradient(
                colors = listOf(s.color.copy(alpha = s.fillAlpha), s.color.copy(alpha = 0f)),
                startY = y(r.maxOf { it.second }), endY = bottom,
            ))
        }
        // The line is drawn after the fill so it stays on top.
        drawPath(line, s.color, style = Stroke(s.width.toPx()))
    }
}

/** O'qlarsiz kichik miniatyura grafik */
@Composable
fun Sparkline(
    points: List<Pair<Long, Double>>,
    color: Color,
    modifier: Modifier = Modifier,
    height: Dp = 32.dp,
    yMax: Double? = null,
) {
    // An empty box of the same height keeps the layout stable when there is too little data.
    if (points.size < 2) { Box(modifier.fillMaxWidth().height(height)); return }
    val s = ChartSeries("", color, points, fill = true, fillAlpha = 0.3f, width = 1.5.dp)
    val gap = remember(points) { gapLimit(listOf(s)) }
    val from = points.minOf { it.first }
    // The one-second minimum span prevents division by zero when all timestamps are equal.
    val to = maxOf(points.maxOf { it.first }, from + 1)
    // A given yMax is used as-is with no headroom; only the data maximum gets the 15% margin, and
    // top never drops below 1.0.
    val top = (yMax ?: points.maxOf { it.second } * 1.15).coerceAtLeast(1.0)
    Canvas(modifier.fillMaxWidth().height(height)) {
        // The y ratio is clamped to 0–1, so values above top pin to 2 px below the top edge, and
        // the fill baseline is the canvas bottom h.
        val h = size.height
        drawSeries(s, gap,
            { t -> (t - from).toFloat() / (to - from) * size.width },
            { v -> h - (v / top).toFloat().coerceIn(0f, 1f) * (h - 2) },
            h)
    }
}

/** Kbit/s qiymatini formatlaydi: ≥1024 bo'lsa [mb] birligida, aks holda [kb] birligida */
fun fmtKbs(v: Double, kb: String, mb: String): String =
    if (v >= 1024) "%.1f %s".format(v / 1024, mb) else "%.${if (v < 10) 1 else 0}f %s".format(v, kb)
