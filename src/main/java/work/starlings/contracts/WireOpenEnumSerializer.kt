package work.starlings.contracts

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * An open enum that crosses the wire as a bare string; [wrap] and
 * [unwrap] convert between the string and the value, so values unknown
 * to this client round-trip.
 */
open class WireOpenEnumSerializer<T>(
    serialName: String,
    private val wrap: (String) -> T,
    private val unwrap: (T) -> String,
) : KSerializer<T> {
    /**
     * Described as a primitive string, so the value encodes as a bare string rather than an
     * object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(unwrap(value))

    /**
     * Any string is accepted here. wrap must map unknown strings to a value that unwrap turns back
     * into the same string.
     */
    override fun deserialize(decoder: Decoder): T = wrap(decoder.decodeString())
}
