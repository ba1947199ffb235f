package work.starlings.android.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

/**
 * How a call's reply is read: a decoded contract, a raw JSON body, or
 * nothing read.
 */
sealed interface Answer<out A> {
  /** Decode the body as [A]. */
  class Wire<A>(val serializer: KSerializer<A>) : Answer<A>

  /** Hand the JSON body back as it is. */
  data object Json : Answer<JsonElement>

  /** The body is not read. */
  data object None : Answer<Unit>
}
