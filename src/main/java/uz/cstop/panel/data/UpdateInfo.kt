package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uz.cstop.panel.BuildConfig

/**
 * Release descriptor of an available app update.
 */
@Serializable
data class UpdateInfo(
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    val url: String = "",
    val size: Long = 0,
    val sha256: String = "",
    @SerialName("min_version_code") val minVersionCode: Int = 0,
    @SerialName("notes_ru") val notesRu: String = "",
    @SerialName("notes_uz") val notesUz: String = "",
    /** Expected SHA-256 of the signing certificate. */
    @SerialName("cert_sha256") val certSha256: String = "",
) {
    /** True when this build's version code (BuildConfig.VERSION_CODE) is below the mandatory floor. */
    val mandatory: Boolean get() = BuildConfig.VERSION_CODE < minVersionCode

    /** Release notes for [lang], falling back to the other language if blank. */
    fun notes(lang: String): String = when (lang) {
        "uz" -> notesUz.ifBlank { notesRu }
        else -> notesRu.ifBlank { notesUz }
    }
}
