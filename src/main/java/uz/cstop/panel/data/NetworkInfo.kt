/*
 * Models network details decoded with kotlinx.serialization, mapping snake_case JSON keys onto the
 * port price, owned IP and shop port fields.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a missing JSON key decodes to empty, zero or null rather than
 * failing.
 */
@Serializable
data class NetworkInfo(
    val address: String = "",
    val port: Int = 0,
    @SerialName("port_price") val portPrice: Double = 0.0,
    val dedicated: OwnIp? = null,
    @SerialName("my_ips") val myIps: List<OwnIp> = emptyList(),
    @SerialName("port_shop") val portShop: List<ShopPort> = emptyList()
)
