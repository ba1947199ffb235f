package work.starlings.android.keep

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The fixed shape of an item's secret payload — the fields a client understands, each optional.
 *
 * Every field is written out even when it is empty.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class KeepItemBody(
    @EncodeDefault
    val username: String = "",
    @EncodeDefault
    val password: String = "",
    @EncodeDefault
    val url: String = "",
    @EncodeDefault
    val notes: String = "",
    @EncodeDefault
    val totp: String = "",
) {
    // Everything here is secret, so leak nothing.
    override fun toString() = "KeepItemBody(…)"
}
