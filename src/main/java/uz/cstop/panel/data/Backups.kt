/*
 * Carries backup and undo snapshot details, decoded by kotlinx.serialization from snake_case JSON
 * keys.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes, with timestamps
 * staying null, sizes 0 and flags false.
 */
@Serializable
data class Backups(
    @SerialName("backup_at") val backupAt: Long? = null,
    @SerialName("backup_mb") val backupMb: Long = 0,
    @SerialName("backup_bytes") val backupBytes: Long = 0,
    val auto: Boolean = false,
    @SerialName("undo_at") val undoAt: Long? = null,
    @SerialName("undo_mb") val undoMb: Long = 0,
    @SerialName("undo_bytes") val undoBytes: Long = 0,
    @SerialName("can_restore") val canRestore: Boolean = false,
)
