/*
 * Exposes balance, invoice, purchase, shop, profile and password calls as suspend functions. Each
 * passes a lambda that calls the matching endpoint to an ApiClient helper. Reads decode through
 * kotlinx serializers, buying goes through money with an idempotency key, and the two profile
 * updates build JSON bodies and return nothing.
 */
package uz.cstop.panel.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MoneyRepo(private val c: ApiClient) {
    /**
     * Both page numbers default to 1, so callers may omit either.
     */
    suspend fun balance(page: Int = 1, logPage: Int = 1): BalanceInfo =
        c.call(BalanceInfo.serializer()) { it.balance(page, logPage) }

    suspend fun invoice(id: Long): Invoice =
        c.call(Invoice.serializer()) { it.invoice(id) }

    suspend fun purchases(): List<Purchase> =
        c.call(ListSerializer(Purchase.serializer())) { it.purchases() }

    suspend fun shop(): List<Product> =
        c.call(ListSerializer(Product.serializer())) { it.shop() }

    /**
     * The caller supplies idemKey, so a retried purchase can reuse the same key.
     */
    suspend fun buy(slug: String, idemKey: String): Purchase =
        c.money(Purchase.serializer()) { it.shopBuy(slug, c.body(), idemKey) }

    /**
     * Name and email are both always sent, even when only one changed.
     */
    suspend fun saveProfile(name: String, email: String) {
        c.raw {
            it.saveMe(c.body(buildJsonObject { put("name", name); put("email", email) }))
        }
    }

    /**
     * All three values go out as given; new and confirm are not compared here.
     */
    suspend fun changePassword(current: String, new: String, confirm: String) {
        c.raw {
            it.mePassword(c.body(buildJsonObject {
                put("current_password", current)
                put("new_password", new)
                put("new_password_confirm", confirm)
            }))
        }
    }
}
