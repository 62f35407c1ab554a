package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// { host, port, login, password, backup_login }
@Serializable
data class FtpAccess(
    val host: String = "",
    val port: Int? = null,
    val login: String = "",
    val password: String = "",
    @SerialName("backup_login") val backupLogin: String? = null,
)
