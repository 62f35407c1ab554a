/*
 * Shows remote images in Compose from a shared in-memory LRU cache, and prepares picked images for
 * upload. NetImage reads the cache first. On a miss, a LaunchedEffect calls fetch on the IO
 * dispatcher, stores the bitmap in the cache and sets state so recomposition draws it. A 403 is
 * reported through onExpired, and other failures show the fallback content. prepareImage decodes a
 * content URI, center-crops, downscales and recompresses it to JPEG, and MapPreview passes the URL
 * from mapImageUrl to NetImage.
 */
package uz.cstop.panel.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request
import uz.cstop.panel.data.ImageUpload

/**
 * One lazily built client serves every fetch, with a 15 s connect and a 20 s read timeout.
 */
private val imgHttp by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
}

/**
 * The budget is 16 MiB, counted at 4 bytes per pixel, so a 1000×500 image uses 2,000,000 of
 * 16,777,216 bytes.
 */
private val imgCache = object : LruCache<String, ImageBitmap>((16 * 1024 * 1024)) {
    override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
}

/**
 * The blocking call runs on IO. A 403 becomes Expired so the caller can tell it apart, and a
 * missing body or undecodable bytes become IOException.
 */
private suspend fun fetch(url: String): ImageBitmap = withContext(Dispatchers.IO) {
    imgHttp.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (resp.code == 403) throw Expired()
        val bytes = resp.body?.bytes() ?: throw IOException()
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException()
        bmp.asImageBitmap()
    }
}

/** Cached image with skeleton while loading and [content] on error or blank url; surfaces 403 via [onExpired]. */
@Composable
fun NetImage(
    url: String,
    modifier: Modifier,
    scale: ContentScale = ContentScale.Crop,
    onExpired: () -> Unit = {},
    content: @Composable () -> Unit = { Box(modifier.background(P.card2)) },
) {
    if (url.isBlank()) { content(); return }
    // Both states are keyed on url, so a new url resets the image and the failure flag.
    val img = remember(url) { mutableStateOf(imgCache.get(url)) }
    val failed = remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        // The initial value came from the cache, so a hit needs no network.
        if (img.value != null) return@LaunchedEffect
        // Expired is caught before Exception, so failed stays false and the skeleton remains after
        // onExpired runs.
        try {
            val bmp = fetch(url)
            imgCache.put(url, bmp)
            img.value = bmp
        } catch (_: Expired) { onExpired() }
        catch (_: Exception) { failed.value = true }
    }
    val bmp = img.value
    when {
        bmp != null -> Image(bitmap = bmp, contentDescription = null, contentScale = scale, modifier = modifier)
        failed.value -> content()
        else -> Skeleton { Sk(modifier) }
    }
}

/**
 * Decode a picked [uri], crop to [aspect] (center; null keeps free ratio), downscale to
 * [maxW] and return JPEG bytes, lowering quality until they fit [maxBytes].
 */
suspend fun prepareImage(
    ctx: Context, uri: Uri, aspect: Float?, maxW: Int, maxBytes: Int,
): ImageUpload = withContext(Dispatchers.IO) {
    // This first pass reads only the dimensions, without allocating pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    var sample = 1
    // For width 4000 and maxW 1000, sample goes 1, 2, 4 and stops because 4000/8 is below 1000, so
    // the decoded width stays at least maxW.
    while (opts.outWidth / (sample * 2) >= maxW) sample *= 2
    val src = ctx.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IOException("decode")
    var bmp: Bitmap = src
    if (aspect != null) {
        // Crops centered, for example 1200×600 with aspect 1 gives nw 600 at x offset 300.
        val w = bmp.width; val h = bmp.height; val cur = w.toFloat() / h
        bmp = if (cur > aspect) {
            val nw = (h * aspect).toInt(); Bitmap.createBitmap(bmp, (w - nw) / 2, 0, nw, h)
        } else {
            val nh = (w / aspect).toInt(); Bitmap.createBitmap(bmp, 0, (h - nh) / 2, w, nh)
        }
    }
    // Keeps the ratio, so 1600×800 with maxW 800 becomes 800×400.
    if (bmp.width > maxW) bmp = Bitmap.createScaledBitmap(bmp, maxW, (bmp.height.toFloat() * maxW / bmp.width).toInt(), true)
    var q = 90
    var out: ByteArray
    // Tries quality 90, 80, and so on down to 40. The last output is returned even if it still
    // exceeds maxBytes.
    do {
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, q, baos)
        out = baos.toByteArray()
        q -= 10
    } while (out.size > maxBytes && q >= 40)
    ImageUpload(out, "image/jpeg", "image.jpg")
}

fun mapImageUrl(game: String, map: String): String {
    // NetImage shows its fallback for an empty url.
    if (map.isBlank()) return ""
    // Any other game name uses the cs16 folder.
    val folder = when (game.lowercase()) { "cs2" -> "cs2"; "csgo" -> "csgo"; "css" -> "css"; else -> "cs16" }
    // URLEncoder turns spaces into "+", which is replaced for a path, so "de dust" becomes
    // "de%20dust".
    val enc = java.net.URLEncoder.encode(map, "UTF-8").replace("+", "%20")
    return "${uz.cstop.panel.BuildConfig.MAP_BASE}$folder/$enc.jpg"
}

/** Map thumbnail with a [SitePattern] fallback. */
@Composable
fun MapPreview(game: String, map: String, modifier: Modifier) {
    NetImage(
        mapImageUrl(game, map), modifier,
        content = {
            Box(modifier.background(P.card2), contentAlignment = Alignment.TopStart) {
                SitePattern(Modifier.matchParentSize())
            }
        },
    )
}
