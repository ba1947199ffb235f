package work.starlings.contracts

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A closed-enum serializer keyed by the wire value, with an explicit
 * alias table. Deliberately fails loud: an unrecognised value throws.
 * Unknown values are NOT tolerated; an alias maps a wire value
 * to its canonical constant.
 */
open class WireClosedEnumSerializer<T : Enum<T>>(
    serialName: String,
    private val values: List<T>,
    private val aliases: Map<String, String>,
    private val unwrap: (T) -> String,
) : KSerializer<T> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) {
        // Only canonical strings are written, so aliased input re-encodes in canonical form.
        encoder.encodeString(unwrap(value))
    }

    override fun deserialize(decoder: Decoder): T {
        val raw = decoder.decodeString()
        // Aliases resolve one step only; an alias naming another alias is not followed.
        val canonical = aliases[raw] ?: raw
        // If two constants unwrap to the same string, the earliest wins. Errors quote the raw,
        // pre-alias value.
        return values.firstOrNull { unwrap(it) == canonical }
            ?: throw SerializationException("${descriptor.serialName} has no value \"$raw\"")
    }
}
