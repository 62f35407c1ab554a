/*
 * Carries an API failure as an error code, message, HTTP status defaulting to 0 and an optional
 * details object, whose "fields" entry the fields property turns into a field-to-message map.
 */
package uz.cstop.panel.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A structured API failure. */
class ApiException(
    val code: String,
    override val message: String,
    val http: Int = 0,
    val details: JsonObject? = null,
) : Exception(message) {

    /** Field → message map for validation errors (details.fields). */
    val fields: Map<String, String>
        get() = (details?.get("fields") as? JsonObject)
            ?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: it.value.toString() }
            ?: emptyMap()

    companion object { const val NETWORK = "network" }
}
