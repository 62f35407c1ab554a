/*
 * Renders one device row of a lazy list by wrapping that device's card content in a CsCard, wired
 * to the shared remove prompt and busy state.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uz.cstop.panel.data.Device

internal class DevicesItemContent(
    private val items: List<Device>,
    private val s: Strings,
    private val askRemove: MutableState<Device?>,
    private val busy: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, so the list should be sized from this same list.
        val d = items[i]
        CsCard(content = DevicesCardContent(d, s, askRemove, busy))
    }
}
