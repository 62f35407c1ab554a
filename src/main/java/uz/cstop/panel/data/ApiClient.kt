/*
 * Builds the app's JSON API client on OkHttp and Retrofit, adding headers and a GET retry to every
 * request. Callers pass a block that invokes ApiService. raw unwraps the {ok,data,error} envelope
 * or throws ApiException, call decodes the data with a serializer, and money repeats call on
 * network failures. SessionStore supplies language and token on each request and is signed out on
 * auth errors.
 */
package uz.cstop.panel.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import uz.cstop.panel.BuildConfig
import retrofit2.Response
import retrofit2.Retrofit

class ApiClient(private val session: SessionStore, userAgent: String) {

    /**
     * With coerceInputValues, a null or unknown enum value for a property with a default decodes
     * to that default; explicitNulls = false leaves null properties out of bodies encoded by
     * body(ser, value).
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        isLenient = true
    }

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val apiHost = BuildConfig.API_BASE.toHttpUrl().host

    // Headers + a GET retry on I/O failure (700ms * (n+1) between attempts).
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            val b = req.newBuilder().header("User-Agent", userAgent)
            // API-only headers; other hosts get just the User-Agent.
            if (req.url.host == apiHost) {
                b.header("Accept", "application/json")
                    .header("Accept-Language", session.language)
                // The token is read on each request, so signing in or out affects the next call;
                // with no token no Authorization header is sent.
                session.getToken()?.let { b.header("Authorization", "Bearer $it") }
            }
            chain.proceed(b.build())
        }
        .addInterceptor(GetRetry)
        .build()

    val api: ApiService = Retrofit.Builder()
        .baseUrl(BuildConfig.API_BASE)
        .client(http)
        .build()
        .create(ApiService::class.java)

    fun body(obj: JsonObject = JsonObject(emptyMap())): RequestBody =
        obj.toString().toRequestBody(jsonType)

    fun body(build: JsonObjectBuilder.() -> Unit): RequestBody = body(buildJsonObject(build))

    fun <T> body(ser: KSerializer<T>, value: T): RequestBody =
        json.encodeToString(ser, value).toRequestBody(jsonType)

    /** Unwrap `{ok,data,error}` envelope → data element, or throw ApiException. */
    suspend fun <T> call(ser: KSerializer<T>, block: suspend (ApiService) -> Response<ResponseBody>): T {
        // raw already throws on transport and envelope errors, so decoding only ever sees the data
        // of an ok response.
        val data = raw(block)
        return try {
            json.decodeFromJsonElement(ser, data)
        } catch (e: Exception) {
            // Treat empty arrays as null and retry.
            try {
                // Only empty arrays held as object values become null, at any depth, e.g.
                // {"items":[]} becomes {"items":null}; an empty array at the top or directly
                // inside another array stays.
                json.decodeFromJsonElement(ser, emptyArraysToNull(data))
            } catch (e2: Exception) {
                // A message containing "at path: $.user.id" yields "Unexpected response
                // ($.user.id)"; http is reported as 200 whatever the real status was.
                val field = Regex("""at (?:path|element):? *(\S+)""").find(e2.message ?: "")?.groupValues?.get(1)
                throw ApiException("parse", "Unexpected response" + (field?.let { " ($it)" } ?: ""), 200)
            }
        }
    }

    private fun emptyArraysToNull(e: kotlinx.serialization.json.JsonElement): kotlinx.serialization.json.JsonElement =
        when (e) {
            is JsonObject -> JsonObject(e.mapValues {
                val v = it.value
                if (v is kotlinx.serialization.json.JsonArray && v.isEmpty())
                    kotlinx.serialization.json.JsonNull else emptyArraysToNull(v)
            })
            is kotlinx.serialization.json.JsonArray ->
                kotlinx.serialization.json.JsonArray(e.map { emptyArraysToNull(it) })
            else -> e
        }

    /** Returns the raw `data` element (for endpoints whose shape varies). */
    suspend fun raw(block: suspend (ApiService) -> Response<ResponseBody>): kotlinx.serialization.json.JsonElement {
        val res = try {
            // Only IOException becomes a NETWORK ApiException, with an empty message; other
            // exceptions from the block pass through.
            block(api)
        } catch (e: IOException) {
            throw ApiException(ApiException.NETWORK, "")
        }
        // Error statuses deliver their envelope through errorBody, so both are tried; with
        // neither, the text cannot parse below.
        val text = res.body()?.string() ?: res.errorBody()?.string() ?: ""
        val obj = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            null
        }

        if (obj == null) {
            // Non-JSON body → record 5xx separately from a parse failure.
            throw ApiException(if (res.code() >= 500) "internal" else "parse", "HTTP ${res.code()}", res.code())
        }
        // contentOrNull matches both the JSON boolean true and the string "true"; an ok envelope
        // without data yields JsonNull.
        if ((obj["ok"] as? JsonPrimitive)?.contentOrNull == "true") {
            return obj["data"] ?: JsonNull
        }

        val err = obj["error"] as? JsonObject
        // A missing or non-object error falls back to code internal and an "HTTP <status>"
        // message.
        val code = err?.get("code")?.jsonPrimitive?.contentOrNull ?: "internal"
        val message = err?.get("message")?.jsonPrimitive?.contentOrNull ?: "HTTP ${res.code()}"
        // Only a 401 whose code is auth or token clears the session; other 401s just throw.
        if (res.code() == 401 && (code == "auth" || code == "token")) {
            session.signOut(true)
        }
        val details = err?.get("details") as? JsonObject
        throw ApiException(code, message, res.code(), details)
    }

    /**
     * Up to three attempts for money mutations, with a growing delay after each
     * failure. Only NETWORK is retried; every server-decided failure propagates unchanged.
     */
    suspend fun <T> money(ser: KSerializer<T>, block: suspend (ApiService) -> Response<ResponseBody>): T {
        var attempt = 0
        while (true) {
            try {
                return call(ser, block)
            } catch (e: ApiException) {
                if (e.code != ApiException.NETWORK) throw e
                // Trace: failures wait 1.5 s, then 3 s, then 4.5 s; after the third, attempt
                // reaches 3 and the exception is rethrown.
                kotlinx.coroutines.delay(1500L * (attempt + 1))
                if (++attempt >= 3) throw e
            }
        }
    }

    private object GetRetry : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val req = chain.request()
            if (req.method != "GET") return chain.proceed(req)
            var last: IOException? = null
            repeat(3) { i ->
                try { return chain.proceed(req) } catch (e: IOException) {
                    last = e
                    // Waits 700 ms after the first failure and 1400 ms after the second, blocking
                    // the calling thread; the third failure is rethrown with no wait.
                    if (i < 2) Thread.sleep(700L * (i + 1))
                }
            }
            throw last!!
        }
    }
}
