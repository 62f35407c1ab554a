package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/** The last console command the live stats report; nothing reads its fields yet. */
@Serializable
class LastCmd
