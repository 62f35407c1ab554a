package uz.cstop.panel.data

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.QueueDispatcher
import stubs.StandIn
import uz.cstop.panel.App

// Test helpers: the exact server answers a case needs, in place of StandIn's own routes.

fun ok(data: String): MockResponse = MockResponse().setBody("""{"ok":true,"data":$data}""")

fun err(status: Int, code: String): MockResponse = MockResponse().setResponseCode(status)
    .setBody("""{"ok":false,"error":{"code":"$code","message":"$code"}}""")

/**
 * Runs [block] while StandIn answers with [replies] in order (a 404 once they run out), then
 * restores its dispatcher. Requests left from earlier tests are dropped, and this app's pooled
 * connections closed: OkHttp re-sends by itself a request that fails on a reused connection, which
 * would hide the app's own retry rules.
 */
inline fun <T> App.answering(vararg replies: MockResponse, block: () -> T): T {
    while (StandIn.server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
    client.http.connectionPool.evictAll()
    val previous = StandIn.server.dispatcher
    StandIn.server.dispatcher = QueueDispatcher().apply { setFailFast(true); replies.forEach(::enqueueResponse) }
    try {
        return block()
    } finally {
        StandIn.server.dispatcher = previous
    }
}

inline fun fails(block: () -> Unit): ApiException {
    try { block() } catch (e: ApiException) { return e }
    throw AssertionError("no ApiException")
}
