/*
 * Serializable pair of optional FTP and database access details, each defaulting to null.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Access(
    val ftp: FtpAccess? = null,
    val db: DbAccess? = null
)
