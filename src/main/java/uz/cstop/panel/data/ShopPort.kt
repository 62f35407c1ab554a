package uz.cstop.panel.data

import kotlinx.serialization.Serializable

// Позиция каталога: порт, цена и примечание.
@Serializable data class ShopPort(val port: Int = 0, val price: Double = 0.0, val note: String = "")
