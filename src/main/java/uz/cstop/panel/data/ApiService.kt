/*
 * Declares the Retrofit contract for the panel's HTTP API, where each suspend function is one
 * request whose path is relative to the base URL chosen where the interface is instantiated.
 * Callers serialize the request body themselves, call the function from a coroutine, then check
 * the status and parse the returned body. The functions share no state, and Retrofit generates the
 * implementation from the annotations alone. A null @Query or @Header argument is dropped from the
 * request, so nullable parameters are optional and non-nullable ones are always sent.
 */
package uz.cstop.panel.data

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * REST-API панели. Каждый метод возвращает Response<ResponseBody>; сырой JSON
 * разбирает вызывающий код. Мутации с Idempotency-Key принимают ключ от вызывающего.
 */
interface ApiService {
    // ── auth ──
    @POST("auth/login")
    suspend fun login(@Body body: RequestBody): Response<ResponseBody>

    /**
     * POST with a caller-built body, so whatever identifies the session being closed travels in
     * that body.
     */
    @POST("auth/logout")
    suspend fun logout(@Body body: RequestBody): Response<ResponseBody>

    // ── Серверы ──
    @GET("servers")
    suspend fun servers(): Response<ResponseBody>

    /**
     * A Long path value is inserted as its decimal text, e.g. server(42) requests servers/42.
     */
    @GET("servers/{id}")
    suspend fun server(@Path("id") id: Long): Response<ResponseBody>

    /**
     * Same id placeholder as server(); only the trailing segment differs.
     */
    @GET("servers/{id}/live")
    suspend fun live(@Path("id") id: Long): Response<ResponseBody>

    /**
     * A null before, q or cat is left out of the query string, so the first page is requested
     * without a cursor and no filter is sent as an empty one.
     */
    @GET("servers/{id}/events")
    suspend fun events(
        @Path("id") id: Long,
        @Query("before") before: Long?,
        @Query("q") q: String?,
        @Query("cat") cat: String?,
    ): Response<ResponseBody>

    /**
     * Read-only fetch for one server, keyed by the same path id.
     */
    @GET("servers/{id}/access")
    suspend fun access(@Path("id") id: Long): Response<ResponseBody>

    /**
     * act becomes one path segment, which Retrofit URL-encodes by default, so a value containing
     * "/" cannot add segments. With the default null idemKey the Idempotency-Key header is left
     * out entirely.
     */
    @POST("servers/{id}/actions/{act}")
    suspend fun action(
        @Path("id") id: Long, @Path("act") act: String,
        @Body body: RequestBody, @Header("Idempotency-Key") idemKey: String? = null,
    ): Response<ResponseBody>

    /**
     * Same URL prefix as action(), but GET, so this reads rather than runs.
     */
    @GET("servers/{id}/actions")
    suspend fun actions(@Path("id") id: Long): Response<ResponseBody>

    /**
     * Both ids are path segments, e.g. task(7, 15) requests servers/7/tasks/15.
     */
    @GET("servers/{id}/tasks/{task}")
    suspend fun task(@Path("id") id: Long, @Path("task") task: Long): Response<ResponseBody>

    /**
     * Unlike events(), q is non-nullable, so the q parameter is always present in the query
     * string.
     */
    @GET("servers/{id}/users")
    suspend fun users(@Path("id") id: Long, @Query("q") q: String): Response<ResponseBody>

    @GET("servers/{id}/billing")
    suspend fun billing(@Path("id") id: Long): Response<ResponseBody>

    @GET("servers/{id}/plugins")
    suspend fun plugins(@Path("id") id: Long): Response<ResponseBody>

    @GET("servers/{id}/config")
    suspend fun config(@Path("id") id: Long): Response<ResponseBody>

    @GET("servers/{id}/network")
    suspend fun network(@Path("id") id: Long): Response<ResponseBody>

    @GET("servers/{id}/hltv")
    suspend fun hltv(@Path("id") id: Long): Response<ResponseBody>

    @GET("servers/{id}/coowners")
    suspend fun coowners(@Path("id") id: Long): Response<ResponseBody>

    @GET("servers/{id}/schedules")
    suspend fun schedules(@Path("id") id: Long): Response<ResponseBody>

    // ── Консоль / файлы / файрвол ──
    @GET("servers/{id}/console/hints")
    suspend fun consoleHints(@Path("id") id: Long): Response<ResponseBody>

    /**
     * Files, firewall and console each pair a task endpoint with a /session endpoint; all are
     * POSTs whose meaning lives entirely in the caller's body.
     */
    @POST("servers/{id}/files")
    suspend fun filesTask(
        @Path("id") id: Long, @Body body: RequestBody,
    ): Response<ResponseBody>

    @POST("servers/{id}/files/session")
    suspend fun filesSession(
        @Path("id") id: Long, @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * Same task and session shape as the files endpoints, under the firewall segment.
     */
    @POST("servers/{id}/firewall")
    suspend fun firewallTask(
        @Path("id") id: Long, @Body body: RequestBody,
    ): Response<ResponseBody>

    @POST("servers/{id}/firewall/session")
    suspend fun firewallSession(
        @Path("id") id: Long, @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * Only a session endpoint exists for the console; its hints come from the GET above.
     */
    @POST("servers/{id}/console/session")
    suspend fun consoleSession(
        @Path("id") id: Long, @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * Stats, build and backups are plain per-server reads with no query parameters.
     */
    @GET("servers/{id}/stats")
    suspend fun stats(@Path("id") id: Long): Response<ResponseBody>

    @GET("servers/{id}/build")
    suspend fun build(@Path("id") id: Long): Response<ResponseBody>

    @GET("servers/{id}/backups")
    suspend fun backups(@Path("id") id: Long): Response<ResponseBody>

    // ── Мониторинг серверов ──
    @GET("mon/servers")
    suspend fun monServers(): Response<ResponseBody>

    @GET("mon/servers/{mid}")
    suspend fun monServer(@Path("mid") id: Long): Response<ResponseBody>

    @POST("mon/servers")
    suspend fun monAdd(@Body body: RequestBody): Response<ResponseBody>

    /**
     * POST to the same URL that monServer() reads with GET.
     */
    @POST("mon/servers/{mid}")
    suspend fun monEdit(@Path("mid") id: Long, @Body body: RequestBody): Response<ResponseBody>

    /**
     * op fills the last segment, so monOp(id, "claim", body) produces the same request as
     * monClaim(id, body).
     */
    @POST("mon/servers/{mid}/{op}")
    suspend fun monOp(
        @Path("mid") id: Long, @Path("op") op: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * Read-only promo data for one monitored server; no body or key.
     */
    @GET("mon/servers/{mid}/promo")
    suspend fun monPromo(@Path("mid") id: Long): Response<ResponseBody>

    /**
     * The key is non-nullable, so every purchase call carries an Idempotency-Key header.
     */
    @POST("mon/servers/{mid}/promo/buy")
    suspend fun monBuy(
        @Path("mid") id: Long, @Body body: RequestBody,
        @Header("Idempotency-Key") key: String,
    ): Response<ResponseBody>

    /**
     * tier is a free string path segment, encoded like any other path value.
     */
    @GET("mon/servers/{mid}/promo/{tier}/slots")
    suspend fun monSlots(
        @Path("mid") id: Long, @Path("tier") tier: String,
    ): Response<ResponseBody>

    /**
     * Not scoped to a monitored server id; everything needed is in the body.
     */
    @POST("mon/probe")
    suspend fun monProbe(@Body body: RequestBody): Response<ResponseBody>

    @POST("mon/servers/{mid}/claim")
    suspend fun monClaim(@Path("mid") id: Long, @Body body: RequestBody): Response<ResponseBody>

    /**
     * A second step under the same claim path; the path alone does not enforce calling monClaim()
     * first.
     */
    @POST("mon/servers/{mid}/claim/verify")
    suspend fun monVerify(@Path("mid") id: Long, @Body body: RequestBody): Response<ResponseBody>

    /**
     * Form data for monitoring, fetched without parameters.
     */
    @GET("mon/form")
    suspend fun monForm(): Response<ResponseBody>

    // ── Push ──
    @POST("push/register")
    suspend fun pushRegister(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Push register, unregister and test all carry their data only in the body.
     */
    @POST("push/unregister")
    suspend fun pushUnregister(@Body body: RequestBody): Response<ResponseBody>

    @POST("push/test")
    suspend fun pushTest(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Password change goes through a body-only POST under me.
     */
    @POST("me/password")
    suspend fun mePassword(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Uses the same URL template as webOp(); the only difference is the mandatory Idempotency-Key
     * header.
     */
    @POST("web/{wid}/{act}")
    suspend fun webAct(
        @Path("wid") id: Long, @Path("act") act: String, @Body body: RequestBody,
        @Header("Idempotency-Key") key: String,
    ): Response<ResponseBody>

    // ── Сайты ──
    @GET("web")
    suspend fun web(): Response<ResponseBody>

    /**
     * wid is a Long, so a literal segment like order is reached only through the dedicated
     * endpoints.
     */
    @GET("web/{wid}")
    suspend fun webSite(@Path("wid") id: Long): Response<ResponseBody>

    /**
     * No idempotency header here, unlike webAct() on the same template.
     */
    @POST("web/{wid}/{op}")
    suspend fun webOp(
        @Path("wid") id: Long, @Path("op") op: String, @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * GET and POST share the web/order path; the POST below submits the order.
     */
    @GET("web/order")
    suspend fun webOrderForm(): Response<ResponseBody>

    /**
     * Key is required, so this submit always carries the header.
     */
    @POST("web/order")
    suspend fun webOrder(@Body body: RequestBody, @Header("Idempotency-Key") key: String): Response<ResponseBody>

    /**
     * All five Int values are always sent in parameter order, e.g. webQuote(10, 1, 1, 0, 3)
     * requests web/quote?disk=10&dom=1&db=1&mail=0&months=3.
     */
    @GET("web/quote")
    suspend fun webQuote(
        @Query("disk") disk: Int, @Query("dom") dom: Int, @Query("db") db: Int,
        @Query("mail") mail: Int, @Query("months") months: Int,
    ): Response<ResponseBody>

    /**
     * Path is web-link with a hyphen, outside the web/ tree.
     */
    @POST("web-link")
    suspend fun webLink(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Takes the same resource counts as webQuote() but no months value.
     */
    @GET("web/{wid}/resize-quote")
    suspend fun webResizeQuote(
        @Path("wid") id: Long, @Query("disk") disk: Int,
        @Query("dom") dom: Int, @Query("db") db: Int, @Query("mail") mail: Int,
    ): Response<ResponseBody>

    /**
     * POST counterpart of the GET me profile read.
     */
    @POST("me")
    suspend fun saveMe(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Body-only POST; which device to keep is not expressed in the path.
     */
    @POST("devices/revoke-others")
    suspend fun revokeOthers(@Body body: RequestBody): Response<ResponseBody>

    // ── Покупка ──
    @GET("order/catalog")
    suspend fun orderCatalog(): Response<ResponseBody>

    /**
     * Every argument is mandatory, e.g. orderQuote(3, 20, 2, 10, 1) sends
     * game_id=3&slots=20&ram=2&disk=10&months=1.
     */
    @GET("order/quote")
    suspend fun orderQuote(
        @Query("game_id") gameId: Long, @Query("slots") slots: Int,
        @Query("ram") ram: Int, @Query("disk") disk: Int, @Query("months") months: Int,
    ): Response<ResponseBody>

    /**
     * Order placement needs a caller-supplied key, sent as a header.
     */
    @POST("order")
    suspend fun order(@Body body: RequestBody, @Header("Idempotency-Key") key: String): Response<ResponseBody>

    // ── Метрики ──
    @GET("servers/{id}/metrics")
    suspend fun metrics(@Path("id") id: Long, @Query("hours") hours: Int): Response<ResponseBody>

    // ── Telegram-бот ──
    @GET("telegram")
    suspend fun tg(): Response<ResponseBody>

    /**
     * Telegram mutations are body-only POSTs under telegram/.
     */
    @POST("telegram/unlink")
    suspend fun tgUnlink(@Body body: RequestBody): Response<ResponseBody>

    @POST("telegram/chat")
    suspend fun tgChat(@Body body: RequestBody): Response<ResponseBody>

    @POST("telegram/lang")
    suspend fun tgLang(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Creates a subscription; the {sid} variants below address an existing one.
     */
    @POST("telegram/subscriptions")
    suspend fun tgSubAdd(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Updates the subscription whose id is in the path, via POST rather than PUT.
     */
    @POST("telegram/subscriptions/{sid}")
    suspend fun tgSub(@Path("sid") id: Long, @Body body: RequestBody): Response<ResponseBody>

    /**
     * Per-subscription test send, keyed by the same sid.
     */
    @POST("telegram/subscriptions/{sid}/test")
    suspend fun tgSubTest(@Path("sid") id: Long, @Body body: RequestBody): Response<ResponseBody>

    /**
     * Required key, like every other purchase call.
     */
    @POST("telegram/buy")
    suspend fun tgBuy(@Body body: RequestBody, @Header("Idempotency-Key") key: String): Response<ResponseBody>

    // ── Магазин ──
    @GET("shop")
    suspend fun shop(): Response<ResponseBody>

    /**
     * slug is a string path segment, URL-encoded by Retrofit.
     */
    @POST("shop/{slug}/buy")
    suspend fun shopBuy(
        @Path("slug") slug: String, @Body body: RequestBody,
        @Header("Idempotency-Key") key: String,
    ): Response<ResponseBody>

    // ── Покупки ──
    @GET("purchases")
    suspend fun purchases(): Response<ResponseBody>

    // ── Ассистент ──
    @GET("servers/{id}/assistant")
    suspend fun assistant(@Path("id") id: Long, @Query("chat") chat: Long?): Response<ResponseBody>

    /**
     * task and after are non-nullable, so both always appear in the query string.
     */
    @GET("servers/{id}/assistant/status")
    suspend fun aiStatus(@Path("id") id: Long, @Query("task") task: Long, @Query("after") after: Int): Response<ResponseBody>

    /**
     * aiOp(id, "ask", body) targets the same URL but may also send an Idempotency-Key header.
     */
    @POST("servers/{id}/assistant/ask")
    suspend fun aiAsk(@Path("id") id: Long, @Body body: RequestBody): Response<ResponseBody>

    /**
     * The key defaults to null, in which case the header is omitted.
     */
    @POST("servers/{id}/assistant/{op}")
    suspend fun aiOp(@Path("id") id: Long, @Path("op") op: String, @Body body: RequestBody,
                      @Header("Idempotency-Key") key: String? = null): Response<ResponseBody>

    // ── Профиль ──
    @GET("me")
    suspend fun me(): Response<ResponseBody>

    // ── База знаний ──
    @GET("kb")
    suspend fun kb(): Response<ResponseBody>
    /**
     * Parameter slug binds to the {cat} placeholder by the annotation's name.
     */
    @GET("kb/{cat}")
    suspend fun kbCategory(@Path("cat") slug: String): Response<ResponseBody>
    /**
     * A null srv omits the parameter, so the article is requested without a server context.
     */
    @GET("kb/article/{slug}")
    suspend fun kbArticle(@Path("slug") slug: String, @Query("srv") srv: Long?): Response<ResponseBody>

    // ── Устройства ──
    @GET("devices")
    suspend fun devices(): Response<ResponseBody>
    /**
     * The only DELETE in the interface; the device id goes in the path.
     */
    @DELETE("devices/{id}")
    suspend fun deleteDevice(@Path("id") id: Long): Response<ResponseBody>

    // ── Баланс ──
    @GET("balance")
    suspend fun balance(@Query("page") page: Int, @Query("log_page") logPage: Int): Response<ResponseBody>

    /**
     * Invoice id goes in the path under balance/invoices.
     */
    @GET("balance/invoices/{iid}")
    suspend fun invoice(@Path("iid") id: Long): Response<ResponseBody>

    // ── Проекты / новости / отзывы ──
    @GET("projects")
    suspend fun projects(): Response<ResponseBody>

    /**
     * Project reads share the {pid} placeholder with the mutations below.
     */
    @GET("projects/{pid}")
    suspend fun project(@Path("pid") id: Long): Response<ResponseBody>

    @GET("projects/{pid}/news")
    suspend fun projectNews(@Path("pid") id: Long): Response<ResponseBody>

    @GET("projects/{pid}/reviews")
    suspend fun projectReviews(@Path("pid") id: Long): Response<ResponseBody>

    @POST("projects/{pid}/news")
    suspend fun newsCreate(@Path("pid") id: Long, @Body body: RequestBody): Response<ResponseBody>

    @POST("projects/{pid}/news/{nid}")
    suspend fun newsSave(
        @Path("pid") id: Long, @Path("nid") nid: Long, @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * Deletion is a POST to a /delete suffix, not an HTTP DELETE.
     */
    @POST("projects/{pid}/news/{nid}/delete")
    suspend fun newsDelete(
        @Path("pid") id: Long, @Path("nid") nid: Long, @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * Both the project and review ids are path segments.
     */
    @POST("projects/{pid}/reviews/{rid}/reply")
    suspend fun reviewReply(
        @Path("pid") id: Long, @Path("rid") rid: Long, @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * Literal projects/form, distinct from the numeric {pid} routes.
     */
    @GET("projects/form")
    suspend fun projectForm(): Response<ResponseBody>

    @POST("projects")
    suspend fun projectCreate(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Saving posts to the same URL that project() reads with GET.
     */
    @POST("projects/{pid}")
    suspend fun projectSave(@Path("pid") id: Long, @Body body: RequestBody): Response<ResponseBody>

    /**
     * Like newsDelete(), a POST to a /delete suffix with a caller-built body.
     */
    @POST("projects/{pid}/delete")
    suspend fun projectDelete(@Path("pid") id: Long, @Body body: RequestBody): Response<ResponseBody>
}
