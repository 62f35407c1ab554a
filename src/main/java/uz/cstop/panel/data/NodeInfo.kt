package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/** Node info, holding only the node's name. */
@Serializable
data class NodeInfo(val name: String = "")
