package uz.cstop.panel.data

import kotlinx.serialization.Serializable

// Mantiqiy maydonlar FlexBool orqali o'qiladi va yoziladi.
@Serializable
data class TgFeature(
    @Serializable(FlexBool::class) val enabled: Boolean = false,
    val price: Double = 0.0,
    val days: Int = 30,
    @Serializable(FlexBool::class) val free: Boolean = false,
    val until: Long = 0,
    @Serializable(FlexBool::class) val active: Boolean = false,
)
