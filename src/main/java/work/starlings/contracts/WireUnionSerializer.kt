package work.starlings.contracts

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Base for JSON unions that dispatch on the string value stored under
 * [key]; subclasses map the discriminator and the raw object to an arm
 * and back.
 */
abstract class WireUnionSerializer<T : Any>(serialName: String, private val key: String) : KSerializer<T> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(serialName)

    /** The first of [members] that decodes [element], else null. */
    protected fun firstOf(json: Json, element: JsonObject, vararg members: KSerializer<out T>): T? {
        for (member in members) {
            // SerializationException extends IllegalArgumentException, so a failed decode falls
            // through to the next member. Order matters because the first member that decodes
            // wins, so narrower arms belong earlier.
            try {
                return json.decodeFromJsonElement(member, element)
            } catch (_: IllegalArgumentException) {
                // not this arm — try the next member
            }
        }
        // Null when no member fits; the caller chooses the fallback.
        return null
    }

    override fun deserialize(decoder: Decoder): T {
        val jd = decoder as? JsonDecoder ?: throw SerializationException("${descriptor.serialName} decodes from JSON only")
        val obj = jd.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("${descriptor.serialName} is not an object")
        // The discriminator must be a JSON string: a missing key, a number or a boolean (1 rather
        // than "1") is rejected.
        val type = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw SerializationException("${descriptor.serialName} has no string \"$key\"")
        // decode receives the whole object, discriminator included, so arm serializers must accept
        // that key.
        return decode(jd.json, type, obj)
    }

    override fun serialize(encoder: Encoder, value: T) {
        val je = encoder as? JsonEncoder ?: throw SerializationException("${descriptor.serialName} encodes to JSON only")
        // The element from encode is written unchanged, so encode must emit the discriminator
        // itself.
        je.encodeJsonElement(encode(je.json, value))
    }

    /** The discriminator value and the raw payload → the matching arm. */
    protected abstract fun decode(json: Json, discriminator: String, element: JsonObject): T

    /** The arm → wire JSON. */
    protected abstract fun encode(json: Json, value: T): JsonElement
}
