/*
 * Wraps the monitoring-server calls of an ApiClient: each method picks a response serializer and
 * hands c.call a lambda that invokes one service method, building any JSON request body with
 * c.body. Only buy goes through c.money instead of c.call. The repo keeps no state of its own.
 */
package uz.cstop.panel.data

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Сервера мониторинга: список, карточка + «состояние» (проверка), всё операции. */
class MonRepo(private val c: ApiClient) {
    suspend fun form() = c.call(MonForm.serializer()) { it.monForm() }
    suspend fun list() = c.call(MonList.serializer()) { it.monServers() }
    suspend fun card(id: Long) = c.call(MonCard.serializer()) { it.monServer(id) }
    suspend fun probe(address: String) = c.call(Probe.serializer()) { it.monProbe(c.body { put("address", address) }) }

    /**
     * The extra tags are sent as a JSON array of strings, so an empty list still sends an empty
     * array.
     */
    suspend fun add(address: String, gameId: Long, primary: String, extra: List<String>, website: String) = c.call(MonResult.serializer()) {
        it.monAdd(c.body {
            put("address", address); put("game_id", gameId); put("primary_tag", primary); put("website", website)
            putJsonArray("extra_tags") { extra.forEach { add(JsonPrimitive(it)) } }
        })
    }

    /**
     * Unlike add, this sends no address or game_id, only the tags and website.
     */
    suspend fun edit(id: Long, primary: String, extra: List<String>, website: String) = c.call(MonResult.serializer()) {
        it.monEdit(id, c.body {
            put("primary_tag", primary); put("website", website)
            putJsonArray("extra_tags") { extra.forEach { add(JsonPrimitive(it)) } }
        })
    }

    /**
     * Sends c.body() with no fields, as claim and verify also do.
     */
    suspend fun delete(id: Long) = c.call(MonResult.serializer()) { it.monOp(id, "delete", c.body()) }

    suspend fun design(id: Long, color: String, socials: Map<String, String>) = c.call(MonResult.serializer()) {
        it.monOp(id, "design", c.body {
            put("vip_color", color)
            // Each map entry becomes one string field of the socials object, in the map's
            // iteration order.
            putJsonObject("socials") { socials.forEach { (k, v) -> put(k, v) } }
        })
    }

    suspend fun live(id: Long, act: String) = c.call(MonResult.serializer()) { it.monOp(id, "live", c.body { put("act", act) }) }

    suspend fun claim(id: Long) = c.call(Claim.serializer()) { it.monClaim(id, c.body()) }
    suspend fun verify(id: Long) = c.call(ClaimVerify.serializer()) { it.monVerify(id, c.body()) }

    suspend fun promo(id: Long) = c.call(MonPromo.serializer()) { it.monPromo(id) }
    suspend fun slots(id: Long, tier: String) = c.call(Slots.serializer()) { it.monSlots(id, tier) }
    /**
     * A null position is left out of the body rather than sent as JSON null, and key goes to
     * monBuy as its own argument, not inside the body.
     */
    suspend fun buy(id: Long, priceId: Long, position: Int?, key: String) = c.money(MonResult.serializer()) {
        it.monBuy(id, c.body { put("price_id", priceId); if (position != null) put("position", position) }, key)
    }
}
