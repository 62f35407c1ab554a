/*
 * Turns metric JSON into a list of MetricPoint sorted by timestamp. It accepts an array of
 * objects, an array of positional arrays, or an object of parallel column arrays, optionally
 * wrapped under "points". Missing or non-numeric fields become null, and a missing timestamp
 * becomes 0.
 */
package uz.cstop.panel.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/* ---------- Metrics (polymorphic ts/t/at) ---------- */

private fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.content?.toDoubleOrNull()

/**
 * The timestamp is taken from "ts", then "t", then "at". A fractional value such as 12.7 is
 * truncated to 12.
 */
private fun JsonObject.toPoint(): MetricPoint = MetricPoint(
    ts = (this["ts"] ?: this["t"] ?: this["at"]).num()?.toLong() ?: 0L,
    cpu = this["cpu"].num(),
    mem = this["mem"].num(),
    netIn = (this["in"] ?: this["net_in"]).num(),
    netOut = (this["out"] ?: this["net_out"]).num(),
    players = this["players"].num(),
)

/**
 * Array items that are neither objects nor arrays are dropped. Any other top-level element yields
 * an empty list.
 */
fun parseMetrics(e: JsonElement): List<MetricPoint> {
    val points = when (e) {
        is JsonArray -> e.mapNotNull { el ->
            when (el) {
                is JsonObject -> el.toPoint()
                is JsonArray -> MetricPoint(
                    ts = el.getOrNull(0).num()?.toLong() ?: 0L,
                    cpu = el.getOrNull(1).num(),
                    mem = el.getOrNull(2).num(),
                    netIn = el.getOrNull(3).num(),
                    netOut = el.getOrNull(4).num(),
                    players = el.getOrNull(5).num(),
                )
                else -> null
            }
        }
        is JsonObject -> {
            // The "points" array is parsed recursively, so it may hold either row form.
            if (e["points"] is JsonArray) return parseMetrics(e["points"]!!)
            // The length of "ts" sets the row count. A shorter or missing column gives null at the
            // absent indices.
            val ts = e["ts"] as? JsonArray ?: return emptyList()
            ts.indices.map { i ->
                fun <T> col(key: String, f: (JsonElement?) -> T?): T? =
                    f((e[key] as? JsonArray)?.getOrNull(i))
                MetricPoint(
                    ts = col("ts") { it.num()?.toLong() } ?: 0L,
                    cpu = col("cpu") { it.num() },
                    mem = col("mem") { it.num() },
                    netIn = col("in") { it.num() },
                    netOut = col("out") { it.num() },
                    players = col("players") { it.num() },
                )
            }
        }
        else -> emptyList()
    }
    // sortedBy is stable, so equal timestamps keep their input order, and points defaulted to 0
    // come first.
    return points.sortedBy { it.ts }   // old→yangi
}
