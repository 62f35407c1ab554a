/*
 * Sends firewall operations either straight to a per-server HTTP endpoint, whose URL comes from a
 * cached console session, or as queued tasks that are polled until they finish. status, block and
 * unblock go through run, which tries the endpoint first and sets the shared fallback flag when it
 * reports NodeDown. After that, run goes straight to the task queue. kick only uses the endpoint,
 * and logOn only uses tasks.
 */
package uz.cstop.panel.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.io.use

/**
 * Firewall proxy. Prefers the per-server sidecar reached through a console
 * session; falls back to the admin task pipeline when the node is down.
 */
class FwClient(
    private val serverId: Long,
    private val c: ApiClient,
) {
    /**
     * Volatile so that a flip made in one coroutine is seen by the others; only run sets it, and
     * nothing shown resets it.
     */
    @Volatile
    var fallback: Boolean = false
        private set

    /**
     * Cached session, reused by url until it is within 5 seconds of expiry.
     */
    private var session: ConsoleSession? = null

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // --- public ops --------------------------------------------------------
    suspend fun status(): FwStatus = FwStatus.parse(run("status", ""))

    suspend fun block(ip: String) {
        run("block", ip)
    }

    suspend fun unblock(ip: String) {
        run("unblock", ip)
    }

    /** Kicks the entry with the given id; sidecar-only (no task fallback). */
    suspend fun kick(num: Int) {
        // kick has no task path, so once fallback is set it fails at once with node_down.
        if (fallback) throw ApiException("node_down", "", 0)
        val body = buildJsonObject { put("id", num.toString()) }.toString()
        node("kick", body)
    }

    /** Runs the log_on op (always through the task pipeline). */
    suspend fun logOn(): String = task("log_on", null)

    // --- core --------------------------------------------------------------
    private suspend fun run(op: String, ip: String): String {
        if (!fallback) {
            try {
                val body = buildJsonObject { put("ip", ip) }.toString()
                return node(op, body)
            } catch (_: NodeDown) {
                // The switch is sticky: every later run skips the endpoint.
                fallback = true
            }
        }
        // A blank ip (as from status) is sent with no ip field at all.
        return task(op, ip.ifBlank { null })
    }

    private suspend fun url(fresh: Boolean): String {
        val cur = session
        // expires is in seconds; with expires 100 and now 96, only 4 seconds remain, which is not
        // more than 5, so a new session is fetched.
        if (!fresh && cur != null && cur.expires - System.currentTimeMillis() / 1000 > 5) {
            return cur.url
        }
        val s = c.call(ConsoleSession.serializer()) { it.firewallSession(serverId, c.body()) }
        session = s
        return s.url
    }

    private suspend fun node(op: String, body: String): String = withContext(Dispatchers.IO) {
        var u = try {
            url(false)
        } catch (e: ApiException) {
            // A no_host error means there is no endpoint, so it is treated like a down node.
            if (e.code == "no_host") throw NodeDown() else throw e
        }
        // Two attempts: a 403 on the first fetches a fresh session URL and retries, while a 403 on
        // the second is read as an ordinary reply.
        for (attempt in 0 until 2) {
            val resp = try {
                c.http.newCall(
                    Request.Builder()
                        .url("$u/$op")
                        .post(body.toRequestBody(jsonType))
                        .build()
                ).execute()
            } catch (_: IOException) {
                // A transport failure marks the node as down.
                throw NodeDown()
            }
            resp.use { r ->
                if (r.code == 403 && attempt == 0) {
                    u = url(true)
                    // This leaves only the use block, so the response is closed before the retry.
                    return@use
                }
                val text = r.body?.string() ?: ""
                val parsed = try {
                    c.json.decodeFromString(NodeReply.serializer(), text)
                } catch (_: Exception) {
                    // A body that cannot be parsed also counts as a down node.
                    throw NodeDown()
                }
                if (!parsed.ok) {
                    // The node's error text becomes the code, or "node" if that text is blank.
                    throw ApiException(parsed.error.ifBlank { "node" }, parsed.error, r.code)
                }
                return@withContext parsed.out
            }
        }
        throw NodeDown()
    }

    /**
     * Queue the op as a task and poll 250 → 400 → 700ms → 1s, until 30s of
     * waiting have passed.
     */
    private suspend fun task(op: String, ip: String?): String {
        val created = c.raw { it.firewallTask(serverId, c.body(buildJsonObject {
            put("op", op)
            if (ip != null) put("ip", ip)
        })) }
        // task_id may be a number or a numeric string; if it is missing, a parse error is raised.
        val id = (created as? JsonObject)?.get("task_id")?.let { (it as? JsonPrimitive)?.content?.toLongOrNull() }
            ?: throw ApiException("parse", "", 200)
        var waited = 0L
        val cadence = listOf(250L, 250L, 400L, 400L, 400L, 700L) // then 1000
        var i = 0
        while (waited < 30_000) {
            // The first six pauses add up to 2400 ms, then 1000 ms each; the loop stops once 30400
            // ms have been spent waiting, after 34 polls.
            val pause = cadence.getOrElse(i) { 1000 }
            delay(pause)
            i++
            waited += pause
            val t = try {
                c.call(TaskInfo.serializer()) { it.task(serverId, id) }
            } catch (e: ApiException) {
                // Network errors skip this poll, but its pause still counts toward the limit.
                if (e.code == ApiException.NETWORK) continue else throw e
            }
            if (t.done || t.failed || t.status == "done" || t.status == "failed") {
                // Failure is checked first, so a task reported as both done and failed throws
                // task_failed.
                if (t.failed || t.status == "failed") throw ApiException("task_failed", t.result ?: "", 200)
                return t.result ?: ""
            }
        }
        throw ApiException("timeout", "", 0)
    }

    private class NodeDown : Exception()
}
