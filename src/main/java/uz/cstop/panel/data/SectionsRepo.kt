/*
 * Turns each server-detail query into one call on the client, passing a serializer for the
 * expected result type and a lambda that picks the matching request on the service; metrics alone
 * goes through the raw path instead.
 */
package uz.cstop.panel.data

import kotlinx.serialization.builtins.ListSerializer

/**
 * Server-detail sub-sections: event history, backups, build info, plugins,
 * stats, access lists and metrics.
 */
class SectionsRepo(private val c: ApiClient) {
    /**
     * Blank search text or category, such as "" or "  ", becomes null via ifBlank, so it reaches
     * the service the same as omitting it; before is passed unchanged.
     */
    suspend fun events(id: Long, before: Long? = null, q: String? = null, cat: String? = null): List<Event> =
        c.call(ListSerializer(Event.serializer())) { s ->
            s.events(id, before, q?.ifBlank { null }, cat?.ifBlank { null })
        }

    /**
     * The per-section fetches below differ only in the serializer and the request called.
     */
    suspend fun backups(id: Long): Backups =
        c.call(Backups.serializer()) { s -> s.backups(id) }

    suspend fun build(id: Long): BuildInfoFull =
        c.call(BuildInfoFull.serializer()) { s -> s.build(id) }

    suspend fun plugins(id: Long): Plugins =
        c.call(Plugins.serializer()) { s -> s.plugins(id) }

    suspend fun stats(id: Long): Stats =
        c.call(Stats.serializer()) { s -> s.stats(id) }

    suspend fun access(id: Long): Access =
        c.call(Access.serializer()) { s -> s.access(id) }

    /** Fetches raw JSON and parses the metric points client-side. */
    suspend fun metrics(id: Long, hours: Int): List<MetricPoint> =
        parseMetrics(c.raw { it.metrics(id, hours) })
}
