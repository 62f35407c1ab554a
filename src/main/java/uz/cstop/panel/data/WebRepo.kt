/*
 * Wraps the ApiClient web-hosting endpoints into suspend methods, each decoding its response with
 * the serializer it passes. Reads and previews go through c.call. Renew, credit, resize and order
 * go through c.money and forward a caller-supplied key as the endpoint's last argument. Request
 * bodies are JSON objects built here and wrapped by c.body, or c.body() with no fields.
 */
package uz.cstop.panel.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Web-хостинг: список, карточка, продление/апгрейд/даунгрейд, заказ. */
class WebRepo(private val c: ApiClient) {

    suspend fun list(): WebList = c.call(WebList.serializer()) { it.web() }
    suspend fun site(id: Long): WebSite = c.call(WebSite.serializer()) { it.webSite(id) }

    /** Цена перехода на новый состав (только превью). */
    suspend fun resizeQuote(id: Long, p: WebPick): ResizeQuote = c.call(ResizeQuote.serializer()) {
        it.webResizeQuote(id, p.disk, p.dom, p.db, p.mail)
    }

    /** Продление на 1 мес. */
    suspend fun renew(id: Long, key: String): WebResult = c.money(WebResult.serializer()) {
        // The term is fixed at one month in the body, and the key is passed to webAct alongside
        // it.
        it.webAct(id, "renew", c.body(buildJsonObject { put("months", 1) }), key)
    }

    suspend fun credit(id: Long, key: String): WebResult = c.money(WebResult.serializer()) {
        // Sends an empty body, so only the action name distinguishes this request from renew.
        it.webAct(id, "credit", c.body(), key)
    }

    /** Апгрейд/даунгрейд состава. */
    suspend fun resize(id: Long, p: WebPick, key: String): WebResult = c.money(WebResult.serializer()) {
        // The body fields disk, dom, db and mail match the arguments resizeQuote sends, so a
        // previewed pick can be applied unchanged.
        it.webAct(id, "resize", c.body(buildJsonObject {
            put("disk", p.disk); put("dom", p.dom); put("db", p.db); put("mail", p.mail)
        }), key)
    }

    /** Операция над сайтом по её имени. */
    suspend fun op(id: Long, s: String): WebResult = c.call(WebResult.serializer()) { it.webOp(id, s, c.body()) }

    suspend fun delete(id: Long, confirm: String): WebResult = c.call(WebResult.serializer()) {
        // Uses the same webOp path as op but with the fixed name delete, sending the confirm text
        // as given.
        it.webOp(id, "delete", c.body(buildJsonObject { put("confirm", confirm) }))
    }

    suspend fun orderForm(): WebOrderForm = c.call(WebOrderForm.serializer()) { it.webOrderForm() }
    suspend fun quote(p: WebPick, months: Int): WebQuote = c.call(WebQuote.serializer()) {
        it.webQuote(p.disk, p.dom, p.db, p.mail, months)
    }
    suspend fun order(domain: String, p: WebPick, months: Int, idemKey: String): WebResult =
        c.money(WebResult.serializer()) {
            // Sends the same pick fields and months as quote, plus the domain, so a quoted
            // configuration can be ordered as is.
            it.webOrder(c.body(buildJsonObject {
                put("domain", domain); put("months", months)
                put("disk", p.disk); put("dom", p.dom); put("db", p.db); put("mail", p.mail)
            }), idemKey)
        }
}
