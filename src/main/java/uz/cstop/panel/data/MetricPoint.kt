/*
 * One timestamped metrics sample; each reading is nullable, so a point may lack any value.
 */
package uz.cstop.panel.data

data class MetricPoint(
    val ts: Long,
    val cpu: Double?,
    val mem: Double?,
    val netIn: Double?,
    val netOut: Double?,
    val players: Double?,
)
