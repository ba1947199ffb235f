package work.starlings.android.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Lenient decode config: unknown keys are ignored and null values may be omitted. */
val coreJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** A lenient scalar read: a string, or a number re-stringified; booleans read as null. */
fun JsonElement?.coreString(): String? {
    val prim = this as? JsonPrimitive ?: return null
    // JsonNull passes the JsonPrimitive cast, so it is rejected here instead of being read.
    if (this is JsonNull) return null
    if (prim.isString) return prim.content
    prim.booleanOrNull?.let { return null }
    prim.doubleOrNull?.let { return CoreValues.number(it) }
    return null
}

/**
 * Only unquoted literals count; a quoted "true" is a string and yields null.
 */
fun JsonElement?.coreBool(): Boolean? =
    (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

fun JsonElement?.coreObject(): JsonObject? = this as? JsonObject
fun JsonElement?.coreArray(): JsonArray? = this as? JsonArray

/** The same reads in the call form CoreRules and the record screens use. */
@JvmName("coreStringOf") fun coreString(value: JsonElement?): String? = value.coreString()
@JvmName("coreBoolOf") fun coreBool(value: JsonElement?): Boolean? = value.coreBool()
@JvmName("coreObjectOf") fun coreObject(value: JsonElement?): JsonObject? = value.coreObject()
@JvmName("coreArrayOf") fun coreArray(value: JsonElement?): JsonArray? = value.coreArray()
@JvmName("coreDisplayNameOf") fun coreDisplayName(record: JsonObject, primaryField: String, fallback: String = ""): String =
    record.coreDisplayName(primaryField, fallback)

/** A record's id, or "" when it is missing. */
val JsonObject.coreId: String get() = this["id"]?.coreString().orEmpty()

/**
 * Display name for a row: for a `…_id` field, the `name` (else `title`) of the nested object
 * of the same name; then the field itself; then the nested `organization`'s `name`; then
 * [fallback], or the id when that is empty.
 */
fun JsonObject.coreDisplayName(primaryField: String, fallback: String = ""): String {
    // For "owner_id", the nested "owner" object's name or title wins over the raw id value.
    if (primaryField.endsWith("_id")) {
        val nested = this[primaryField.removeSuffix("_id")].coreObject()
        (nested?.get("name").coreString() ?: nested?.get("title").coreString())
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }
    }
    // Empty strings are treated as absent at every step, so the lookup continues.
    this[primaryField].coreString()?.takeIf { it.isNotEmpty() }?.let { return it }
    this["organization"].coreObject()?.get("name").coreString()?.takeIf { it.isNotEmpty() }
        ?.let { return it }
    // When both the fallback and the id are missing, this returns "".
    return fallback.ifEmpty { coreId }
}

internal val DATE_PRIORITY = listOf(
    "event_date", "session_date", "start_date", "due_date", "date",
    "effective_date", "renewal_date", "published_at", "start_at",
)
