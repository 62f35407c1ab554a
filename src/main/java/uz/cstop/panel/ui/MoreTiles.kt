/*
 * Renders "more" menu entries in Compose, either as a two-column tile grid or as a single group
 * row. Both forms send the entry's route to onPick on tap, and a blank hint is passed as null.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Плитки «Ещё» по две в ряд; пустое место в неполном ряду заполняется отступом. */
@Composable
internal fun MoreTiles(list: List<MoreRow>, onPick: (String) -> Unit) {
    // Five entries give rows of 2, 2 and 1 tiles.
    list.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(Ds.s3), verticalAlignment = Alignment.Top) {
            row.forEach { r ->
                FeatureTile(r.image, r.title, r.hint.ifBlank { null }, Modifier.weight(1f)) { onPick(r.route) }
            }
            // The spacer takes the second weight share, so a lone tile stays half-width.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
@Composable
private fun MoreItem(row: MoreRow, isLast: Boolean, onPick: (String) -> Unit) {
    val owner = row.owner
    // Owner entries get the owner tint and background instead of the default pair.
    val tint = if (owner) ownerTint else P.acc
    val bg = if (owner) ownerBg else P.accSoft
    GroupRow(row.icon, row.title, row.hint.ifBlank { null }, tint = tint, iconBg = bg, onClick = { onPick(row.route) })
}
