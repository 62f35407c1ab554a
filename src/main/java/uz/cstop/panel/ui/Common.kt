/*
 * Shared UI helpers: builds the dark Material 3 theme from palette P and Ds, maps exceptions to
 * localized messages, formats epoch-second times in the Asia/Tashkent zone and money amounts, and
 * opens URLs. Both URL openers call App.instance.lock.allowExternal() before startActivity, and
 * openInApp falls back to openExternal when anything in its launch throws. Loading and ErrorBox
 * are the placeholders screens show while data loads or after it fails.
 */
package uz.cstop.panel.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * DateTimeFormatter is immutable and thread-safe, so these shared instances serve every call.
 */
private val TASHKENT = ZoneId.of("Asia/Tashkent")
private val DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
private val DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy")
private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss")

// Brand and status colors, read from P on each access.
val brand: Color get() = P.acc
val ok: Color get() = P.ok
val warn: Color get() = P.warn
val bad: Color get() = P.bad
val muted: Color get() = P.muted

@Composable
fun CsTheme(content: @Composable () -> Unit) {
    // Background and surface share P.bg, while the surface container levels step from bg to card
    // to card2.
    val scheme = darkColorScheme(
        primary = P.acc,
        onPrimary = Color.White,
        secondary = P.acc,
        background = P.bg,
        onBackground = P.ink,
        surface = P.bg,
        onSurface = P.ink,
        surfaceVariant = P.card2,
        onSurfaceVariant = P.muted,
        error = P.bad,
        outline = P.line,
        outlineVariant = P.line,
        surfaceContainerLowest = P.bg,
        surfaceContainerLow = P.card,
        surfaceContainer = P.card,
        surfaceContainerHigh = P.card2,
        surfaceContainerHighest = P.card2,
    )
    MaterialTheme(
        colorScheme = scheme,
        typography = Ds.typography,
        shapes = Ds.shapes,
        content = content,
    )
}

/** Map an exception to a user-facing message in the active language. */
fun errorText(e: Throwable, s: Strings): String = when {
    // The network check comes first, so network errors show networkError even when they carry a
    // message. Other ApiExceptions with blank messages, and all other throwables, fall through to
    // genericError.
    e is ApiException && e.code == ApiException.NETWORK -> s.networkError
    e is ApiException && e.message.isNotBlank() -> e.message
    else -> s.genericError
}

/** Format a unix second as dd.MM.yyyy HH:mm in Asia/Tashkent. */
fun fmtDateTime(ts: Long): String =
    DATE_TIME.format(Instant.ofEpochSecond(ts).atZone(TASHKENT))

fun fmtDate(ts: Long): String =
    DATE.format(Instant.ofEpochSecond(ts).atZone(TASHKENT))

/**
 * Shows the current wall-clock time in Tashkent with seconds, regardless of the device zone.
 */
fun fmtTimeNow(): String =
    TIME.format(Instant.now().atZone(TASHKENT))

/** Thousands-grouped amount with the currency appended (UZS shown as so‘m or сум by language). */
fun fmtMoney(sum: Double, currency: String, lang: String): String {
    val symbols = DecimalFormatSymbols().apply {
        groupingSeparator = ' '
        decimalSeparator = ','
    }
    // Example: 1234567.5 with UZS and lang "uz" gives "1 234 567,5 so‘m". Zero gives "0", and at
    // most two fraction digits are kept.
    val fmt = DecimalFormat("#,##0.##", symbols)
    // The currency match ignores case, and any language other than "uz" gets "сум". Other currency
    // codes are appended unchanged.
    val cur = if (currency.equals("UZS", true)) if (lang == "uz") "so‘m" else "сум"
    else currency
    return "${fmt.format(sum)} $cur"
}

/**
 * Open [url] as a Custom Tab with the panel's toolbar colour; falls back to
 * [openExternal] if launching fails.
 */
fun openInApp(ctx: Context, url: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A session extra (even a null one) marks the intent as a Custom Tab.
        intent.putExtras(Bundle().apply {
            putBinder("android.support.customtabs.extra.SESSION", null)
        })
        intent.putExtra(
            "android.support.customtabs.extra.TOOLBAR_COLOR",
            android.graphics.Color.parseColor("#0D1117")
        )
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2)
        // If startActivity then throws, openExternal calls allowExternal again, so it can run
        // twice for one URL.
        App.instance.lock.allowExternal()
        ctx.startActivity(intent)
    } catch (e: Exception) {
        // Any Exception triggers the fallback, and the fallback re-parses the URL without the
        // Custom Tab extras.
        openExternal(ctx, url)
    }
}

fun openExternal(ctx: Context, url: String) {
    try {
        App.instance.lock.allowExternal()
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. Failures are
        // swallowed, so a URL that cannot be opened produces nothing visible.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
    }
}

@Composable
fun Loading() {
    SkScreen()
}

@Composable
fun ErrorBox(text: String, onRetry: () -> Unit) {
    val s = LocalStrings.current
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Button(onClick = onRetry) { Text(s.retry) }
    }
}
