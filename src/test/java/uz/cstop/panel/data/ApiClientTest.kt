/*
 * Tests how the API client handles responses. Each test queues canned responses on the StandIn
 * server through answering and calls repositories on App, while fails returns the ApiException a
 * failing call throws, with its code, message, http status and field errors. The tests cover how
 * envelope, HTML and plain-text error bodies become codes, which 401 codes sign out, empty arrays
 * read as null, and which calls are retried on a cut connection: a money purchase with its same
 * key, and GETs, but not a POST action.
 */
package uz.cstop.panel.data

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.PanelRunner
import stubs.StandIn
import uz.cstop.panel.App

@RunWith(PanelRunner::class)
class ApiClientTest {
    private val app by lazy { ApplicationProvider.getApplicationContext<App>() }
    /**
     * Cuts the connection once the request has been read, which the client sees as a network
     * failure.
     */
    private val cut get() = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)

    @Test
    fun envelopeGivesDataOrTheErrorItCarries() = runBlocking {
        app.answering(
            ok("""{"id":7,"login":"demo"}"""),
            MockResponse().setResponseCode(422).setBody(
                """{"ok":false,"error":{"code":"validation","message":"Check the form","details":{"fields":{"email":"taken"}}}}"""),
            MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"),
            MockResponse().setResponseCode(404).setBody("Not here"),
        ) {
            assertEquals(7L, app.auth.me().id)
            val e = fails { app.auth.me() }
            // A 422 envelope keeps its code and message with http 422, and its details.fields
            // become fields.
            assertEquals(listOf("validation", "Check the form", "422"), listOf(e.code, e.message, "${e.http}"))
            assertEquals(mapOf("email" to "taken"), e.fields)
            // A 502 HTML page becomes internal with http 502, while a 404 plain-text body becomes
            // parse.
            assertEquals("internal" to 502, fails { app.auth.me() }.let { it.code to it.http })
            assertEquals("parse", fails { app.auth.me() }.code)
        }
    }

    @Test
    fun a401SignsOutOnlyForAuthOrTokenCodes() = runBlocking {
        app.session.signIn("tok", "ru")
        // A 401 with forbidden keeps the session; auth and token sign out and set expired, which a
        // new signIn clears.
        app.answering(err(401, "forbidden"), err(401, "auth"), err(401, "token")) {
            assertEquals("forbidden", fails { app.auth.me() }.code)
            assertTrue(app.session.signedIn.value)
            for (code in listOf("auth", "token")) {
                assertEquals(code, fails { app.auth.me() }.code)
                assertFalse(app.session.signedIn.value)
                assertTrue(app.session.expired.value)
                app.session.signIn("tok", "ru")
                assertFalse(app.session.expired.value)
            }
        }
    }

    @Test
    fun emptyArraysRetryAsNull() = runBlocking {
        // ftp as [] reads as null while db decodes normally; ftp as a string fails with parse
        // naming the path $.ftp.
        app.answering(ok("""{"ftp":[],"db":{"name":"db1"}}"""), ok("""{"ftp":"none"}""")) {
            val access = app.sections.access(1)
            assertNull(access.ftp)
            assertEquals("db1", access.db?.name)
            val e = fails { app.sections.access(1) }
            assertEquals("parse" to "Unexpected response ($.ftp)", e.code to e.message)
        }
    }

    @Test
    fun moneyRetriesOnlyNetworkFailuresWithTheSameKey() = runBlocking {
        app.answering(cut, ok("""{"id":5,"product":"vip"}"""), err(402, "no_funds")) {
            // The first attempt is cut, and the retry with key-1 gets id 5; the 402 for key-2 is
            // not retried.
            assertEquals(5L, app.money.buy("vip", "key-1").id)
            assertEquals("no_funds", fails { app.money.buy("vip", "key-2") }.code)
            val keys = List(3) { StandIn.server.takeRequest().getHeader("Idempotency-Key") }
            assertEquals(listOf("key-1", "key-1", "key-2"), keys)
            // No fourth request arrives within 100 ms.
            assertNull(StandIn.server.takeRequest(100, TimeUnit.MILLISECONDS))
        }
    }

    @Test
    fun onlyGetIsRetriedByTheClient() = runBlocking {
        app.answering(cut, cut, ok("""{"id":3}""")) {
            // The POST fails with NETWORK after one cut and no retry; the GET then takes the
            // second cut and succeeds on its retry.
            assertEquals(ApiException.NETWORK, fails { app.servers.act(1, "start") }.code)
            assertEquals(3L, app.auth.me().id)
            val sent = List(3) { StandIn.server.takeRequest().let { "${it.method} ${it.path}" } }
            assertEquals(listOf("POST /app/v1/servers/1/actions/start", "GET /app/v1/me", "GET /app/v1/me"), sent)
        }
    }
}
