/*
 * Wraps Telegram-related endpoints of the ApiClient in suspend functions that each return a
 * decoded result. Every method hands a serializer and a lambda to the client. The lambda receives
 * the endpoint object and calls one method on it, usually passing a JSON body built with c.body.
 * Purchases go through c.money instead of c.call.
 */
package uz.cstop.panel.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TgRepo(private val c: ApiClient) {

    suspend fun info(): TgInfo = c.call(TgInfo.serializer()) { it.tg() }

    suspend fun lang(l: String): TgResult =
        c.call(TgResult.serializer()) { it.tgLang(c.body(buildJsonObject { put("lang", l) })) }

    suspend fun unlink(): TgResult = c.call(TgResult.serializer()) { it.tgUnlink(c.body()) }

    /**
     * Sends every TgSettings field together with the chat id and language, so one request carries
     * the whole settings form.
     */
    suspend fun chat(id: Long, s: TgSettings, lang: String): TgResult = c.call(TgResult.serializer()) {
        it.tgChat(
            c.body(buildJsonObject {
                put("chat_id", id)
                put("photo", s.photo); put("show_map", s.showMap)
                put("show_votes", s.showVotes); put("show_link", s.showLink)
                put("buttons", s.buttons); put("show_chart", s.showChart)
                put("show_players", s.showPlayers)
                // Only the first 40 characters are sent: a 50-character brand text arrives as its
                // first 40, and shorter text is unchanged.
                put("brand_text", s.brandText.take(40))
                put("hide_brand", s.hideBrand)
                put("color", s.color)
                put("lang", lang)
            })
        )
    }

    suspend fun subscribe(
        chatId: Long,
        serverId: Long?,
        address: String?,
        s: TgSub,
    ): TgResult = c.call(TgResult.serializer()) {
        it.tgSubAdd(
            c.body(buildJsonObject {
                put("chat_id", chatId)
                // A server id takes priority and the address is then omitted. If both are null, an
                // empty address string is sent.
                if (serverId != null) put("server_id", serverId) else put("address", address ?: "")
                put("alerts_offline", s.alertsOffline)
                put("alerts_online", s.alertsOnline)
                put("alerts_live", s.alertsLive)
                put("digest_time", s.digestTime)
                put("autopost_min", s.autopostMin)
            })
        )
    }

    /**
     * The subscription is chosen by s.id on the call itself. The body repeats subscribe's alert
     * and timing fields, without the chat or target.
     */
    suspend fun saveSub(s: TgSub): TgResult = c.call(TgResult.serializer()) {
        it.tgSub(
            s.id,
            c.body(buildJsonObject {
                put("alerts_offline", s.alertsOffline)
                put("alerts_online", s.alertsOnline)
                put("alerts_live", s.alertsLive)
                put("digest_time", s.digestTime)
                put("autopost_min", s.autopostMin)
            })
        )
    }

    suspend fun deleteSub(id: Long): TgResult = c.call(TgResult.serializer()) {
        // Deletion uses the same tgSub endpoint as saveSub, with a body holding only the delete
        // flag.
        it.tgSub(id, c.body(buildJsonObject { put("delete", true) }))
    }

    suspend fun test(id: Long): TgResult = c.call(TgResult.serializer()) { it.tgSubTest(id, c.body()) }

    // Purchases go through the paid-request path of the client.
    suspend fun buy(feature: String, key: String): TgResult = c.money(TgResult.serializer()) {
        // The key is passed to tgBuy as its own argument, outside the JSON body, which carries
        // only the feature name.
        it.tgBuy(c.body(buildJsonObject { put("feature", feature) }), key)
    }

}
