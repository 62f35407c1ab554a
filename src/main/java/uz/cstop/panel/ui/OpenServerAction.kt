/*
 * A no-argument callback that passes the bound server's id to onOpen when invoked.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.data.Server

class OpenServerAction(
    private val onOpen: (Long) -> Unit,
    private val server: Server
) : () -> Unit {
    override fun invoke() {
        openServer()
    }

    private fun openServer() {
        onOpen(server.id)
    }
}
