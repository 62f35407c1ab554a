package uz.cstop.panel.data

import android.util.Base64
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to a server's node file manager directly: the repo hands out a
 * session with the node URL, and every listing / upload / edit goes
 * straight to the node. All node operations go through [post].
 */
class FileNode(
    private val serverId: Long,
    private val repo: OwnerRepo,
    private val client: ApiClient,
) {
    private var session: ConsoleSession? = null
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Longer write/read timeouts than the shared client. */
    private val http: OkHttpClient = client.http.newBuilder()
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val canWrite: Boolean get() = session?.write == true

    /** Current node base URL; re-minted when missing, expiring within a minute, or [fresh]. */
    private suspend fun url(fresh: Boolean = false): String {
        val s = session
        // A session is reused only while it has more than 60 seconds left, so a long upload does
        // not start a request on a URL about to expire.
        if (!fresh && s != null && s.expires > System.currentTimeMillis() / 1000 + 60) return s.url
        val minted = repo.filesSession(serverId)
        session = minted
        return minted.url
    }

    /** One JSON operation on the node. */
    suspend fun op(op: String, path: String, name: String? = null, text: String? = null): NodeReply {
        val body = buildJsonObject {
            put("path", path)
            if (name != null) put("name", name)
            // The file text goes as Base64 on one line, with NO_WRAP so no line breaks enter the
            // JSON value.
            if (text != null) put("body", Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP))
        }.toString()
        return post { u -> Request.Builder().url("$u/$op").post(body.toRequestBody(jsonType)).build() }
    }

    fun list(reply: NodeReply): List<FileEntry> = FileEntry.parseList(reply.out)

    /**
     * Chunked upload: POST in 8 MiB pieces with the same id/name/path,
     * `last=1` on the final one, `force=1` when overwriting.
     */
    suspend fun upload(
        dir: String, name: String, total: Long,
        open: () -> java.io.InputStream,
        force: Boolean,
        progress: (Float) -> Unit,
    ) {
        // Uploads are capped at 512 MiB (536,870,912 bytes), i.e. 64 chunks of 8 MiB.
        if (total > 536_870_912L) throw ApiException("too_big", "", 0)
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext !in Upload.EXT) throw ApiException("ext", "", 0)
        // The 8 random bytes become a 16-character hex id that ties all chunks of one upload
        // together.
        val id = ByteArray(8).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        withContext(Dispatchers.IO) {
            open().use { input ->
                var offset = 0L
                val buf = ByteArray(8_388_608)
                while (true) {
                    var read = 0
                    // A single read may return fewer bytes than asked, so this fills the whole 8
                    // MiB buffer unless the stream ends first; only the final chunk can be short.
                    while (read < buf.size) {
                        val n = input.read(buf, read, buf.size - read)
                        if (n < 0) break
                        read += n
                    }
                    // Once the bytes sent reach total this is the last chunk, so an input that
                    // ends short of total never gets last=1 and stops on an empty read instead.
                    val last = offset + read >= total
                    post { u ->
                        val url = buildString {
                            append("$u/upload?path=").append(enc(dir))
                            append("&name=").append(enc(name))
                            append("&id=").append(id)
                            append("&offset=").append(offset)
                            append("&total=").append(total)
                            if (last) append("&last=1")
                            if (force) append("&force=1")
                        }
                        Request.Builder().url(url)
                            .post(buf.toRequestBody("application/octet-stream".toMediaType(), 0, read))
                            .build()
                    }
                    offset += read
                    // Progress divides by at least 1, so a zero total gives no division by zero,
                    // and it is capped at 1.
                    progress((offset.toFloat() / total.coerceAtLeast(1)).coerceAtMost(1f))
                    if (last || read <= 0) break
                }
            }
        }
    }

    /**
     * One node request: an HTTP 403 re-mints the session once and retries;
     * an unparsable or non-ok reply becomes a typed [ApiException], as do
     * network failures.
     */
    internal suspend fun post(build: (String) -> Request): NodeReply = withContext(Dispatchers.IO) {
        var u = url()
        repeat(2) { attempt ->
            val resp = try { http.newCall(build(u)).execute() }
                       catch (_: IOException) { throw ApiException(ApiException.NETWORK, "", 0) }
            resp.use { r ->
                if (r.code == 403 && attempt == 0) { u = url(fresh = true); return@repeat }
                val body = r.body?.string()
                val reply = try {
                    // A null or empty body fails to decode and is handled like any other
                    // unreadable reply.
                    client.json.decodeFromString(NodeReply.serializer(), body ?: "")
                } catch (_: Exception) {
                    null
                }
                if (reply == null) throw ApiException(
                    if (r.code >= 500) "internal" else "parse", "HTTP ${r.code}", r.code)
                if (!reply.ok) throw ApiException(reply.error.ifBlank { "node" }, reply.error, r.code)
                return@withContext reply
            }
        }
        // Only reached when both attempts got a 403, since every other outcome returns or throws
        // inside the loop.
        throw ApiException("denied", "", 403)
    }

    /**
     * URLEncoder writes spaces as "+", so they are swapped for "%20" to be read as spaces in the
     * query string.
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
