// Stand-in for the panel's API server (and the game-server nodes and update site behind it), which
// can't be had here: a real HTTP server on 127.0.0.1 answering from in-memory state.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StandIn {
    val server = MockWebServer()
    private var base: String? = null

    /** Starts the server once; returns its base URL, e.g. http://127.0.0.1:40123. */
    @Synchronized
    fun start(): String = base ?: run {
        server.dispatcher = Routes
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        "http://127.0.0.1:${server.port}".also { base = it }
    }

    object Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            MockResponse().setResponseCode(404)
                .setBody("""{"ok":false,"error":{"code":"not_found","message":"Not found"}}""")
    }
}
