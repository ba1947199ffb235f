/*
 * Wraps any string in a serializable inline type, offering two predefined constants and a list
 * gathering them.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class OfferHeaderNextSend(
    val value: String,
) {
    override fun toString(): String = value

    companion object {
        val SEND: OfferHeaderNextSend = OfferHeaderNextSend("send")
        val SEND_UPDATE: OfferHeaderNextSend = OfferHeaderNextSend("send_update")

        /**
         * Strings outside this list still construct normally, because the constructor does not
         * check its input.
         */
        val known: List<OfferHeaderNextSend> = listOf(
            SEND,
            SEND_UPDATE,
        )
    }
}
