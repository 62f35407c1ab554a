package uz.cstop.panel.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** An Int that the server may send as a number, a numeric string or a boolean (1/0); written as a number. */
object FlexInt : KSerializer<Int> {
    override val descriptor = PrimitiveSerialDescriptor("FlexInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int {
        val p = (decoder as JsonDecoder).decodeJsonElement() as? JsonPrimitive ?: return 0
        return p.intOrNull ?: p.content.toDoubleOrNull()?.toInt() ?: p.booleanOrNull?.let { if (it) 1 else 0 } ?: 0
    }

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
}
