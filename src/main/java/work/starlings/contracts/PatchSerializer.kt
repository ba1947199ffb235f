package work.starlings.contracts

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * KSerializer for [Patch] fields: an explicit JSON null is `Null`, any other value is `Value`.
 * Deserialization never produces Omit.
 */
class PatchSerializer<T>(private val valueSerializer: KSerializer<T>) : KSerializer<Patch<T>> {

    /**
     * The descriptor is nullable because an explicit JSON null is a valid encoding, read back as
     * Null.
     */
    override val descriptor: SerialDescriptor = valueSerializer.descriptor.nullable

    /**
     * With encodeDefaults = false an Omit field is dropped before this runs. An Omit reaching
     * here cannot be left out, so fail loudly instead of silently writing null.
     */
    override fun serialize(encoder: Encoder, value: Patch<T>) = when (value) {
        // Writing null keeps the key in the output, which a merge-patch reads as a request to
        // clear the field.
        Patch.Null -> encoder.encodeNull()
        is Patch.Value -> encoder.encodeSerializableValue(valueSerializer, value.value)
        Patch.Omit -> throw SerializationException(
            "Patch.Omit is left out only with encodeDefaults = false: encode with wireJson",
        )
    }

    /**
     * decodeNotNullMark only peeks at the input. When the value is null, decodeNull must still
     * consume the null token, or the decoder stays at that token.
     */
    override fun deserialize(decoder: Decoder): Patch<T> =
        if (decoder.decodeNotNullMark()) Patch.Value(decoder.decodeSerializableValue(valueSerializer))
        else { decoder.decodeNull(); Patch.Null }
}
