/*
 * Carries a balance with top-up, invoice and log pages; every property defaults when missing from
 * decoded data.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class BalanceInfo(
    val balance: Double = 0.0,
    val currency: String = "UZS",
    val topup: Topup = Topup(),
    val invoices: InvoicePage = InvoicePage(),
    val log: MovePage = MovePage(),
)
