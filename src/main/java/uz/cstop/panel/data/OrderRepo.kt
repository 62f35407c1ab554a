/*
 * Three suspend ApiClient requests for ordering (catalog, quote and order), each decoded with its
 * result type's serializer.
 */
package uz.cstop.panel.data

class OrderRepo(private val c: ApiClient) {

    suspend fun catalog(): OrderCatalog = c.call(OrderCatalog.serializer()) { it.orderCatalog() }

    suspend fun quote(gameId: Long, slots: Int, ram: Int, disk: Int, months: Int): Quote =
        c.call(Quote.serializer()) { it.orderQuote(gameId, slots, ram, disk, months) }

    /**
     * Goes through money rather than call, and sends idemKey beside the body serialized from r.
     */
    suspend fun order(r: OrderRequest, idemKey: String): OrderResult =
        c.money(OrderResult.serializer()) { it.order(c.body(OrderRequest.serializer(), r), idemKey) }
}
