@file:JvmName("RouteKt")

package work.starlings.android.api

import kotlinx.serialization.SerializationStrategy
import work.starlings.contracts.wireJson

/** The canonical empty request body. */
const val EMPTY_BODY: String = "{}"

/** Serialize one request body through the shared `wireJson`. */
internal fun <T> json(serializer: SerializationStrategy<T>, value: T): String =
    wireJson.encodeToString(serializer, value)
