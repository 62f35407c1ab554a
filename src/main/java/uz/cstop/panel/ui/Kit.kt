package uz.cstop.panel.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

// Shared widgets of the panel's screens, drawn with the Ds tokens and the P palette.

/** Owner-only things (owner sections, shop) are drawn in gold instead of the accent. */
val ownerTint = Color(0xFFE0B44C)
val ownerBg = Color(0x29E0B44C)

/** Screen header: back arrow when [onBack] is given, title, and trailing widgets on the right. */
@Composable
fun TopBar(title: String = "", onBack: (() -> Unit)? = null, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = Ds.row).padding(horizontal = Ds.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconButton(onClick = onBack) { BackIcon() } else Spacer(Modifier.width(Ds.s2))
        Text(title, Modifier.weight(1f), color = P.ink, style = Ds.h2, maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailing()
    }
}

@Composable
fun BackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, LocalStrings.current.back, tint = P.ink)
}

/** Large step title inside a screen. */
@Composable
fun ScreenTitle(text: String) {
    Text(text, Modifier.padding(top = Ds.s2), color = P.ink, style = Ds.h1)
}

/** Small caps label above a value. */
@Composable
fun Label(text: String) {
    Text(text.uppercase(), color = P.muted, style = Ds.overline)
}

/** Group title with an optional action link on the right. */
@Composable
fun SectionHeader(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(top = Ds.s3, bottom = Ds.s1), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = P.ink, style = Ds.title)
        if (action != null && onAction != null)
            Text(action, Modifier.clip(Ds.rTag).clickable(onClick = onAction).padding(Ds.s1), color = P.acc, style = Ds.bodyStrong)
    }
}

/** Small coloured badge; [filled] false draws only the outline. */
@Composable
fun Tag(text: String, color: Color = P.acc, filled: Boolean = true) {
    Text(
        text, color = color, style = Ds.caption.copy(fontSize = 11.sp), maxLines = 1,
        modifier = Modifier.clip(Ds.rTag)
            .then(if (filled) Modifier.background(color.copy(alpha = 0.14f)) else Modifier.border(1.dp, P.line, Ds.rTag))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** Card surface; clickable when [onClick] is given. */
@Composable
fun CsCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(Ds.rCard).background(P.card).border(1.dp, P.line, Ds.rCard)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(Ds.s4),
        verticalArrangement = Arrangement.spacedBy(Ds.s2),
        content = content,
    )
}

/** A card of [GroupRow]s. */
@Composable
fun Group(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(Ds.rCard).background(P.card).border(1.dp, P.line, Ds.rCard), content = content)
}

/**
 * One row of a [Group]: icon in a tinted square, title and subtitle, then the trailing widget, or a
 * chevron when the row opens something. Every row but the [first] draws the divider above itself.
 */
@Composable
fun GroupRow(
    icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    titleColor: Color = P.ink,
    tint: Color = P.acc,
    iconBg: Color = P.accSoft,
    first: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    if (!first) Box(Modifier.fillMaxWidth().padding(start = Ds.s4).height(1.dp).background(P.line))
    Row(
        Modifier.fillMaxWidth().heightIn(min = Ds.row)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = Ds.s4, vertical = Ds.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Box(Modifier.size(Ds.iconBox).clip(Ds.rIcon).background(iconBg), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(Ds.icon), tint = tint)
            }
            Spacer(Modifier.width(Ds.s3))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = titleColor, style = Ds.bodyStrong)
            if (subtitle != null) Text(subtitle, color = P.muted, style = Ds.caption)
        }
        trailing?.invoke()
        if (trailing == null && onClick != null) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = P.muted)
    }
}

/** Capsule button with optional icon; [loading] shows a spinner in place of the icon. */
@Composable
fun PillButton(
    text: String,
    icon: ImageVector? = null,
    background: Color = P.acc,
    foreground: Color = Color.White,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier.heightIn(min = Ds.control).clip(Ds.rPill)
            .background(if (enabled) background else background.copy(alpha = 0.4f))
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = Ds.s4),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = foreground, strokeWidth = 2.dp)
        else if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = foreground)
        if (loading || icon != null) Spacer(Modifier.width(Ds.s2))
        Text(text, color = foreground, style = Ds.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Button in one of the [BtnKind] styles. */
@Composable
fun Btn(
    text: String,
    kind: BtnKind = BtnKind.Primary,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    val (bg, fg) = when (kind) {
        BtnKind.Primary -> P.acc to Color.White
        BtnKind.Secondary -> P.card2 to P.ink
        BtnKind.Danger -> P.bad to Color.White
        BtnKind.Soft -> P.accSoft to P.acc
    }
    PillButton(text, icon, bg, fg, enabled, modifier, busy, onClick)
}

/** Yes/cancel question; confirming runs [onConfirm] and closes the dialog through [onDismiss]. */
@Composable
fun ConfirmDialog(text: String, confirmLabel: String, danger: Boolean = false, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text, color = P.ink, style = Ds.body) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) { Text(confirmLabel, color = if (danger) P.bad else P.acc) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LocalStrings.current.cancel, color = P.muted) } },
        containerColor = P.card,
    )
}

/** Bottom sheet with a title, its content and one confirm button labelled [confirmLabel]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sheet(
    title: String,
    confirmLabel: String,
    canConfirm: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = P.card) {
        Column(Modifier.fillMaxWidth().padding(horizontal = Ds.s4).padding(bottom = Ds.s6), verticalArrangement = Arrangement.spacedBy(Ds.s3)) {
            Text(title, color = P.ink, style = Ds.h2)
            content()
            PillButton(confirmLabel, enabled = canConfirm, modifier = Modifier.fillMaxWidth(), onClick = onConfirm)
        }
    }
}

/** Checkbox with its label; the whole row toggles. */
@Composable
fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clip(Ds.rControl).clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange, colors = CheckboxDefaults.colors(checkedColor = P.acc))
        Text(label, color = P.ink, style = Ds.body)
    }
}

/** Choice chips over (key, label) pairs, wrapped in a horizontally scrolling row. */
@Composable
fun ChipRow(items: List<Pair<String, String>>, selected: String?, modifier: Modifier = Modifier, onSelect: (String) -> Unit) {
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Ds.s2)) {
        items.forEach { (key, label) ->
            val on = key == selected
            Text(
                label, color = if (on) Color.White else P.ink, style = Ds.body, maxLines = 1,
                modifier = Modifier.clip(Ds.rPill).background(if (on) P.acc else P.card2)
                    .clickable { onSelect(key) }.padding(horizontal = Ds.s3, vertical = 6.dp),
            )
        }
    }
}

@Composable
fun Chips(items: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) = ChipRow(items, selected, onSelect = onSelect)

/** Segmented switch between [items]; [selected] is the index. */
@Composable
fun Segmented(items: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().clip(Ds.rControl).background(P.card2).padding(3.dp)) {
        items.forEachIndexed { i, label ->
            Text(
                label, color = if (i == selected) P.ink else P.muted, style = Ds.bodyStrong, textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).clip(Ds.rIcon).background(if (i == selected) P.card else Color.Transparent)
                    .clickable { onSelect(i) }.padding(vertical = 10.dp),
            )
        }
    }
}

/** The interface languages, each with its flag. */
@Composable
fun LangSwitch(lang: String, onChange: (String) -> Unit) {
    Row(Modifier.clip(Ds.rPill).background(P.card2).padding(3.dp)) {
        listOf("ru", "uz").forEach { l ->
            Row(
                Modifier.clip(Ds.rPill).background(if (l == lang) P.card else Color.Transparent)
                    .clickable { onChange(l) }.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Flag(l)
                Spacer(Modifier.width(6.dp))
                Text(l.uppercase(), color = if (l == lang) P.ink else P.muted, style = Ds.caption)
            }
        }
    }
}

/** Flag of a language or country code ("uz", "ru"), as its stripes. */
@Composable
fun Flag(code: String) {
    val stripes = when (code) {
        "uz" -> listOf(Color(0xFF1EB5E6), Color.White, Color(0xFF1EB53A))
        "ru" -> listOf(Color.White, Color(0xFF0039A6), Color(0xFFD52B1E))
        else -> listOf(P.card2)
    }
    Column(Modifier.size(20.dp, 14.dp).clip(RoundedCornerShape(3.dp))) {
        stripes.forEach { Box(Modifier.fillMaxWidth().weight(1f).background(it)) }
    }
}

/** Progress bar for a 0..1 fraction. */
@Composable
fun Meter(fraction: Float, color: Color = P.acc) {
    Box(Modifier.fillMaxWidth().height(6.dp).clip(Ds.rPill).background(P.card2)) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(6.dp).clip(Ds.rPill).background(color))
    }
}

/** Metric card: title, big value with its unit, and extra content (meter, sparkline) below. */
@Composable
fun StatTile(title: String, value: String, modifier: Modifier = Modifier, unit: String = "", valueColor: Color = P.ink, content: @Composable ColumnScope.() -> Unit = {}) {
    Column(
        modifier.clip(Ds.rCard).background(P.card).border(1.dp, P.line, Ds.rCard).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Label(title)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = valueColor, style = Ds.h1)
            if (unit.isNotEmpty()) Text(" $unit", color = P.muted, style = Ds.caption)
        }
        content()
    }
}

/** Row of equal [Tile]s. */
@Composable
fun TileRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Ds.s2), content = content)
}

/** Small metric tile: icon and title in [color], the value, and optional content below. */
@Composable
fun Tile(
    icon: ImageVector,
    title: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
    valueColor: Color = P.ink,
    smallValue: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Column(modifier.clip(Ds.rCard).background(P.card).border(1.dp, P.line, Ds.rCard).padding(Ds.s3), verticalArrangement = Arrangement.spacedBy(Ds.s1)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(16.dp), tint = color)
            Spacer(Modifier.width(6.dp))
            Text(title, color = P.muted, style = Ds.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(value, color = valueColor, style = if (smallValue) Ds.bodyStrong else Ds.h2, maxLines = 1, overflow = TextOverflow.Ellipsis)
        content()
    }
}

@Composable
fun TileFoot(text: String) {
    Text(text, color = P.muted, style = Ds.caption)
}

/** A metric's recent samples as a small line. */
@Composable
fun MetricSpark(points: List<Pair<Long, Double>>, color: Color) = Sparkline(points, color, height = 24.dp)

/** Square icon button, as in the top bar. */
@Composable
fun SquareIcon(icon: ImageVector, contentDescription: String, action: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(Ds.rControl).background(P.card2).clickable(onClick = action),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, Modifier.size(Ds.icon), tint = P.ink) }
}

/** Bar over the bottom of a screen with pending changes: reset and confirm. */
@Composable
fun ActionBar(
    label: String,
    sub: String,
    onReset: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String,
    busy: Boolean,
    confirmIcon: ImageVector? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(Ds.s3).clip(Ds.rCard).background(P.card2).padding(Ds.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).clip(Ds.rTag).clickable(enabled = !busy, onClick = onReset)) {
            Text(label, color = P.ink, style = Ds.bodyStrong)
            Text(sub, color = P.acc, style = Ds.caption)
        }
        PillButton(confirmLabel, confirmIcon, enabled = !busy, loading = busy, onClick = onConfirm)
    }
}

/**
 * A server section: top bar, then the section's data from [vm] under its hero (illustration and
 * hint); loading and error states until the first data arrives, pull to refresh when [pull], and a
 * snackbar with each action's outcome.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> SectionScreen(
    title: String,
    vm: SectionVM<T>,
    onBack: () -> Unit,
    pull: Boolean = true,
    @DrawableRes illustration: Int? = null,
    hint: String? = null,
    content: @Composable ColumnScope.(T) -> Unit,
) {
    val s = LocalStrings.current
    val data by vm.data.collectAsState()
    val error by vm.error.collectAsState()
    val result by vm.result.collectAsState()
    val snack = remember { SnackbarHostState() }
    LaunchedEffect(result) {
        result?.let { r -> (r.error?.errorText(s) ?: r.message)?.takeIf { it.isNotBlank() }?.let { snack.showSnackbar(it) } }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(title, onBack)
            val d = data
            when {
                d == null && error != null -> ErrorBox(error!!.errorText(s)) { vm.reload() }
                d == null -> Loading()
                else -> PullToRefreshBox(false, { if (pull) vm.reload() }, Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                        verticalArrangement = Arrangement.spacedBy(Ds.s3),
                    ) {
                        if (illustration != null) SectionHero(title, hint, illustration)
                        content(d)
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }
}

/* ---------- Skeleton pieces (see Skeleton.kt) ---------- */

/** Block of [fraction] of the width (or [width] when given) and [height] high. */
@Composable
fun SkBox(width: Dp? = null, height: Dp, radius: Dp = 6.dp, fraction: Float = 1f) {
    Sk(if (width != null) Modifier.size(width, height) else Modifier.fillMaxWidth(fraction).height(height), RoundedCornerShape(radius))
}

@Composable
fun SkRect(fraction: Float = 1f, height: Dp, radius: Dp = 6.dp) = SkBox(height = height, radius = radius, fraction = fraction)

/** Section title placeholder; [title] only tells the reader of the code which section it stands for. */
@Composable
fun SkSection(@Suppress("UNUSED_PARAMETER") title: String) = SkLine(0.35f, 14.dp)

/** Placeholder of the home screen's hero card. */
@Composable
fun SkHeroBox() = SkBox(height = 150.dp, radius = 24.dp)

/* ---------- Formatting and clipboard ---------- */

/** A number with thin-space thousands and at most two decimals: 12 345, 7.5. */
fun fmtNum(v: Number): String =
    DecimalFormat("#,##0.##", DecimalFormatSymbols().apply { groupingSeparator = ' '; decimalSeparator = '.' }).format(v.toDouble())

/** Megabytes as MB below 1 GB, else as GB with one decimal. */
fun fmtMem(mb: Int): String = if (mb < 1024) "$mb MB" else fmtNum(Math.round(mb / 102.4) / 10.0) + " GB"

/** Puts [text] on the clipboard under [label]; [toast] tells the user it was copied. */
fun copyText(ctx: Context, label: String, text: String, toast: Boolean) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
    if (toast) Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
}

fun Throwable.errorText(s: Strings): String = errorText(this, s)
