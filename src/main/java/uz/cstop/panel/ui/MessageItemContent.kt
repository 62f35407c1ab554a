package uz.cstop.panel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uz.cstop.panel.data.AiMessage

// ---------------------------------------------------------------------------
// Content of one row in the assistant message list: user and assistant
// messages as bubbles, tool calls as a single status line.
// ---------------------------------------------------------------------------

@Composable
fun LazyItemScope.MessageItem(message: AiMessage) {
    // Any role other than "user" or "tool" renders as an assistant bubble. Tool rows fall back to
    // toolName when summary is blank, and count as ok only when toolOk equals exactly 1.
    when (message.role) {
        "user" -> Bubble(text = message.content, me = true)
        "tool" -> ToolLine(
            text = message.summary.ifBlank { message.toolName },
            ok = message.toolOk == 1,
        )
        else -> Bubble(text = message.content, me = false)
    }
}
