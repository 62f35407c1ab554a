/*
 * Sets the shared touch state to the bar index that barAt gives for the press position. The mark
 * is held until the finger lifts.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import uz.cstop.panel.data.OnlinePoint

/**
 * Marks the bar under the finger while it is pressed and clears it on release.
 */
class OnlineBarsPressHandler(
    private val points: List<OnlinePoint>,
    private val touch: MutableState<Int?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The index is read once per press, so sliding the finger does not move the mark. The
        // reset runs whether tryAwaitRelease reports a release or a cancellation.
        detectTapGestures(
            onPress = { offset: Offset ->
                touch.value = barAt(this, offset.x, size.width, points.size)
                tryAwaitRelease()
                touch.value = null
            },
        )
    }
}
