/*
 * Renders one cvar row by list index, passes CvarRow the config's regamedll and write-permission
 * flags, and sends its changes into a shared map of pending edits.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import uz.cstop.panel.data.ConfigInfo
import uz.cstop.panel.data.CvarRef

class ConfigItemContent(
    private val items: List<CvarRef>,
    private val edits: SnapshotStateMap<String, String>,
    private val info: ConfigInfo,
    private val uz: Boolean,
    private val valuesDelegate: State<Map<String, String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val c = items[index]
        val edited = edits[c.key]
        // A pending edit wins over the loaded value. Reading valuesDelegate.value inside
        // composition makes the row recompose when values are reloaded.
        val shown = edited ?: valuesDelegate.value[c.key]
        CvarRow(c, shown, info.hasRegamedll, uz, info.canWrite) {
            // An edit back to the loaded value is dropped instead of kept as a change
            if (it == valuesDelegate.value[c.key]) edits.remove(c.key) else edits[c.key] = it
        }
    }
}
