package work.starlings.android.core

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Text forms of Core JSON values. */
object CoreValues {

    /**
     * Whole values below 1e15 print without a fraction, so 3.0 gives "3". 1e15 and above,
     * infinities and NaN keep Double text, for example "1.0E15".
     */
    fun number(value: Double): String =
        if (value == floor(value) && !value.isInfinite() && abs(value) < 1e15) value.toLong().toString()
        else value.toString()

    /**
     * A value's own words, for searching — not a rendering. Booleans read as
     * "yes true" or "no false", and whole numbers have no fraction.
     */
    fun searchableText(value: JsonElement?): String = when (value) {
        null, JsonNull -> ""
        is JsonObject -> value.values.joinToString(" ") { searchableText(it) }
        is JsonArray -> value.joinToString(" ") { searchableText(it) }
        is JsonPrimitive -> when {
            // A quoted "true" or "5" stays as its text. Only bare literals reach the boolean and
            // number forms.
            value.isString -> value.content
            value.booleanOrNull != null -> if (value.booleanOrNull == true) "yes true" else "no false"
            // Booleans are tested first, so a bare true never reaches the number branch. 2.50
            // gives "2.5".
            value.doubleOrNull != null -> number(value.doubleOrNull!!)
            else -> value.content
        }
    }
}
