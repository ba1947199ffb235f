package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A tri-state PATCH field, distinguishing how a field arrives in a JSON merge-patch body:
 * `Omit` (key absent — leave the value unchanged), `Null` (key = null — clear it),
 * `Value` (key = value — set it). Encode with encodeDefaults = false so Omit is left out of
 * the output.
 */
@Serializable(with = PatchSerializer::class)
sealed class Patch<out T> {
    data class Value<T>(val value: T) : Patch<T>()
    /**
     * With Nothing as the type argument and out T, one Null object serves as Patch of any T.
     */
    data object Null : Patch<Nothing>()
    data object Omit : Patch<Nothing>()

    /**
     * Null and Omit both give null here, so match on the case to tell clearing apart from leaving
     * unchanged.
     */
    val valueOrNull: T? get() = (this as? Value)?.value

    companion object {
        /** A null value becomes `Null`; use [ifSome] to treat null as "omit". */
        fun <T> of(value: T?): Patch<T> = if (value == null) Null else Value(value)

        /** A null value becomes `Omit` (leave unchanged); anything else becomes `Value`. */
        fun <T> ifSome(value: T?): Patch<T> = if (value == null) Omit else Value(value)
    }
}
